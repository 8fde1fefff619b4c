package com.norrerex.callsdk.presenter;

/**
 * Loads the current user's call logs page by page, keeps them current from live call events and
 * marks or deletes them on the server.
 */
public interface CallListPresenter {
    void getCallLogs();

    void setSubscribers();

    void loadMoreCallLogs(int offset);

    void markAllCallsAsRead();

    void deleteCall(int position, String callId);

    void removeRealTimeListener();
}
