/*
 * Drives a chat screen on top of the Norrerex API client and its realtime event stream. Requests
 * load, page and send messages; sends add a local copy to the view's message list at once and
 * later swap in the server's reply. Realtime callbacks for messages, read receipts, deletions,
 * typing, presence, muting, admin and block changes update that same list and the view's
 * conversation, but only when the event's conversation id matches chatRoomId. chatRoomId stays
 * empty until setChatRoomId or a one-to-one lookup fills it, and until then sends target the
 * destination user id. The constructor registers this object for events, and removeCallBack must
 * undo that when the screen closes.
 */
package com.norrerex.uisdk.conversation.presenter;

import android.text.TextUtils;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Location;
import com.norrerex.apisdk.model.Member;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApi;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.mqtt.NorrerexConnectionHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexConversationEventHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexUserEventHandler;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.ListMessageResponse;
import com.norrerex.apisdk.network.response.RequestResponse;
import com.norrerex.apisdk.network.response.UserBlockStatusResponse;
import com.norrerex.apisdk.network.services.query.ConversationQuery;
import com.norrerex.apisdk.network.services.query.MessageQuery;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.apisdk.utils.OkHttpUtils;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.conversation.ConversationActivity;
import com.norrerex.uisdk.conversation.view.ConversationView;
import com.norrerex.uisdk.spyGlass.mentions.MentionSpan;
import com.norrerex.uisdk.utils.NorrerexCompressor;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.giphy.sdk.core.models.Media;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as the presenter and as the listener for connection, user and conversation
 * events. Every callback works on data owned by ConversationView: the message list, the realtime
 * list, the member map and the conversation.
 */
public class ConversationPresenterImpl implements ConversationPresenter, NorrerexConnectionHandler, NorrerexUserEventHandler,
        NorrerexConversationEventHandler {

    private ConversationView conversationView;
    private NorrerexApi norrerexApi;
    /**
     * An empty chatRoomId means no conversation is known yet, and many methods test for null or
     * empty before they act. currentTypingStatus holds the last typing flag sent, "1" or "0".
     * destination is the target user used only while chatRoomId is empty.
     */
    private String chatRoomId = "", currentTypingStatus = "0", destination;
    /**
     * Read once from the singleton when the presenter is built. Every own-message, self-member and
     * self-typing check compares against this value.
     */
    private String selfUid = Norrerex.getInstance().getCurrentUserId();
    /**
     * isLastMsgDeleted is set by deleteMessages and read later by deletePendingMessages, which
     * runs after the delete request returns.
     */
    private boolean isGroupChat = false, isRedirectedFromPushNotification = false, isLastMsgDeleted = false;
    /**
     * Set while the first page loads. It becomes either the index of the unread divider or the
     * last index of the list.
     */
    private int lastSeenMessagePosition = 0;

    /**
     * All three handlers are registered here with the global Norrerex instance. removeCallBack
     * removes the same three and has to be called when the screen goes away.
     */
    public ConversationPresenterImpl(ConversationView conversationView) {
        this.conversationView = conversationView;
        this.norrerexApi = new NorrerexApiClient(conversationView.getContext());

        Norrerex.addConnectionHandler(this);
        Norrerex.addUserEventHandler(this);
        Norrerex.addConversationEventHandler(this);
    }

    @Override
    public void enableGroupChat(boolean isGroupChat) {
        this.isGroupChat = isGroupChat;
    }

    @Override
    public void getOneToOneChatMembersList(final String destinationUserId) {
        norrerexApi.getOneToOneConversation(destinationUserId, new CompletionHandler<Conversation>() {
            @Override
            public void onComplete(Conversation conversation, NorrerexError norrerexError) {
                if (norrerexError == null) {
                    if (conversation != null && conversation.getConversationId() != null && !conversation.getConversationId().isEmpty()) {
                        chatRoomId = conversation.getConversationId();
                        conversationView.setConversation(conversation);
                        conversationView.updateOneToOneChatMembersList(conversation);
                    } else {
                        // A response with no error but no usable conversation id is reported
                        // differently from a request failure.
                        conversationView.checkOneToOneChatError();
                    }
                } else {
                    conversationView.onErrorInOneToOneChatMembers();
                }
            }
        });
    }

    @Override
    public void checkForBlockList(String userId) {
        // The view gets the response even when the call failed, so checkUserBlockStatus has to
        // handle a null response.
        norrerexApi.checkBlockStatus(userId, new CompletionHandler<UserBlockStatusResponse>() {
            @Override
            public void onComplete(UserBlockStatusResponse userBlockStatusResponse, NorrerexError norrerexError) {
                conversationView.checkUserBlockStatus(userBlockStatusResponse);
            }
        });
    }

    @Override
    public void getChatMessages(String chatRoomId) {
        ConversationQuery query = new ConversationQuery.Builder()
                .setMessageAttachmentType("text,image,video,audio,gif,sticker,location")
                .setLimit(20)
                .setOffset(0)
                .build();

        // The attachment-type filter and limit here match loadMoreMessages, so both requests page
        // through the same set of messages.
        norrerexApi.getMessages(this.chatRoomId, query, new CompletionHandler<ListMessageResponse>() {
            @Override
            public void onComplete(ListMessageResponse listMessageResponse, NorrerexError norrerexError) {
                if (listMessageResponse != null) {
                    // The unread position is worked out from the raw server order before the list
                    // is reversed. Marking messages read first does not change the list that was
                    // already returned.
                    markAllMessageRead();
                    List<Message> messageList = listMessageResponse.getMessages();
                    if (messageList.size() > 0) {
                        // A value of 0 means no qualifying incoming message was found. Otherwise
                        // the value is the server index plus one, for example 5 for server index
                        // 4.
                        lastSeenMessagePosition = getLastSeenMessagePosition(messageList);
                        /*
                         * This is used to show pagination loader when there will be more messages otherwise not.
                         */
                        conversationView.setIsMoreMessagesExist(messageList.size() >= 20);
                        // The page is reversed before it goes to the view, which puts the last
                        // server entry first on screen.
                        Collections.reverse(messageList);
                        // The list is cleared and a Message(false) entry is put at its head.
                        // Loaded messages start at index 1, and the divider arithmetic below
                        // depends on that offset.
                        conversationView.getMessageList().clear();
                        conversationView.getMessageList().add(new Message(false));
                        conversationView.getMessageList().addAll(messageList);

                        // Messages sent from this screen that the page did not contain are
                        // appended after the fetched ones, so a fast send is not lost when the
                        // reload finishes.
                        addRealTimeSentMessages();
                        ConversationActivity.IS_CACHE_DATA_SHOWING = false;

                        if (lastSeenMessagePosition > 0) {
                            // This turns the server index into a view index. With a page of 20, a
                            // head entry and no realtime extras, the size is 21, and a value of 5
                            // (server index 4) gives 21 − 5 = 16. That is exactly where server
                            // index 4 lands after reversing and adding the head entry.
                            lastSeenMessagePosition = conversationView.getMessageList().size() - lastSeenMessagePosition;
                        }
                        // If no qualifying message was found, the position falls back to the last
                        // index of the list.
                        if (lastSeenMessagePosition <= 0) {
                            lastSeenMessagePosition = conversationView.getMessageList().size() - 1;
                        } else {
                            Message message = conversationView.getMessageList().get(lastSeenMessagePosition);
                            if (message.getRecipientsMap() != null) {
                                if (message.getRecipientsMap().containsKey(selfUid)) {
                                    // The divider is inserted only when the current user's
                                    // recipient value on that message is 1 and someone else owns
                                    // the message. Every other branch falls back to the last
                                    // index.
                                    if (message.getRecipientsMap().get(selfUid) == 1) {
                                        if (message.getOwnerId() != null && !message.getOwnerId().equals(selfUid)) {
                                            // A synthetic entry marks the unread boundary. It uses
                                            // the "unread_message_id" string as its id, attachment
                                            // type and owner, and takes its time from the message
                                            // it precedes. Inserting it at the computed index
                                            // pushes that message down one place.
                                            Message metaMessage = new Message();
                                            metaMessage.setMessageStatus(-1);
                                            metaMessage.setConversationId(message.getConversationId());
                                            String unreadMessageId = "unread_message_id";
                                            metaMessage.setId(unreadMessageId);
                                            metaMessage.setCreatedAt(message.getTempCreatedAt());
                                            metaMessage.setAttachmentType(unreadMessageId);
                                            metaMessage.setOwnerId(unreadMessageId);
                                            metaMessage.setUnreadMessage(true);
                                            conversationView.getMessageList().add(lastSeenMessagePosition, metaMessage);
                                            conversationView.enableUnreadViewShowing();
                                        } else {
                                            lastSeenMessagePosition = conversationView.getMessageList().size() - 1;
                                        }
                                    } else {
                                        lastSeenMessagePosition = conversationView.getMessageList().size() - 1;
                                    }
                                } else {
                                    lastSeenMessagePosition = conversationView.getMessageList().size() - 1;
                                }
                            } else {
                                lastSeenMessagePosition = conversationView.getMessageList().size() - 1;
                            }
                        }
                        // The view gets either the divider index or the last index, and then the
                        // full rebuilt list.
                        conversationView.setLastMessagePosition(lastSeenMessagePosition);
                        conversationView.showMessages(conversationView.getMessageList());
                    } else {
                        // With an empty page the list still gets its head entry and any locally
                        // sent messages before the empty state is shown.
                        conversationView.getMessageList().clear();
                        conversationView.getMessageList().add(new Message(false));
                        addRealTimeSentMessages();
                        conversationView.showNoMessageExistError();
                    }
                } else {
                    // A null response with no error object leaves the view unchanged.
                    if (norrerexError != null)
                        conversationView.onErrorInMessageResponse(norrerexError.getMessage());
                }
            }
        });
    }

    @Override
    public void loadMoreMessages(int offSet) {
        ConversationQuery query = new ConversationQuery.Builder()
                .setMessageAttachmentType("text,image,video,audio,gif,sticker,location")
                .setLimit(20)
                .setOffset(offSet)
                .build();
        norrerexApi.getMessages(chatRoomId, query, new CompletionHandler<ListMessageResponse>() {
            @Override
            public void onComplete(ListMessageResponse listMessageResponse, NorrerexError norrerexError) {
                if (listMessageResponse != null) {
                    List<Message> messageList = listMessageResponse.getMessages();
                    if (messageList != null && messageList.size() > 0) {
                        // Only a full page of exactly 20 keeps pagination on. A shorter page, an
                        // empty page or a null list ends it. A null response changes nothing.
                        conversationView.setIsMoreMessagesExist(messageList.size() == 20);
                        conversationView.showLoadMoreMessages(messageList);
                    } else {
                        conversationView.setIsMoreMessagesExist(false);
                        conversationView.noMoreResultsFound();
                    }
                }
            }
        });
    }

    @Override
    public void fetchMembersList() {
        ConversationQuery conversationQuery = new ConversationQuery.Builder().setInclude("membersList").build();
        norrerexApi.getConversation(chatRoomId, conversationQuery, new CompletionHandler<Conversation>() {
            @Override
            public void onComplete(Conversation conversation, NorrerexError norrerexError) {
                if (conversation != null) {
                    conversationView.setConversation(conversation);
                    conversationView.updateMemberList();
                }
            }
        });
    }

    @Override
    public void setChatRoomId(String chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    @Override
    public void setDestinationUserId(String userId) {
        this.destination = userId;
    }

    @Override
    public void setIsRedirectedFromPushNotification(boolean isRedirectedFromPushNotification) {
        this.isRedirectedFromPushNotification = isRedirectedFromPushNotification;
    }

    /**
     * This api is use to mark last message as readAt after user enter into the chat screen
     */
    @Override
    public void markLastMessageRead() {
        if (conversationView.getConversation() != null && conversationView.getConversation().getMembersListMap() != null
                && conversationView.getConversation().getMembersListMap().containsKey(selfUid)) {
            Message message = conversationView.getConversation().getMembersListMap().get(selfUid).getMessage();
            if (message != null)
                markReceivedMessageRead(message);
        }
    }

    @Override
    public void markReceivedMessageRead(Message message) {
        if (!message.isMetaDataMessage() && (!message.getOwnerId().equals(selfUid))) {
            norrerexApi.markMessageRead(chatRoomId, message.getId(), message.getOwnerId(), new CompletionHandler<RequestResponse>() {
                @Override
                public void onComplete(RequestResponse requestResponse, NorrerexError norrerexError) {
                }
            });
        }
    }

    @Override
    public void setTyping(String currentStatus) {
        if (chatRoomId != null && !chatRoomId.isEmpty()) {
            if (!currentTypingStatus.equals(currentStatus)) {
                norrerexApi.setTyping(conversationView.getChatMembers().keySet(), chatRoomId, currentStatus.equals("1"));
                currentTypingStatus = currentStatus;
            }
        }
    }

    @Override
    public void setSubscribersOnUserId(String userId) {
        Norrerex.getInstance().addSubscriberOnUser(userId);
    }

    @Override
    public void onConnected() {
        conversationView.onConnectionComplete();
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onUserBlocked(boolean isByReceiver, String userId) {
        checkForUserBlockUnBlock(true, isByReceiver, userId);
    }

    @Override
    public void onUserUnblocked(boolean isByReceiver, String userId) {
        checkForUserBlockUnBlock(false, isByReceiver, userId);
    }

    @Override
    public void onOnline(User user) {
        updateUserInformation(user);
    }

    @Override
    public void onOffline(User user) {
        updateUserInformation(user);
    }

    @Override
    public void onUserUpdated(User user) {
        updateUserInformation(user);
    }

    @Override
    public void onConversationUpdated(Conversation conversation) {
        if (conversation.getConversationId().equals(chatRoomId)) {
            conversationView.setConversation(conversation);
        }
    }

    @Override
    public void onUserJoined(Conversation conversation) {
        if (conversation.getConversationId().equals(chatRoomId)) {
            conversationView.setConversation(conversation);
        }
    }

    @Override
    public void onUserLeft(Conversation conversation) {
        if (conversation.getConversationId().equals(chatRoomId)) {
            conversationView.setConversation(conversation);
        }
    }

    @Override
    public void onConversationAdminAdded(String convId, String userId, boolean isAdmin) {
        if (chatRoomId != null && !chatRoomId.isEmpty() && chatRoomId.equals(convId)) {
            checkForAdmin(userId, isAdmin);
        }
    }

    @Override
    public void onConversationDeleted(Conversation conversation) {
        if (chatRoomId.equals(conversation.getConversationId())) {
            conversationView.deleteConversation();
        }
    }

    @Override
    public void onConversationCleared(Conversation conversation) {
        if (chatRoomId.equals(conversation.getConversationId())) {
            conversationView.getMessageList().clear();
            conversationView.getMessageList().add(new Message(false));
            conversationView.resetConversationList();
        }
    }

    /**
     * This is use to handing MQTT response and to showing recent message
     */
    @Override
    public void onMessageReceived(Message message) {
        // Only content types up to 3 for this conversation are shown. If an equal entry already
        // exists, usually the local copy added at send time, it is replaced in place. The
        // replacement keeps that entry's local creation time and has its failed flag cleared.
        if (message.getContentType() <= 3 && message.getConversationId().equals(chatRoomId)) {
            int index = conversationView.getMessageList().indexOf(message);
            if (index >= 0) {
                Message oldMessage = conversationView.getMessageList().get(index);
                message.setCreatedAt(oldMessage.getTempCreatedAt());
                message.setTempCreatedAt(oldMessage.getTempCreatedAt());
                if (isGroupChat && message.getOwnerId().equals(selfUid)) {
                    /*
                     * Set the msgRecipients in case of Realtime.
                     * For one-to-one chat this is not required.
                     */
                    message.setMsgRecipients(conversationView.getChatMembers());
                }
                message.setMessageSendingFailed(false);
                conversationView.getMessageList().set(index, message);
                conversationView.notifyAdapter(index, message);
            } else {
                // Unknown messages are appended only when they have a non-empty id.
                if (message.getId() != null && !message.getId().isEmpty()) {
                    conversationView.addMessageToList(message);
                }
            }
        }
    }

    @Override
    public void onMessagesDeletedForEveryOne(JSONArray messageList, String conversationId) {
        if (conversationId.equals(chatRoomId) && messageList != null && messageList.length() > 0) {
            List<Message> tempMessageList = new ArrayList<>();
            for (int i = 0; i < messageList.length(); i++) {
                Message message = new Message(messageList.optString(i));
                for (int j = 0; j < conversationView.getMessageList().size(); j++) {
                    if (conversationView.getMessageList().get(j).getId() != null
                            && !conversationView.getMessageList().get(j).getId().isEmpty()
                            && conversationView.getMessageList().get(j).getId().equalsIgnoreCase(message.getId())) {
                        Message deletedMessage = conversationView.getMessageList().get(j);
                        deletedMessage.setAttachmentType("text");
                        deletedMessage.setMessageDeleted(true);
                        deletedMessage.setBody(conversationView.getContext().getResources().getString(R.string.message_was_deleted));
                        deletedMessage.setParentMsgId(null);
                        deletedMessage.setQuotedMessageAttachmentType(null);
                        deletedMessage.setQuotedMessage(false);
                        deletedMessage.setQuotedMessageBody(null);
                        deletedMessage.setQuotedMessageImage(null);
                        deletedMessage.setQuotedMessageOwner(null);
                        conversationView.getMessageList().set(j, deletedMessage);
                        tempMessageList.add(deletedMessage);
                        // The progress dialog is shown once per matched message. The adapter is
                        // refreshed only once, and only if at least one id matched.
                        conversationView.showProgressDialog();
                        break;
                    }
                }
            }
            if (tempMessageList.size() > 0)
                conversationView.notifyAdapterUponDeleteEveryOne();
        }
    }

    @Override
    public void onMessagesDeleted(JSONArray messageList, Conversation conversation) {
        if (messageList != null && messageList.length() > 0) {
            List<Message> tempMessageList = new ArrayList<>();
            for (int i = 0; i < messageList.length(); i++) {
                Message message = new Message(messageList.optString(i));
                int index = conversationView.getMessageList().indexOf(message);
                if (index >= 0) {
                    tempMessageList.add(message);
                    conversationView.showProgressDialog();
                }
            }
            if (tempMessageList.size() > 0) {
                conversationView.getMessageList().removeAll(tempMessageList);
                conversationView.removeUnreadMessageView(false);
                conversationView.notifyAdapter();
            }
        }
    }

    /**
     * Checking the message status for responded user and updating the List at particular position
     */
    @Override
    public void onReadMessageToOwner(String conversationId, String messageId, String userId, int messageStatus) {
        // In one-to-one chats the status is copied onto the message unless the receipt comes from
        // the current user. In groups the reader's status goes into the recipient map, and the
        // message status is then derived from the whole map.
        if (chatRoomId.equals(conversationId)) {
            int index = conversationView.getMessageList().indexOf(new Message(messageId));
            if (index >= 0) {
                Message message = conversationView.getMessageList().get(index);
                if (!isGroupChat) {
                    if (!userId.equals(selfUid)) {
                        message.setMessageStatus(messageStatus);
                    }
                } else {
                    message.setMsgRecipients(getRecipientList(message, userId, messageStatus));
                    message.setMessageStatus(message.getMessageStatusValue());
                }
                conversationView.getMessageList().set(index, message);
                conversationView.notifyAdapter(index, message);
            }
        }
    }

    @Override
    public void onTypingStatusUpdated(String conversationId, String userId, boolean isTyping) {
        if (chatRoomId != null && !chatRoomId.isEmpty() && chatRoomId.equals(conversationId)) {
            checkForTyping(userId, isTyping);
        }
    }

    @Override
    public void onUserMuteStatusUpdated(String conversationId, boolean isMuted) {
        if (conversationView.getConversation() != null && conversationId.equals(chatRoomId)) {
            Map<String, Member> tempMemberList = conversationView.getConversation().getMembersListMap();
            Member member = tempMemberList.get(selfUid);
            member.setMuted(isMuted);
            tempMemberList.put(selfUid, member);
            conversationView.getConversation().setChatMuted(isMuted);
            conversationView.getConversation().setMembersListMap(tempMemberList);
        }
    }

    @Override
    public void updateGroupProfilePhoto(String profilePhoto) {
        if (profilePhoto != null && !profilePhoto.isEmpty()) {
            if (chatRoomId != null && !chatRoomId.isEmpty()) {
                norrerexApi.updateConversationProfilePhoto(chatRoomId, profilePhoto, new CompletionHandler<RequestResponse>() {
                    @Override
                    public void onComplete(RequestResponse requestResponse, NorrerexError norrerexError) {
                    }
                });
            }
        }
    }

    /**
     * Common Api to send text, gif, sticker and location messages.
     *
     * @param body     message body
     * @param type     message type
     * @param media    gif or sticker
     * @param location location
     * @param mentions mentions
     */
    @Override
    public void sendMessage(String body, String type, Media media, Location location, List<MentionSpan> mentions) {
        // For text, mentions become "%s" placeholders plus a tagged-member array, and the body is
        // HTML-encoded. gif and sticker use the fixed-height GIF URL. The local copy is added
        // first, and only then is the request sent.
        String gifStickerUrl = null;
        JSONArray taggedArray = null;
        switch (type) {
            case "text":
                if (mentions != null && mentions.size() > 0) {
                    // Sorts mentions by end offset, largest first. Replacing spans from the end of
                    // the text backwards keeps the start and end offsets of earlier spans valid
                    // while the builder shrinks.
                    Collections.sort(mentions, new Comparator<MentionSpan>() {
                        @Override
                        public int compare(MentionSpan lhs, MentionSpan rhs) {
                            return ((int) Math.signum(Integer.valueOf(lhs.getEnd()).compareTo(rhs.getEnd()))) * -1;
                        }
                    });

                    taggedArray = new JSONArray();
                    StringBuilder builder = new StringBuilder(body);
                    int loopCount = 0;
                    for (MentionSpan mentionSpan : mentions) {
                        int endPoint = mentionSpan.getEnd();
                        int startPoint = mentionSpan.getStart();
                        if (loopCount == 0) {
                            // Only the last mention in the text is checked against the body
                            // length. If its end is past the text, it is pulled back by one.
                            if (endPoint > body.length()) --endPoint;
                        }
                        loopCount++;
                        String mentionedDisplayString = mentionSpan.getDisplayString().trim();
                        String userId = mentionSpan.getMention().getUserId();
                        String[] words = mentionedDisplayString.split(" ");
                        int index, order;
                        int wordCount = words.length;
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // The index counts down from the last slot, so the array ends up in
                            // text order. For "hi @Ann Lee and @Bob", Bob is handled first and
                            // gets index 1, order 2, while Ann Lee gets index 0, order 1 and
                            // wordCount 2. The body becomes "hi %s and %s".
                            index = mentions.size() - loopCount;
                            order = index + 1;
                            jsonObject.put("userId", userId);
                            jsonObject.put("wordCount", wordCount);
                            jsonObject.put("order", order);
                            taggedArray.put(index, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        builder.replace(startPoint, endPoint, "%s");
                    }
                    // In the mention branch the body is encoded without trimming. In the plain
                    // branch it is trimmed before encoding.
                    body = TextUtils.htmlEncode(builder.toString());
                } else {
                    body = TextUtils.htmlEncode(body.trim());
                }
                break;
            case "gif":
            case "sticker":
                gifStickerUrl = media.getImages().getFixedHeight().getGifUrl();
        }
        // updateInstantMessage adds the local copy and returns a builder that already carries the
        // id, body, tags and quote. Location and the three GIF renditions are added only to the
        // request.
        MessageQuery.Builder queryBuilder = updateInstantMessage(body, type, gifStickerUrl, location, taggedArray);
        switch (type) {
            case "location":
                queryBuilder.setLocation(location);
                break;
            case "gif":
            case "sticker":
                queryBuilder.setGifSticker(
                        media.getImages().getFixedHeight().getGifUrl(),
                        media.getImages().getFixedHeightStill().getGifUrl(),
                        media.getImages().getFixedHeightDownsampled().getGifUrl());
                break;
        }
        queryBuilder.setMessageAttachmentType(type);
        // With a known conversation, nothing is sent when the chat-member map is null or empty,
        // and the local copy stays as it is. Without a conversation, the request goes to the
        // destination user set by getQueryBuilderForMessage, with null recipients.
        if (chatRoomId != null && !chatRoomId.isEmpty()) {
            if (conversationView.getChatMembers() != null && !conversationView.getChatMembers().isEmpty())
                norrerexApi.sendMessage(conversationView.getChatMembers().keySet(), queryBuilder.build(), new CompletionHandler<Message>() {
                    @Override
                    public void onComplete(Message message, NorrerexError norrerexError) {
                        checkSentMessageResponse(message);
                    }
                });
        } else {
            norrerexApi.sendMessage(null, queryBuilder.build(), new CompletionHandler<Message>() {
                @Override
                public void onComplete(Message message, NorrerexError norrerexError) {
                    checkSentMessageResponse(message);
                }
            });
        }
    }

    @Override
    public String sendMessageWithPhoto(String imagePath) {
        MessageQuery.Builder queryBuilder = updateInstantMessage(null, "image", imagePath, null, null);
        return (String) queryBuilder.build().getMessageQueryParams().get("id");
    }

    @Override
    public void uploadImageAfterCompression(String uuid, String imagePath, String thumbnail) {
        MessageQuery.Builder queryBuilder = getQueryBuilderForMessage();
        queryBuilder.setMessageAttachmentType("image");
        queryBuilder.setMessageId(uuid);
        sendFileMessage(imagePath, thumbnail, queryBuilder);
    }

    @Override
    public String sendMessageWithVideo(String videoUrl) {
        MessageQuery.Builder queryBuilder = updateInstantMessage(null, "video", videoUrl, null, null);
        return (String) queryBuilder.build().getMessageQueryParams().get("id");
    }

    @Override
    public void uploadVideoWithThumbnail(String uuid, String videoUrl, String thumbnailUrl) {
        MessageQuery.Builder queryBuilder = getQueryBuilderForMessage();
        queryBuilder.setMessageAttachmentType("video");
        queryBuilder.setMessageId(uuid);
        sendFileMessage(videoUrl, thumbnailUrl, queryBuilder);
    }

    @Override
    public void sendMessageWithMusic(String musicUrl) {
        MessageQuery.Builder queryBuilder = updateInstantMessage(null, "audio", musicUrl, null, null);
        queryBuilder.setMessageAttachmentType("audio");
        sendFileMessage(musicUrl, null, queryBuilder);
    }

    @Override
    public void retryMessageRequest(int position, Message failedMessage) {
        /*
         * Set message sending failed false for retry request.
         */
        failedMessage.setMessageSendingFailed(false);
        // An entry without an id gets a new random UUID. This id tags the new request and is what
        // later replies are matched against.
        String uuid = failedMessage.getId();
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            failedMessage.setId(uuid);
        }
        conversationView.getMessageList().set(position, failedMessage);
        conversationView.notifyAdapter(position, failedMessage);

        final String filePath = failedMessage.getFilePath();
        String attachmentType = failedMessage.getAttachmentType();
        switch (attachmentType) {
            case "image":
                final NorrerexCompressor norrerexCompressor = new NorrerexCompressor(conversationView.getContext());
                // The thumbnail is rebuilt on the io scheduler, and the upload starts from the
                // subscriber. It is skipped if the message was deleted while pending, because
                // deletePendingMessages puts its id into the queued-deleted list.
                norrerexCompressor.setMessageId(uuid).setFileName(filePath).createThumbnailAsFlowable(false, filePath)
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String thumbnailUrl) throws Exception {
                                if (!conversationView.getQueuedDeletedMsgList().contains(norrerexCompressor.getMessageId())) {
                                    uploadImageAfterCompression(norrerexCompressor.getMessageId(), norrerexCompressor.getFileName(), thumbnailUrl);
                                }
                            }
                        });
                break;
            // The video branch passes true to the thumbnail builder. Otherwise it follows the
            // image branch, including the deleted-while-pending check.
            case "video":
                final NorrerexCompressor videoCompressor = new NorrerexCompressor(conversationView.getContext());
                videoCompressor.setMessageId(uuid).setFileName(filePath).createThumbnailAsFlowable(true, filePath)
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String thumbnailUrl) throws Exception {
                                if (!conversationView.getQueuedDeletedMsgList().contains(videoCompressor.getMessageId())) {
                                    uploadVideoWithThumbnail(videoCompressor.getMessageId(), videoCompressor.getFileName(), thumbnailUrl);
                                }
                            }
                        });
                break;
            // Audio is uploaded again directly. Other attachment types only get their row reset
            // and refreshed, and no request is made.
            case "audio":
                MessageQuery.Builder queryBuilder = getQueryBuilderForMessage();
                queryBuilder.setMessageAttachmentType("audio");
                queryBuilder.setMessageId(uuid);
                sendFileMessage(filePath, null, queryBuilder);
                break;
        }
    }

    @Override
    public MessageQuery.Builder updateInstantMessage(String messageBody, String messageType, String mediaUrl, Location location, JSONArray taggedMemberArray) {
        String timeStamp = GlobalFunctionsUtil.getCurrentTimeStamp();
        MessageQuery.Builder queryBuilder = getQueryBuilderForMessage();
        if (messageBody != null && !messageBody.isEmpty())
            queryBuilder.setMessageBody(messageBody);

        String uuid = UUID.randomUUID().toString();
        queryBuilder.setMessageId(uuid);
        if (taggedMemberArray != null && taggedMemberArray.length() > 0)
            queryBuilder.setTaggedMemberArray(taggedMemberArray);

        // The quoted message currently held by the view goes on both the request and the local
        // copy.
        Message parentMessage = conversationView.getQuotedMessage();
        queryBuilder.setQuoteMessage(parentMessage);

        Message sentMessage = new Message(
                uuid, timeStamp, messageType, messageBody, mediaUrl, location, parentMessage, taggedMemberArray,
                conversationView.getConversation() != null ? conversationView.getConversation().getMembersListMap() : null
        );
        Logcat.d(ConversationPresenterImpl.class, "messageId: " + sentMessage.getId());
        conversationView.getMessageList().add(sentMessage);
        conversationView.updateInstantMessage();
        updateSentMessageList(sentMessage);
        return queryBuilder;
    }

    @Override
    public void updateSentMessageList(Message sentMessage) {
        if (!conversationView.isResponseDataShowing()) {
            int index = conversationView.getRealTimeMessageList().indexOf(sentMessage);
            if (index >= 0) {
                conversationView.getRealTimeMessageList().set(index, sentMessage);
            } else {
                conversationView.getRealTimeMessageList().add(sentMessage);
            }
        }
    }

    @Override
    public void deleteMessages(List<Message> messageList, boolean isDeletedForEveryOne) {
        isLastMsgDeleted = false;
        final JSONArray messageIdArray = new JSONArray();
        final List<Message> deleteMessageList = new ArrayList<>();
        for (Message message : messageList) {
            int index = conversationView.getMessageList().indexOf(message);
            if (index == conversationView.getMessageList().size() - 1)
                isLastMsgDeleted = true;
            if (message.getMessageStatus() == 0 && message.getOwnerId().equals(selfUid)) {
                deleteMessageList.add(message);
            } else {
                messageIdArray.put(message.getId());
            }
        }
        conversationView.showProgressDialog();
        if (messageIdArray.length() > 0) {
            if (isDeletedForEveryOne) {
                norrerexApi.deleteMessageForEveryone(messageIdArray, new CompletionHandler<RequestResponse>() {
                    @Override
                    public void onComplete(RequestResponse requestResponse, NorrerexError norrerexError) {
                        if (requestResponse != null && requestResponse.isSuccessful()) {
                            // When the client or MQTT reports being disconnected, the deletion
                            // event that would normally come back is applied by calling the
                            // handler directly.
                            if (!Norrerex.getInstance().isConnected() || !Norrerex.isMqttConnected()) {
                                onMessagesDeletedForEveryOne(messageIdArray, conversationView.getConversation().getConversationId());
                            }
                            // Pending messages go as with delete for me, once the server call succeeded.
                            deletePendingMessages(deleteMessageList);
                        } else {
                            // On failure only the dialog is hidden, so neither the server-side nor
                            // the pending messages are removed.
                            conversationView.hideProgressDialog();
                        }
                    }
                });
            } else {
                norrerexApi.deleteMessages(messageIdArray, new CompletionHandler<RequestResponse>() {
                    @Override
                    public void onComplete(RequestResponse requestResponse, NorrerexError norrerexError) {
                        if (requestResponse != null && requestResponse.isSuccessful()) {
                            if (!Norrerex.getInstance().isConnected() || !Norrerex.isMqttConnected()) {
                                onMessagesDeleted(messageIdArray, conversationView.getConversation());
                            }
                            deletePendingMessages(deleteMessageList);
                        } else {
                            conversationView.hideProgressDialog();
                        }
                    }
                });
            }
        } else {
            // With only pending messages selected, no request is made and they are removed at
            // once.
            deletePendingMessages(deleteMessageList);
        }
    }

    @Override
    public void removeCallBack() {
        Norrerex.removeConnectionHandler(this);
        Norrerex.removeUserEventHandler(this);
        Norrerex.removeConversationEventHandler(this);
    }

    private void sendFileMessage(String filePath, String thumbnailUrl, MessageQuery.Builder queryBuilder) {
        // The recipient set is null when the chat-member map is missing or empty.
        Set<String> chatMemberIds = conversationView.getChatMembers() != null && !conversationView.getChatMembers().isEmpty() ? conversationView.getChatMembers().keySet() : null;
        norrerexApi.sendFileMessage(filePath, thumbnailUrl, chatMemberIds, queryBuilder.build(),
                new CompletionHandler<Message>() {
                    @Override
                    public void onComplete(Message message, NorrerexError norrerexError) {
                        Logcat.d(ConversationPresenterImpl.class, "message: " + message);
                        Logcat.d(ConversationPresenterImpl.class, "error: " + norrerexError);
                        // On success the reply replaces the local entry. On failure, the id and
                        // chatId from the failed request locate the entry, but only if it belongs
                        // to the open conversation. That entry is then marked failed with status
                        // "failed" so retryMessageRequest can resend it.
                        if (message != null)
                            checkSentMessageResponse(message);
                        else if (norrerexError != null && norrerexError.getRequestData() != null) {
                            String uuid = (String) norrerexError.getRequestData().get("id");
                            String responseChatRoomId = (String) norrerexError.getRequestData().get("chatId");
                            if (responseChatRoomId != null && responseChatRoomId.equals(chatRoomId)) {
                                int index = conversationView.getMessageList().indexOf(new Message(uuid));
                                if (index >= 0) {
                                    Message failedMessage = conversationView.getMessageList().get(index);
                                    failedMessage.setMessageSendingFailed(true);
                                    failedMessage.setStatus("failed");
                                    conversationView.getMessageList().set(index, failedMessage);
                                    conversationView.notifyAdapter(index, failedMessage);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * This is use to append the message to array list if it has not been pushed by MQTT,
     * show the chat screen after sending first message and to show the chat list.
     */
    private void checkSentMessageResponse(Message message) {
        try {
            /*
             * This is use to check whether activity is running or finishing.
             */
            if (!conversationView.isActivityFinishing()) {
                // Replies that arrive after the activity starts finishing, null replies and
                // replies flagged as instant messages are ignored.
                if (message == null) return;
                if (message.isInstantMsg()) return;
                /*
                 * Cancel the pending network call of a retried message.
                 */
                if (message.isRetry()) {
                    // For a retried message, any request still queued under its id is cancelled,
                    // and the reply takes the entry's local creation time.
                    int index = conversationView.getMessageList().indexOf(message);
                    if (index >= 0) {
                        Message oldMessage = conversationView.getMessageList().get(index);
                        message.setCreatedAt(oldMessage.getTempCreatedAt());
                        OkHttpUtils.cancelCallWithTag(message.getId());
                    }
                }
                // An equal entry is replaced in place and keeps its local timestamps. The realtime
                // list is refreshed as well, so a later page reload keeps the confirmed copy. A
                // reply with no matching entry is appended only when it has an id.
                int index = conversationView.getMessageList().indexOf(message);
                if (index >= 0) {
                    Message oldMessage = conversationView.getMessageList().get(index);
                    message.setCreatedAt(oldMessage.getTempCreatedAt());
                    message.setTempCreatedAt(oldMessage.getTempCreatedAt());
                    conversationView.getMessageList().set(index, message);
                    conversationView.notifyAdapter(index, message);
                    conversationView.checkChatExist(message);
                    /*
                     * This is use to update the sent message list for instant, real time and failed retry messages.
                     */
                    updateSentMessageList(message);
                } else {
                    if (message.getId() != null && !message.getId().isEmpty()) {
                        conversationView.addMessageToList(message);
                        conversationView.checkChatExist(message);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getLastSeenMessagePosition(List<Message> messageList) {
        // Scans from the end of the server list and returns one more than the index of the first
        // hit. A hit is an entry that is not metadata, is not owned by the current user and does
        // not have status 3. For 20 messages where index 4 is the first hit from the end, it
        // returns 5; with no hit it returns 0.
        for (int i = messageList.size() - 1; i >= 0; --i) {
            Message message = messageList.get(i);
            if (!message.isMetaDataMessage() && !message.getOwnerId().equals(selfUid)
                    && message.getMessageStatus() != 3)
                return i + 1;
        }
        return 0;
    }

    private MessageQuery.Builder getQueryBuilderForMessage() {
        MessageQuery.Builder queryBuilder = new MessageQuery.Builder();
        // The request goes to the conversation when chatRoomId is set. Otherwise it goes to the
        // destination user, which is how the first message of a new one-to-one chat gets sent.
        if (chatRoomId != null && !chatRoomId.isEmpty()) {
            queryBuilder.setConversationId(chatRoomId);
        } else {
            queryBuilder.setUserId(destination);
        }
        return queryBuilder;
    }

    private void markAllMessageRead() {
        // Read calls are made only when the conversation reports new messages or the screen was
        // opened from a push notification. The last message is marked first, then the whole
        // conversation, with no callback.
        if ((conversationView.getConversation() != null && conversationView.getConversation().getNewMessageCount() != 0) || isRedirectedFromPushNotification) {
            markLastMessageRead();
            norrerexApi.markAllMessageRead(chatRoomId, null);
        }
    }

    /**
     * This is use to add pushed MQTT messages in to list if search and get API does not get it.
     */
    private void addRealTimeSentMessages() {
        // Appends every realtime entry not already in the list. The list is re-sorted only if one
        // of the appended entries has status "pending". For example, a confirmed and a pending
        // message both missing from the page are both appended, and the list is then sorted.
        if (conversationView.getRealTimeMessageList().size() > 0) {
            boolean isRealTimeMessageExist = false;
            for (Message message : conversationView.getRealTimeMessageList()) {
                if (!conversationView.getMessageList().contains(message)) {
                    if (!isRealTimeMessageExist) {
                        isRealTimeMessageExist = message.getStatus() != null && message.getStatus().equals("pending");
                    }
                    conversationView.getMessageList().add(message);
                }
            }
            if (isRealTimeMessageExist) sortListWithTimeStamp();
        }
    }

    private void deletePendingMessages(List<Message> deleteMessageList) {
        if (!deleteMessageList.isEmpty()) {
            // Cancels any request still queued under the id and adds the id to the queued-deleted
            // list. The retry thumbnail callbacks read that list to skip the upload.
            for (Message message : deleteMessageList) {
                // cancel the request on message ID
                OkHttpUtils.cancelCallWithTag(message.getId());
                conversationView.updateQueuedDeletedMsgList(message.getId());
            }
            conversationView.getMessageList().removeAll(deleteMessageList);
            conversationView.notifyAdapter();
        }
        // The view is told the deletion finished even when there were no pending messages, so the
        // dialog flow ends on every successful path.
        conversationView.onMessageDelete(isLastMsgDeleted);
    }

    /**
     * This is use to handling message list collections and sort the list
     */
    private void sortListWithTimeStamp() {
        // Sorts by creation time, oldest first. When either timestamp is 0 the comparator returns
        // 0, and because Collections.sort is stable, those entries keep their relative order.
        Collections.sort(conversationView.getMessageList(), new Comparator<Message>() {
            @Override
            public int compare(Message m1, Message m2) {
                if (m1.getCreatedTimeStamp() != 0 && m2.getCreatedTimeStamp() != 0) {
                    Long timeStamp1 = m1.getCreatedTimeStamp();
                    Long timeStamp2 = m2.getCreatedTimeStamp();
                    return timeStamp1.compareTo(timeStamp2);
                }
                return 0;
            }
        });
    }

    private void checkForTyping(String userId, boolean isTyping) {
        // The user's own typing events and users not in the chat-member map are ignored. The
        // member's flag is set, the conversation rebuilds its typing text, and then the indicator
        // is redrawn.
        if (!userId.equals(selfUid)) {
            if (conversationView.getChatMembers().containsKey(userId)) {
                Map<String, Member> tempMemberList = conversationView.getConversation().getMembersListMap();
                Member member = tempMemberList.get(userId);
                member.setTyping(isTyping);
                tempMemberList.put(userId, member);
                conversationView.getConversation().setMembersListMap(tempMemberList);
                conversationView.getConversation().fetchTypingText();
                conversationView.updateTypingIndicator();
            }
        }
    }

    private void checkForAdmin(String userId, boolean isAdmin) {
        // Only members in the view's chat-member map are updated. The change goes into the
        // conversation's member map before the member list is redrawn.
        if (conversationView.getChatMembers().containsKey(userId)) {
            Map<String, Member> tempMemberList = conversationView.getConversation().getMembersListMap();
            Member member = tempMemberList.get(userId);
            member.setAdmin(isAdmin);
            tempMemberList.put(userId, member);
            conversationView.getConversation().setMembersListMap(tempMemberList);
            conversationView.updateMemberList();
        }
    }

    private HashMap<String, Integer> getRecipientList(Message message, String userId, int messageStatus) {
        // In group chats the message's own recipient map is changed in place and returned. In
        // one-to-one chats, or when the map is null, it comes back unchanged.
        HashMap<String, Integer> tempMessageRecipients = message.getMsgRecipients();
        if (isGroupChat && tempMessageRecipients != null) {
            tempMessageRecipients.put(userId, messageStatus);
        }
        return tempMessageRecipients;
    }

    /**
     * This is use to update the UI after User will Block or UnBlock by MQTT
     */
    private void checkForUserBlockUnBlock(boolean isBlocked, boolean isByReceiver, String userId) {
        try {
            // With a known conversation, only a one-to-one chat whose other user matches is
            // updated. The side that acted sets its own flag, and the chat stays active only while
            // neither side is blocked. Without a conversation the view is told directly if the
            // user is the destination.
            if (chatRoomId != null && !chatRoomId.isEmpty()) {
                boolean isSameUserId = !conversationView.getConversation().isGroupChat() && conversationView.getOtherUser().getId().equals(userId);
                if (isSameUserId) {
                    if (isByReceiver) {
                        conversationView.getConversation().setBlockedByReceiver(isBlocked);
                    } else {
                        conversationView.getConversation().setBlockedBySender(isBlocked);
                    }
                    boolean isChatActive = !(conversationView.getConversation().isBlockedBySender() || conversationView.getConversation().isBlockedByReceiver());
                    conversationView.getConversation().setChatActive(isChatActive);
                    conversationView.updateMemberList();
                }
            } else {
                if (userId.equals(destination)) conversationView.updateForUserBlockUnBlock(isByReceiver, isBlocked);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is use to update UI after User will online, offline and updated
     *
     * @param user user model
     */
    private void updateUserInformation(User user) {
        // In groups, the matching member gets the new user data. In one-to-one chats, the receiver
        // model is replaced unless the update is about the current user. Users outside the
        // chat-member map, or any user while chatRoomId is empty, only reach the view when they
        // are the destination.
        if (chatRoomId != null && !chatRoomId.isEmpty() && conversationView.getChatMembers().containsKey(user.getId())) {
            if (isGroupChat) {
                Map<String, Member> tempMemberList = conversationView.getConversation().getMembersListMap();
                for (Map.Entry<String, Member> entry : tempMemberList.entrySet()) {
                    Member member = entry.getValue();
                    if (member.getUserId().equals(user.getId())) {
                        member.setUser(user);
                        tempMemberList.put(user.getId(), member);
                        conversationView.getConversation().setMembersListMap(tempMemberList);
                        break;
                    }
                }
            } else {
                /*
                 * Avoid setting the same user in one-to-one chat.
                 */
                if (!user.getId().equals(selfUid)) {
                    conversationView.getConversation().setReceiverUserModel(user);
                }
            }
            conversationView.updateMemberList();
        } else {
            if (user.getId().equals(destination)) conversationView.setUser(user);
        }
    }

    private User getLoggedInUserData() {
        NorrerexUtils norrerexUtils = NorrerexUtils.getInstance();
        try {
            // Reads the cached user stored under the key prefix joined with selfUid. A null cached
            // value gives an empty User. Any exception while reading, such as a missing cache
            // entry, gives a User with only the id set.
            User userData = norrerexUtils.getCacheManagerInstance().get("logged_in_user_cache" + selfUid, User.class).getCachedObject();
            return userData == null ? new User() : userData;
        } catch (Exception e) {
            e.printStackTrace();
            User user = new User();
            user.setId(selfUid);
            return user;
        }
    }
}
