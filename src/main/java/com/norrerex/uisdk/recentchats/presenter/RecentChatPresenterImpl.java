package com.norrerex.uisdk.recentchats.presenter;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.network.api.NorrerexApi;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.mqtt.NorrerexConnectionHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexConversationEventHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexUserEventHandler;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.ListConversationResponse;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.services.query.ConversationQuery;
import com.norrerex.uisdk.recentchats.view.RecentChatView;

import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

/**
 * Feeds the recent chat list, one-to-one chats and groups alike, from the API and keeps it current
 * from live connection, conversation and block events. It registers itself for those events when
 * constructed, until removeCallBack is called.
 */
public class RecentChatPresenterImpl implements RecentChatPresenter, NorrerexConnectionHandler,
        NorrerexConversationEventHandler, NorrerexUserEventHandler {

    private NorrerexApi norrerexApi;
    private RecentChatView recentChatView;
    /**
     * Read once at construction, so typing events are filtered against the user who was signed in
     * at that time.
     */
    private String selfUid = Norrerex.getInstance().getCurrentUserId();

    public RecentChatPresenterImpl(RecentChatView recentChatView) {
        this.recentChatView = recentChatView;
        this.norrerexApi = new NorrerexApiClient(this.recentChatView.getContext());
        Norrerex.addConnectionHandler(this);
        Norrerex.addConversationEventHandler(this);
        Norrerex.addUserEventHandler(this);
    }

    @Override
    public void removeCallBack() {
        // Unregisters all three handlers added in the constructor, so events stop reaching this
        // presenter and its view.
        Norrerex.removeConnectionHandler(this);
        Norrerex.removeConversationEventHandler(this);
        Norrerex.removeUserEventHandler(this);
    }

    @Override
    public void getRecentChat() {
        norrerexApi.getConversationsList(getPageQuery(0), new CompletionHandler<ListConversationResponse>() {
            @Override
            public void onComplete(ListConversationResponse listConversationResponse, NorrerexError norrerexError) {
                // A response with no conversations shows the empty state. An error is reported
                // only when there is no response at all.
                if (listConversationResponse != null) {
                    if (listConversationResponse.getConversation() != null && listConversationResponse.getConversation().size() > 0) {
                        recentChatView.showRecentChat(listConversationResponse.getConversation());
                    } else {
                        recentChatView.showNoChatExistError();
                    }
                } else if (norrerexError != null) {
                    recentChatView.onErrorInChatResponse(norrerexError.getMessage());
                }
            }
        });
    }

    @Override
    public void loadMoreChat(int offset) {
        norrerexApi.getConversationsList(getPageQuery(offset), new CompletionHandler<ListConversationResponse>() {
            @Override
            public void onComplete(ListConversationResponse listConversationResponse, NorrerexError norrerexError) {
                // An empty page ends paging; it does not show the empty state.
                if (listConversationResponse != null) {
                    if (listConversationResponse.getConversation() != null && listConversationResponse.getConversation().size() > 0) {
                        recentChatView.showLoadMoreChat(listConversationResponse.getConversation());
                    } else {
                        recentChatView.noMoreResultsFound();
                    }
                } else if (norrerexError != null) {
                    recentChatView.onErrorInLoadMore(norrerexError.getMessage());
                }
            }
        });
    }

    /**
     * Up to 30 conversations of every kind from the given offset (30 for the second page), newest
     * first as the server sends them, deleted ones left out, with members included.
     */
    private ConversationQuery getPageQuery(int offset) {
        return new ConversationQuery.Builder()
                .includeDeletedConversations(false)
                .setInclude("membersList")
                .setLimit(30)
                .setOffset(offset)
                .build();
    }

    /**
     * Fetches a conversation the list does not hold yet; the view puts it at the top.
     */
    private void findSingleChat(String conversationId) {
        ConversationQuery conversationQuery = new ConversationQuery.Builder()
                .setInclude("membersList")
                .build();

        norrerexApi.getConversation(conversationId, conversationQuery, new CompletionHandler<Conversation>() {
            @Override
            public void onComplete(Conversation conversation, NorrerexError norrerexError) {
                // Failed lookups are dropped without notifying the view.
                if (conversation != null) {
                    recentChatView.onSingleChatLoad(conversation);
                }
            }
        });
    }

    @Override
    public void onConnected() {
        recentChatView.onConnectionComplete();
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConversationUpdated(Conversation conversation) {
        // Title, photo or members changed, or the chat was read: the row is refreshed where it
        // is, since there was no new activity to move it up.
        replaceInList(conversation);
    }

    @Override
    public void onUserJoined(Conversation conversation) {
        // A new or rejoined group counts as the latest activity, so it goes to the top.
        recentChatView.updateModelInList(conversation);
    }

    @Override
    public void onUserLeft(Conversation conversation) {
        // contains matches by Conversation equals, so the event's instance need not be the one
        // held in the list.
        if (recentChatView.getConversationList().contains(conversation)) {
            recentChatView.removeChat(conversation);
        }
    }

    @Override
    public void onConversationAdminAdded(String conversationId, String userId, boolean isAdmin) {
        // Built from the id only to use as an indexOf key. The list's own instance is the one
        // updated below.
        int index = recentChatView.getConversationList().indexOf(new Conversation(conversationId));
        if (index < 0) return;

        Conversation conversation = (Conversation) recentChatView.getConversationList().get(index);
        conversation.checkForAdminUpdate(userId, isAdmin);
        recentChatView.notifyAdapter(index, conversation);
    }

    @Override
    public void onConversationDeleted(Conversation conversation) {
        // A deleted chat leaves the list; a new message brings it back through onMessageReceived.
        if (recentChatView.getConversationList().contains(conversation)) {
            recentChatView.removeChat(conversation);
        }
    }

    @Override
    public void onConversationCleared(Conversation conversation) {
        // The event's conversation no longer has a last message.
        replaceInList(conversation);
    }

    @Override
    public void onMessageReceived(Message message) {
        int contentType = message.getContentType();
        // Only content types 3 and below update the list; all other types are ignored.
        if (contentType <= 3) {
            addMessageInChat(message);
        }
    }

    @Override
    public void onMessagesDeleted(JSONArray messageIds, Conversation conversation) {
        int index = recentChatView.getConversationList().indexOf(conversation);
        if (index < 0) return;

        // Swaps in the event's conversation, whose last message and time may now be older, then
        // re-sorts before the whole list is refreshed.
        recentChatView.getConversationList().set(index, conversation);
        sortListWithTimeStamp();
        recentChatView.updateChatList();
    }

    @Override
    public void onMessagesDeletedForEveryOne(JSONArray messageIds, String conversationId) {
        // The listed chat is fetched again, so a last message deleted for everyone is shown as
        // deleted.
        if (recentChatView.getConversationList().contains(new Conversation(conversationId))) {
            ConversationQuery conversationQuery = new ConversationQuery.Builder()
                    .setInclude("membersList")
                    .build();
            norrerexApi.getConversation(conversationId, conversationQuery, new CompletionHandler<Conversation>() {
                @Override
                public void onComplete(Conversation conversation, NorrerexError norrerexError) {
                    if (conversation != null) {
                        replaceInList(conversation);
                    }
                }
            });
        }
    }

    @Override
    public void onTypingStatusUpdated(String conversationId, String userId, boolean status) {
        // The current user's own typing events are skipped.
        if (!userId.equals(selfUid)) {
            int index = recentChatView.getConversationList().indexOf(new Conversation(conversationId));
            if (index >= 0) {
                Conversation updatedConversation = (Conversation) recentChatView.getConversationList().get(index);
                updatedConversation.checkForTyping(userId, status);
                recentChatView.notifyAdapter(index, updatedConversation);
            }
        }
    }

    @Override
    public void onUserMuteStatusUpdated(String conversationId, boolean isMuted) {
        // The row's option menu offers mute or unmute from this flag.
        int index = recentChatView.getConversationList().indexOf(new Conversation(conversationId));
        if (index >= 0) {
            Conversation conversation = (Conversation) recentChatView.getConversationList().get(index);
            conversation.setChatMuted(isMuted);
            recentChatView.notifyAdapter(index, conversation);
        }
    }

    @Override
    public void onUserBlocked(boolean isByReceiver, String userId) {
        reloadOneToOneChat(userId);
    }

    @Override
    public void onUserUnblocked(boolean isByReceiver, String userId) {
        reloadOneToOneChat(userId);
    }

    /**
     * A block either way changes the one-to-one chat's block flags, which choose its option menu,
     * so the chat is fetched again with the flags as the server now has them.
     */
    private void reloadOneToOneChat(String userId) {
        norrerexApi.getOneToOneConversation(userId, new CompletionHandler<Conversation>() {
            @Override
            public void onComplete(Conversation conversation, NorrerexError norrerexError) {
                if (conversation != null) {
                    replaceInList(conversation);
                }
            }
        });
    }

    /**
     * Puts the given copy in place of the listed conversation with the same id; unlisted
     * conversations are ignored.
     */
    private void replaceInList(Conversation conversation) {
        int index = recentChatView.getConversationList().indexOf(conversation);
        if (index >= 0) {
            recentChatView.notifyAdapter(index, conversation);
        }
    }

    private void addMessageInChat(Message message) {
        Conversation conversation = new Conversation(message.getConversationId());
        int index = recentChatView.getConversationList().indexOf(conversation);
        // A conversation that is not listed (new, deleted before, or not paged in yet) is fetched
        // and then shown at the top.
        if (index < 0) {
            findSingleChat(conversation.getConversationId());
            return;
        }
        conversation = (Conversation) recentChatView.getConversationList().get(index);
        conversation.addMessageInChat(message);
        // The chat with the newest message moves to the top.
        recentChatView.updateModelInList(conversation);
    }

    /**
     * Sorts the view's list in place, newest timestamp first, keeping a String marker row last.
     * Conversations with a timestamp of 0 go after the dated ones and compare as equal among
     * themselves.
     */
    private void sortListWithTimeStamp() {
        Collections.sort(recentChatView.getConversationList(), new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if (!(o1 instanceof Conversation) || !(o2 instanceof Conversation)) {
                    return Boolean.compare(!(o1 instanceof Conversation), !(o2 instanceof Conversation));
                }
                long t1 = ((Conversation) o1).getTimeStamp(), t2 = ((Conversation) o2).getTimeStamp();
                if (t1 == 0 || t2 == 0) {
                    return Boolean.compare(t1 == 0, t2 == 0);
                }
                // Arguments are reversed for descending order, so a timestamp of 200 sorts before
                // 100.
                return Long.valueOf(t2).compareTo(t1);
            }
        });
    }
}
