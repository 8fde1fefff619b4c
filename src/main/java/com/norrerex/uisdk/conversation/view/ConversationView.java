/*
 * Declares what the presenter can call on the conversation screen. The callbacks show messages,
 * errors, typing and block state, progress dialogs and adapter refreshes. The getters return the
 * context, chat members, other user, conversation and message lists. The presenter reads and
 * changes screen state only through these methods.
 */
package com.norrerex.uisdk.conversation.view;

import android.content.Context;

import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.response.UserBlockStatusResponse;

import java.util.List;
import java.util.Map;

public interface ConversationView {

    void showMessages(List<Message> messages);

    void checkOneToOneChatError();

    void onConnectionComplete();

    void checkUserBlockStatus(UserBlockStatusResponse userBlockStatusResponse);

    void updateForUserBlockUnBlock(boolean isByReceiver, boolean isBlocked);

    void resetConversationList();

    void onMessageDelete(boolean shouldCloseConversation);

    void notifyAdapterUponDeleteEveryOne();

    void enableUnreadViewShowing();

    Context getContext();

    Map<String, String> getChatMembers();

    User getOtherUser();

    /**
     * Two message lists are exposed: this one and a separate real-time list from the next getter.
     */
    List<Message> getMessageList();

    List<Message> getRealTimeMessageList();

    Conversation getConversation();

    void setConversation(Conversation conversation);

    void setUser(User user);

    List<String> getQueuedDeletedMsgList();

    /**
     * Takes an API name string, not a message id, even though the matching getter returns the
     * queued list of deleted message strings.
     */
    void updateQueuedDeletedMsgList(String apiName);

    void showLoadMoreMessages(List<Message> messages);

    void setIsMoreMessagesExist(boolean isExists);

    void onErrorInOneToOneChatMembers();

    void updateOneToOneChatMembersList(Conversation conversation);

    void updateMemberList();

    void removeUnreadMessageView(boolean createGroup);

    String getChatTitle();

    void checkChatExist(Message message);

    void addMessageToList(Message messageFromResponse);

    boolean isResponseDataShowing();

    void updateTypingIndicator();

    void updateToolBarSubTitle();

    void updateInstantMessage();

    void setLastMessagePosition(int lastMessagePosition);

    void onErrorInLoadMore(String errorMessage);

    void onErrorInMessageResponse(String errorMessage);

    Message getQuotedMessage();

    void notifyAdapter();

    /**
     * Overload of notifyAdapter that names one position and its message, beside the no-argument
     * form.
     */
    void notifyAdapter(int position, Message message);

    void showNoMessageExistError();

    void hideProgressDialog();

    void showProgressDialog();

    void deleteConversation();

    /**
     * Lets the caller check whether the screen is closing before it pushes further updates to it.
     */
    boolean isActivityFinishing();

    void noMoreResultsFound();
}
