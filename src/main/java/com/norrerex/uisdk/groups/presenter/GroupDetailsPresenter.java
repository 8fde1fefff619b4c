/*
 * Contract for showing one group's members and following changes to them.
 */
package com.norrerex.uisdk.groups.presenter;

public interface GroupDetailsPresenter {
    void fetchChatMembersDetails();

    void setConversationId(String conversationId);

    void setSubscribersOnUserId(String userId);

    void removeCallBack();
}
