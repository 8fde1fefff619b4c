/*
 * Stands in for the core SDK's REST API interface to the maker's chat server: every request this
 * project makes about users, friends, blocks, conversations and messages, in the form its callers
 * use. NorrerexApiClient answers them from the in-process ChatServer.
 */
package com.norrerex.apisdk.network.api;

import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.ListConversationResponse;
import com.norrerex.apisdk.network.response.ListMessageResponse;
import com.norrerex.apisdk.network.response.ListUserResponse;
import com.norrerex.apisdk.network.response.RequestResponse;
import com.norrerex.apisdk.network.response.TotalCountResponse;
import com.norrerex.apisdk.network.response.UserBlockStatusResponse;
import com.norrerex.apisdk.network.services.query.ConversationQuery;
import com.norrerex.apisdk.network.services.query.MessageQuery;
import com.norrerex.apisdk.network.services.query.UserQuery;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Every request answers its handler once, later on the main thread, with (result, null) on success
 * or (null, error) on failure. A null handler is allowed. Results are the caller's own copies.
 */
public interface NorrerexApi {

    /**
     * The existing one-to-one chat with that user; a null conversation (and no error) when there is
     * none yet. Never creates one.
     */
    void getOneToOneConversation(String userId, CompletionHandler<Conversation> completionHandler);

    void checkBlockStatus(String userId, CompletionHandler<UserBlockStatusResponse> completionHandler);

    /**
     * One page of the conversation's messages, newest first: query limit, offset (items skipped)
     * and attachment types.
     */
    void getMessages(String conversationId, ConversationQuery query, CompletionHandler<ListMessageResponse> completionHandler);

    void getConversation(String conversationId, ConversationQuery query, CompletionHandler<Conversation> completionHandler);

    void markMessageRead(String conversationId, String messageId, String ownerId, CompletionHandler<RequestResponse> completionHandler);

    void setTyping(Set<String> memberIds, String conversationId, boolean isTyping);

    void updateConversationProfilePhoto(String conversationId, String photo, CompletionHandler<RequestResponse> completionHandler);

    /**
     * Renames a group the signed-in user is in.
     */
    void updateConversationTitle(String conversationId, String title, CompletionHandler<RequestResponse> completionHandler);

    /**
     * A new group of the signed-in user (its admin) and the given users; answers the group.
     */
    void createGroup(String title, List<String> memberIds, CompletionHandler<Conversation> completionHandler);

    void addMembers(String conversationId, List<String> userIds, CompletionHandler<RequestResponse> completionHandler);

    /**
     * Admins only: makes a member an admin too.
     */
    void makeAdmin(String conversationId, String userId, CompletionHandler<RequestResponse> completionHandler);

    /**
     * Admins only: takes a member out of the group.
     */
    void removeMember(String conversationId, String userId, CompletionHandler<RequestResponse> completionHandler);

    /**
     * Stores the message under the query's id, in the query's conversation or, without one, in the
     * one-to-one chat with the query's user (created on the first message).
     */
    void sendMessage(Set<String> memberIds, MessageQuery query, CompletionHandler<Message> completionHandler);

    /**
     * Like sendMessage, for an image, video or audio file at a local path.
     */
    void sendFileMessage(String filePath, String thumbnailUrl, Set<String> memberIds, MessageQuery query, CompletionHandler<Message> completionHandler);

    void markAllMessageRead(String conversationId, CompletionHandler<RequestResponse> completionHandler);

    void deleteMessageForEveryone(JSONArray messageIds, CompletionHandler<RequestResponse> completionHandler);

    void deleteMessages(JSONArray messageIds, CompletionHandler<RequestResponse> completionHandler);

    void getBlocksCount(UserQuery query, CompletionHandler<TotalCountResponse> completionHandler);

    void getFriendsCount(UserQuery query, CompletionHandler<TotalCountResponse> completionHandler);

    void getFriendsList(UserQuery query, CompletionHandler<ListUserResponse> completionHandler);

    /**
     * Users the signed-in user blocked.
     */
    void getBlockedUsersList(UserQuery query, CompletionHandler<ListUserResponse> completionHandler);

    void getUser(String userId, CompletionHandler<User> completionHandler);

    void getConversationsList(ConversationQuery query, CompletionHandler<ListConversationResponse> completionHandler);

    void getAllUsers(UserQuery query, CompletionHandler<ListUserResponse> completionHandler);

    /**
     * Sends a copy of each message (by id) to each user and each conversation.
     */
    void forwardMessages(JSONArray messageIds, JSONArray userIds, JSONArray conversationIds, CompletionHandler<RequestResponse> completionHandler);

    void deleteConversation(String conversationId, CompletionHandler<RequestResponse> completionHandler);

    void clearConversation(String conversationId, CompletionHandler<RequestResponse> completionHandler);

    void leaveConversation(String conversationId, CompletionHandler<RequestResponse> completionHandler);

    void blockUser(String userId, CompletionHandler<RequestResponse> completionHandler);

    void unBlockUser(String userId, CompletionHandler<RequestResponse> completionHandler);

    void muteConversation(String conversationId, CompletionHandler<RequestResponse> completionHandler);

    void unmuteConversation(String conversationId, CompletionHandler<RequestResponse> completionHandler);

    void setUserOnline(CompletionHandler<User> completionHandler);

    /**
     * Stores the query's visibility and notification settings of the signed-in user.
     */
    void updateUserInfo(UserQuery query, CompletionHandler<User> completionHandler);
}
