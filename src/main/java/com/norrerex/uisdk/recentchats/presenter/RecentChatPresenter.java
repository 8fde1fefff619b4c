package com.norrerex.uisdk.recentchats.presenter;

/**
 * Loads the user's recent conversations, one-to-one chats and groups, for the recent chat screen
 * and pages through them.
 */
public interface RecentChatPresenter {
    void getRecentChat();

    void loadMoreChat(int offset);

    void removeCallBack();
}
