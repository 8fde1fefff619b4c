/*
 * Stands in for the core SDK's conversation event listener: how this project uses it, the chat
 * server tells the signed-in user's device about messages, read receipts, typing, deletes and
 * changes of the conversations that user is in (including the user's own actions).
 */
package com.norrerex.apisdk.network.mqtt;

import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Message;

import org.json.JSONArray;

/**
 * Every callback has an empty default body, so an implementer overrides only what it needs.
 */
public interface NorrerexConversationEventHandler {

    /**
     * Title, photo or members changed, another member left, or the user read it (new unread count).
     */
    default void onConversationUpdated(Conversation conversation) {
    }

    default void onUserJoined(Conversation conversation) {
    }

    /**
     * The signed-in user left this group.
     */
    default void onUserLeft(Conversation conversation) {
    }

    default void onConversationAdminAdded(String conversationId, String userId, boolean isAdmin) {
    }

    default void onConversationDeleted(Conversation conversation) {
    }

    default void onConversationCleared(Conversation conversation) {
    }

    /**
     * A message was stored in one of the user's conversations, the user's own ones included.
     */
    default void onMessageReceived(Message message) {
    }

    /**
     * Messages deleted for the signed-in user only.
     */
    default void onMessagesDeleted(JSONArray messageIds, Conversation conversation) {
    }

    default void onMessagesDeletedForEveryOne(JSONArray messageIds, String conversationId) {
    }

    /**
     * A member's status for a message changed (1 sent, 2 delivered, 3 read).
     */
    default void onReadMessageToOwner(String conversationId, String messageId, String userId, int messageStatus) {
    }

    default void onTypingStatusUpdated(String conversationId, String userId, boolean isTyping) {
    }

    default void onUserMuteStatusUpdated(String conversationId, boolean isMuted) {
    }
}
