package com.norrerex.callsdk.view;

import android.content.Context;

import com.norrerex.callsdk.model.CallLog;

import java.util.List;

/**
 * View contract for the call log list. Pages, errors and live updates of single rows all arrive
 * through these callbacks.
 */
public interface CallListView {

    Context getContext();

    /**
     * The rows as shown: CallLog entries, plus at most one String marker row at the tail.
     */
    List<Object> getCallList();

    void refreshCallList();

    void showCallLogs(List<CallLog> callLogModelList);

    void showLoadMoreCallLogs(List<CallLog> callLogModelList);

    void onSingleCallLogLoaded(CallLog callLogModel);

    void showNoCallLogExistError();

    void noMoreResultsFound();

    void onErrorInCallResponse(String error);

    void onErrorInLoadMore(String error);

    void notifyAdapter(int position, CallLog callLogModel);

    void updateModelInList(CallLog callLogModel);

    void updateCallLogList();

    void removeCallLog(CallLog callLogModel);

    void connectionComplete();
}
