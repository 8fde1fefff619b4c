/*
 * Stands in for the core SDK's REST client of the maker's chat server: how this project uses it,
 * each request is made as the signed-in user and answered later on the main thread. Here every
 * request goes to the in-process ChatServer instead of the network.
 */
package com.norrerex.apisdk.network.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.ListConversationResponse;
import com.norrerex.apisdk.network.response.ListMessageResponse;
import com.norrerex.apisdk.network.response.ListUserResponse;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.RequestResponse;
import com.norrerex.apisdk.network.response.TotalCountResponse;
import com.norrerex.apisdk.network.response.UserBlockStatusResponse;
import com.norrerex.apisdk.network.services.query.ConversationQuery;
import com.norrerex.apisdk.network.services.query.MessageQuery;
import com.norrerex.apisdk.network.services.query.UserQuery;
import com.norrerex.apisdk.server.ChatServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class NorrerexApiClient implements NorrerexApi {

    private final ChatServer server = ChatServer.get();

    /**
     * One request to the server, made when the API method is called.
     */
    private interface Request<T> {
        T run();
    }

    public NorrerexApiClient(Context context) {
    }

    @Override
    public void getOneToOneConversation(final String userId, CompletionHandler<Conversation> completionHandler) {
        answer(completionHandler, () -> server.getOneToOneConversation(self(), userId));
    }

    @Override
    public void checkBlockStatus(final String userId, CompletionHandler<UserBlockStatusResponse> completionHandler) {
        answer(completionHandler, () -> {
            boolean[] status = server.getBlockStatus(self(), userId);
            return new UserBlockStatusResponse(status[0], status[1]);
        });
    }

    @Override
    public void getMessages(final String conversationId, final ConversationQuery query, CompletionHandler<ListMessageResponse> completionHandler) {
        answer(completionHandler, () -> new ListMessageResponse(server.getMessages(self(), conversationId, query.getConversationQueryParams())));
    }

    @Override
    public void getConversation(final String conversationId, ConversationQuery query, CompletionHandler<Conversation> completionHandler) {
        answer(completionHandler, () -> server.getConversation(self(), conversationId));
    }

    @Override
    public void markMessageRead(final String conversationId, final String messageId, String ownerId, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.setStatus(self(), conversationId, messageId, 3);
            return new RequestResponse(true);
        });
    }

    @Override
    public void setTyping(Set<String> memberIds, final String conversationId, final boolean isTyping) {
        answer(null, () -> {
            server.setTyping(self(), conversationId, isTyping);
            return null;
        });
    }

    @Override
    public void updateConversationProfilePhoto(final String conversationId, final String photo, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.updateGroupPhoto(self(), conversationId, photo);
            return new RequestResponse(true);
        });
    }

    @Override
    public void updateConversationTitle(final String conversationId, final String title, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.updateGroupTitle(self(), conversationId, title);
            return new RequestResponse(true);
        });
    }

    @Override
    public void createGroup(final String title, final List<String> memberIds, CompletionHandler<Conversation> completionHandler) {
        answer(completionHandler, () -> server.createGroup(self(), title, memberIds));
    }

    @Override
    public void addMembers(final String conversationId, final List<String> userIds, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.addMembers(self(), conversationId, userIds);
            return new RequestResponse(true);
        });
    }

    @Override
    public void makeAdmin(final String conversationId, final String userId, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.makeAdmin(self(), conversationId, userId);
            return new RequestResponse(true);
        });
    }

    @Override
    public void removeMember(final String conversationId, final String userId, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.removeMember(self(), conversationId, userId);
            return new RequestResponse(true);
        });
    }

    @Override
    public void sendMessage(Set<String> memberIds, final MessageQuery query, CompletionHandler<Message> completionHandler) {
        sendFileMessage(null, null, memberIds, query, completionHandler);
    }

    /**
     * A failure carries the query's parameters ("id", "chatId") so the caller can flag its local
     * copy.
     */
    @Override
    public void sendFileMessage(final String filePath, final String thumbnailUrl, Set<String> memberIds, final MessageQuery query,
                                CompletionHandler<Message> completionHandler) {
        answer(completionHandler, () -> server.sendMessage(self(), query, filePath, thumbnailUrl),
                new HashMap<>(query.getMessageQueryParams()));
    }

    @Override
    public void markAllMessageRead(final String conversationId, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.setStatus(self(), conversationId, null, 3);
            return new RequestResponse(true);
        });
    }

    @Override
    public void deleteMessageForEveryone(final JSONArray messageIds, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.deleteForEveryone(self(), messageIds);
            return new RequestResponse(true);
        });
    }

    @Override
    public void deleteMessages(final JSONArray messageIds, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.deleteForMe(self(), messageIds);
            return new RequestResponse(true);
        });
    }

    @Override
    public void getBlocksCount(UserQuery query, CompletionHandler<TotalCountResponse> completionHandler) {
        answer(completionHandler, () -> new TotalCountResponse(server.getBlocked(self(), new HashMap<String, Object>()).size()));
    }

    @Override
    public void getFriendsCount(UserQuery query, CompletionHandler<TotalCountResponse> completionHandler) {
        answer(completionHandler, () -> new TotalCountResponse(server.getFriends(self(), new HashMap<String, Object>()).size()));
    }

    @Override
    public void getFriendsList(final UserQuery query, CompletionHandler<ListUserResponse> completionHandler) {
        answer(completionHandler, () -> new ListUserResponse(server.getFriends(self(), query.getUserQueryParams())));
    }

    @Override
    public void getBlockedUsersList(final UserQuery query, CompletionHandler<ListUserResponse> completionHandler) {
        answer(completionHandler, () -> new ListUserResponse(server.getBlocked(self(), query.getUserQueryParams())));
    }

    @Override
    public void getUser(final String userId, CompletionHandler<User> completionHandler) {
        answer(completionHandler, () -> server.getUser(self(), userId));
    }

    @Override
    public void getConversationsList(final ConversationQuery query, CompletionHandler<ListConversationResponse> completionHandler) {
        answer(completionHandler, () -> new ListConversationResponse(server.getConversations(self(), query.getConversationQueryParams())));
    }

    @Override
    public void getAllUsers(final UserQuery query, CompletionHandler<ListUserResponse> completionHandler) {
        answer(completionHandler, () -> new ListUserResponse(server.getAllUsers(self(), query.getUserQueryParams())));
    }

    @Override
    public void forwardMessages(final JSONArray messageIds, final JSONArray userIds, final JSONArray conversationIds,
                                CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.forward(self(), messageIds, userIds, conversationIds);
            return new RequestResponse(true);
        });
    }

    @Override
    public void deleteConversation(final String conversationId, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.clearConversation(self(), conversationId, true);
            return new RequestResponse(true);
        });
    }

    @Override
    public void clearConversation(final String conversationId, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.clearConversation(self(), conversationId, false);
            return new RequestResponse(true);
        });
    }

    @Override
    public void leaveConversation(final String conversationId, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.leave(self(), conversationId);
            return new RequestResponse(true);
        });
    }

    @Override
    public void blockUser(final String userId, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.setBlocked(self(), userId, true);
            return new RequestResponse(true);
        });
    }

    @Override
    public void unBlockUser(final String userId, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.setBlocked(self(), userId, false);
            return new RequestResponse(true);
        });
    }

    @Override
    public void muteConversation(final String conversationId, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.setMuted(self(), conversationId, true);
            return new RequestResponse(true);
        });
    }

    @Override
    public void unmuteConversation(final String conversationId, CompletionHandler<RequestResponse> completionHandler) {
        answer(completionHandler, () -> {
            server.setMuted(self(), conversationId, false);
            return new RequestResponse(true);
        });
    }

    @Override
    public void setUserOnline(CompletionHandler<User> completionHandler) {
        answer(completionHandler, () -> server.setOnline(self(), true));
    }

    @Override
    public void updateUserInfo(final UserQuery query, CompletionHandler<User> completionHandler) {
        answer(completionHandler, () -> server.updateSettings(self(), query.getUserQueryParams()));
    }

    private static String self() {
        String userId = Norrerex.getInstance().getCurrentUserId();
        if (userId == null) throw new ChatServer.Refused("Not signed in");
        return userId;
    }

    private static <T> void answer(CompletionHandler<T> completionHandler, Request<T> request) {
        answer(completionHandler, request, null);
    }

    /**
     * Runs the request now and answers (result, null) or (null, error) on the main looper, never
     * inside this call.
     */
    private static <T> void answer(final CompletionHandler<T> completionHandler, Request<T> request, Map<String, Object> requestData) {
        T result = null;
        NorrerexError error = null;
        try {
            result = request.run();
        } catch (ChatServer.Refused refused) {
            error = new NorrerexError(refused.getMessage(), requestData);
        }
        if (completionHandler != null) {
            final T answer = result;
            final NorrerexError answerError = error;
            new Handler(Looper.getMainLooper()).post(() -> completionHandler.onComplete(answer, answerError));
        }
    }
}
