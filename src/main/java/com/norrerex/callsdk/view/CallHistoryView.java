package com.norrerex.callsdk.view;

import android.content.Context;

import com.norrerex.apisdk.model.User;
import com.norrerex.callsdk.model.CallHistory;
import com.norrerex.callsdk.model.CallLog;

import java.util.List;

/**
 * View contract for the calls with one user. Pages, errors, live call updates and changes of that
 * user's profile, presence and block state arrive through these callbacks.
 */
public interface CallHistoryView {

    Context getContext();

    /**
     * The call log row the screen was opened for.
     */
    CallLog getCallLogsModel();

    /**
     * The rows as shown: CallHistory entries, plus at most one String marker row at the tail.
     */
    List<Object> getCallHistoryList();

    void showCallHistory(List<CallHistory> callHistoryList);

    void showLoadMoreCallHistory(List<CallHistory> callHistoryModelList);

    void showNoCallHistoryExistError();

    void noMoreResultsFound();

    void onErrorInCallResponse(String errorMessage);

    void onErrorInLoadMore(String errorMessage);

    void updateUserModel(User userModel);

    void notifyAdapter(int index, CallHistory callHistoryModel);

    void updateModelInList(CallHistory callHistoryModel);

    void updateCallHistoryList();

    void removeCallHistory(CallHistory callHistoryModel);

    /**
     * isUser true: the other user changed their block of the current user; false: the current
     * user changed their block of the other user.
     */
    void updateForUserBlockUnBlock(boolean isUser, boolean isBlocked);

    void connectionComplete();
}
