package com.norrerex.callsdk.presenter;

/**
 * Lists the calls of one call log row page by page and keeps them, and the other user's state,
 * current while the screen is open.
 */
public interface CallHistoryPresenter {
    void getCallHistory();

    void setSubscribers();

    void loadMoreCallHistory(int offset);

    void removeRealTimeListener();
}
