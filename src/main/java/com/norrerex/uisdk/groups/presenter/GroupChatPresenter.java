/*
 * Contract for loading, paging and live-updating a list of group conversations.
 */
package com.norrerex.uisdk.groups.presenter;

public interface GroupChatPresenter {
    void getGroupChat();

    void loadMoreChat(int offset);

    void findSingleChat(String conversationId);

    void removeCallBack();
}
