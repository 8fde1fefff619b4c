/*
 * Keeps a view's list of group conversations in step with paged API fetches and live events.
 * getGroupChat loads a first page of 30, and loadMoreChat passes later pages to showLoadMoreChat.
 * The event callbacks find entries in the view's own list by conversation id, then update, replace
 * or remove them. A message for a conversation not yet listed triggers findSingleChat, which hands
 * the fetched group to the view. The view's list is the only shared state, and it may end with a
 * String marker that sorting leaves in place.
 */
package com.norrerex.uisdk.groups.presenter;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.network.api.NorrerexApi;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.mqtt.NorrerexConnectionHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexConversationEventHandler;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.ListConversationResponse;
import com.norrerex.apisdk.network.services.query.ConversationQuery;
import com.norrerex.uisdk.groups.view.GroupChatView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

/**
 * Feeds the group list view from the API and keeps it current from live connection and
 * conversation events. It registers itself for those events when constructed, until
 * removeCallBack is called.
 */
public class GroupChatPresenterImpl implements GroupChatPresenter, NorrerexConnectionHandler, NorrerexConversationEventHandler {

    private NorrerexApi norrerexApi;
    private GroupChatView groupChatView;
    /**
     * Read once when the presenter is built; typing events from this user id are ignored, so the
     * current user's own typing never shows in the list.
     */
    private String selfUid = Norrerex.getInstance().getCurrentUserId();

    /**
     * Registers for events at once, so events can arrive before getGroupChat has filled the view's
     * list. Lookup-based handlers then find no entry and return, while message events fall back to
     * findSingleChat.
     */
    public GroupChatPresenterImpl(GroupChatView groupChatView) {
        this.groupChatView = groupChatView;
        this.norrerexApi = new NorrerexApiClient(this.groupChatView.getContext());
        Norrerex.addConnectionHandler(this);
        Norrerex.addConversationEventHandler(this);
    }

    @Override
    public void getGroupChat() {
        // First page only: group conversations, including active ones, with member lists, 30 at a
        // time from offset 0.
        ConversationQuery conversationQuery = new ConversationQuery.Builder()
                .isGroup(true)
                .includeActiveConversations(true)
                .setInclude("membersList")
                .setLimit(30)
                .setOffset(0)
                .build();

        norrerexApi.getConversationsList(conversationQuery, new CompletionHandler<ListConversationResponse>() {
            @Override
            public void onComplete(ListConversationResponse listConversationResponse, NorrerexError norrerexError) {
                // A non-empty list goes to showGroupChat, and a response with a null or empty list
                // shows the no-chat state. With no response, an error passes its message on; if
                // both are null, nothing happens.
                if (listConversationResponse != null) {
                    if (listConversationResponse.getConversation() != null && listConversationResponse.getConversation().size() > 0) {
                        groupChatView.showGroupChat(listConversationResponse.getConversation());
                    } else {
                        groupChatView.showNoChatExistError();
                    }
                } else if (norrerexError != null) {
                    groupChatView.onErrorInChatResponse(norrerexError.getMessage());
                }
            }
        });
    }

    @Override
    public void loadMoreChat(int offset) {
        // Same query as getGroupChat except that the offset comes from the caller, for example 30
        // to ask for the entries after a first page of 30.
        ConversationQuery conversationQuery = new ConversationQuery.Builder()
                .isGroup(true)
                .includeActiveConversations(true)
                .setInclude("membersList")
                .setLimit(30)
                .setOffset(offset)
                .build();

        norrerexApi.getConversationsList(conversationQuery, new CompletionHandler<ListConversationResponse>() {
            @Override
            public void onComplete(ListConversationResponse listConversationResponse, NorrerexError norrerexError) {
                // Mirrors getGroupChat, but an empty page is reported as no more results, and
                // errors go through the load-more error callback.
                if (listConversationResponse != null) {
                    if (listConversationResponse.getConversation() != null && listConversationResponse.getConversation().size() > 0) {
                        groupChatView.showLoadMoreChat(listConversationResponse.getConversation());
                    } else {
                        groupChatView.noMoreResultsFound();
                    }
                } else if (norrerexError != null) {
                    groupChatView.onErrorInLoadMore(norrerexError.getMessage());
                }
            }
        });
    }

    @Override
    public void findSingleChat(String conversationId) {
        // No group, limit or offset filter: one conversation by id, with its member list.
        ConversationQuery conversationQuery = new ConversationQuery.Builder()
                .setInclude("membersList")
                .build();

        norrerexApi.getConversation(conversationId, conversationQuery, new CompletionHandler<Conversation>() {
            @Override
            public void onComplete(Conversation conversation, NorrerexError norrerexError) {
                // Only a non-null group conversation reaches the view; non-group results and
                // errors are dropped without a call.
                if (conversation != null && conversation.isGroupChat()) {
                    groupChatView.onSingleChatLoad(conversation);
                }
            }
        });
    }

    @Override
    public void removeCallBack() {
        // Unregisters both handlers added in the constructor, so events stop reaching this
        // presenter and its view.
        Norrerex.removeConnectionHandler(this);
        Norrerex.removeConversationEventHandler(this);
    }

    @Override
    public void onConnected() {
        groupChatView.onConnectionComplete();
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConversationUpdated(Conversation conversation) {
        // Non-group updates are ignored; group ones go to the view as the event's conversation
        // rather than as an entry looked up here.
        if (conversation.isGroupChat()) {
            groupChatView.updateModelInList(conversation);
        }
    }

    @Override
    public void onUserJoined(Conversation conversation) {
        if (conversation.isGroupChat()) {
            groupChatView.updateModelInList(conversation);
        }
    }

    @Override
    public void onUserLeft(Conversation conversation) {
        // Unlike onUserJoined, there is no group check here; whether the list already holds an
        // equal entry decides if the row is removed.
        if (groupChatView.getConversationList().contains(conversation)) {
            groupChatView.removeChat(conversation);
        }
    }

    @Override
    public void onConversationAdminAdded(String conversationId, String userId, boolean isAdmin) {
        // A Conversation holding only the id serves as the indexOf key. The stored entry is then
        // fetched and changed in place, so the view's list object itself changes before the
        // adapter is told about that position.
        Conversation conversation = new Conversation(conversationId);
        int index = groupChatView.getConversationList().indexOf(conversation);
        if (index < 0) return;

        conversation = (Conversation) groupChatView.getConversationList().get(index);
        conversation.checkForAdminUpdate(userId, isAdmin);
        groupChatView.notifyAdapter(index, conversation);
    }

    @Override
    public void onConversationDeleted(Conversation conversation) {
        if (conversation.isGroupChat()) {
            // The event's conversation is handed to the adapter at the matching position; unlike
            // onMessagesDeleted, the list entry itself is not replaced here.
            int index = groupChatView.getConversationList().indexOf(conversation);
            if (index < 0) return;
            groupChatView.notifyAdapter(index, conversation);
        }
    }

    @Override
    public void onMessageReceived(Message message) {
        int contentType = message.getContentType();
        // Messages with content type 3 or lower update the list; any higher type is ignored.
        if (contentType <= 3) {
            addMessageInChat(message);
        }
    }

    @Override
    public void onMessagesDeleted(JSONArray messageIds, Conversation conversation) {
        // The event's conversation replaces the stored one, then the list is re-sorted by
        // timestamp and refreshed as a whole rather than one row.
        int index = groupChatView.getConversationList().indexOf(conversation);
        if (index < 0) return;

        groupChatView.getConversationList().set(index, conversation);
        sortListWithTimeStamp();
        groupChatView.updateChatList();
    }

    @Override
    public void onTypingStatusUpdated(String conversationId, String userId, boolean status) {
        if (!userId.equals(selfUid)) {
            Conversation conversation = new Conversation(conversationId);
            int index = groupChatView.getConversationList().indexOf(conversation);
            // Typing events for conversations not in the list are dropped; a found entry is
            // updated in place before its row is refreshed.
            if (index >= 0) {
                Conversation updatedConversation = (Conversation) groupChatView.getConversationList().get(index);
                updatedConversation.checkForTyping(userId, status);
                groupChatView.notifyAdapter(index, updatedConversation);
            }
        }
    }

    private void addMessageInChat(Message message) {
        Conversation conversation = new Conversation(message.getConversationId());
        int index = groupChatView.getConversationList().indexOf(conversation);
        if (index < 0) {
            //conversation not exists. Call api for conversation
            findSingleChat(conversation.getConversationId());
            return;
        }
        // The message is added to the stored entry itself, and that same object is sent to
        // updateModelInList.
        conversation = (Conversation) groupChatView.getConversationList().get(index);
        conversation.addMessageInChat(message);
        groupChatView.updateModelInList(conversation);
    }

    /**
     * Sorts the view's list in place, newest timestamp first. Conversations with a timestamp of 0
     * go after the dated ones and compare as equal among themselves.
     */
    private void sortListWithTimeStamp() {
        // The list may end with a String marker ("load_more" or a retry view): only the
        // conversations before it are sorted, so the marker stays last.
        List<Object> list = groupChatView.getConversationList();
        // Example: [A, B, "load_more"] gives end 2, [A, B] gives end 2, and an empty list gives 0.
        int end = !list.isEmpty() && list.get(list.size() - 1) instanceof String ? list.size() - 1 : list.size();
        // Sorting the subList reorders that range of the view's list itself; the unchecked cast
        // means every element before end must be a Conversation.
        Collections.sort((List<Conversation>) (List<?>) list.subList(0, end), new Comparator<Conversation>() {
            @Override
            public int compare(Conversation c1, Conversation c2) {
                // Example: timestamps 5, 0, 9 sort to 9, 5, 0. Comparing 5 with 0 gives
                // Boolean.compare(false, true), which is -1, so the dated one comes first.
                if (c1.getTimeStamp() == 0 || c2.getTimeStamp() == 0) {
                    return Boolean.compare(c1.getTimeStamp() == 0, c2.getTimeStamp() == 0);
                }
                return Long.valueOf(c2.getTimeStamp()).compareTo(c1.getTimeStamp());
            }
        });
    }
}
