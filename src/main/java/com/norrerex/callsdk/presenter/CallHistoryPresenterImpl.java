package com.norrerex.callsdk.presenter;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.mqtt.NorrerexConnectionHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexUserEventHandler;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.callsdk.model.CallHistory;
import com.norrerex.callsdk.model.CallLog;
import com.norrerex.callsdk.network.response.ListCallLogResponse;
import com.norrerex.callsdk.network.service.CallApiService;
import com.norrerex.callsdk.utils.CallUtils;
import com.norrerex.callsdk.view.CallHistoryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the calls of the screen's call log row (its "calls" array, newest first) and keeps them,
 * and the other user's profile, presence and block state, current until removeRealTimeListener.
 * The view's call log is read only from getCallHistory/setSubscribers on, since the screen sets it
 * after constructing this presenter.
 */
public class CallHistoryPresenterImpl implements CallHistoryPresenter, NorrerexConnectionHandler, NorrerexUserEventHandler {

    private CallHistoryView callHistoryView;
    private CallApiService callApiService;
    private String selfUid = Norrerex.getInstance().getCurrentUserId();
    /**
     * Topic to event name (the names CallUtils lists), filled by setSubscribers.
     */
    private Map<String, String> subscribedTopics = new ConcurrentHashMap<>();

    public CallHistoryPresenterImpl(CallHistoryView callHistoryView) {
        this.callHistoryView = callHistoryView;
        this.callApiService = new CallApiService(callHistoryView.getContext());
        Norrerex.addConnectionHandler(this);
        Norrerex.addUserEventHandler(this);
    }

    @Override
    public void getCallHistory() {
        // Opening a row with unseen missed calls reads them; once the server has stored that,
        // CallApiService publishes the row as read on the user's markAsRead topic.
        CallLog callLog = callHistoryView.getCallLogsModel();
        if (callLog.getMissedCallCount() > 0) {
            callApiService.markCallAsRead(callLog.getCallId());
            callLog.setMissedCallCount(0);
        }

        try {
            List<CallHistory> callHistoryList = getCallHistoryPage(0);
            if (callHistoryList.size() > 0) {
                callHistoryView.showCallHistory(callHistoryList);
            } else {
                callHistoryView.showNoCallHistoryExistError();
            }
        } catch (JSONException e) {
            callHistoryView.onErrorInCallResponse(e.getMessage());
        }
    }

    @Override
    public void loadMoreCallHistory(int offset) {
        try {
            List<CallHistory> callHistoryList = getCallHistoryPage(offset);
            if (callHistoryList.size() > 0) {
                callHistoryView.showLoadMoreCallHistory(callHistoryList);
            } else {
                callHistoryView.noMoreResultsFound();
            }
        } catch (JSONException e) {
            callHistoryView.onErrorInLoadMore(e.getMessage());
        }
    }

    @Override
    public void setSubscribers() {
        // The other user's presence and profile for the toolbar, and the current user's call
        // topics for new and changed calls with that user.
        Norrerex.getInstance().addSubscriberOnUser(getUserId());
        subscribedTopics.put("users/" + selfUid + "/call/invite", "call_invite");
        subscribedTopics.put("users/" + selfUid + "/call/update", "call_update");
        for (String topic : subscribedTopics.keySet()) {
            Norrerex.getInstance().addSubscriber(topic);
        }
    }

    @Override
    public void removeRealTimeListener() {
        Norrerex.removeConnectionHandler(this);
        Norrerex.removeUserEventHandler(this);
    }

    @Override
    public void onConnected() {
        // Topic subscriptions are added again after every reconnect, as VideoService does.
        for (String topic : subscribedTopics.keySet()) {
            Norrerex.getInstance().addSubscriber(topic);
        }
        callHistoryView.connectionComplete();
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onRealTimeDataUpdate(String topic, String message) {
        String event = subscribedTopics.get(topic);
        if (event == null) return;

        try {
            JSONObject callObject = new JSONObject(message);
            // Only calls with this screen's user; userId is the other party.
            if (!callObject.optString("userId").equals(getUserId())) return;

            switch (event) {
                case "call_invite":
                    findNewCall();
                    break;

                case "call_update": {
                    // A call already listed is updated in place; a new one goes on top.
                    CallHistory callHistory = new CallHistory(true, callObject);
                    int index = callHistoryView.getCallHistoryList().indexOf(callHistory);
                    if (index >= 0) {
                        callHistoryView.notifyAdapter(index, callHistory);
                    } else {
                        callHistoryView.updateModelInList(callHistory);
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOnline(User user) {
        updateUser(user);
    }

    @Override
    public void onOffline(User user) {
        updateUser(user);
    }

    @Override
    public void onUserUpdated(User user) {
        updateUser(user);
    }

    @Override
    public void onUserBlocked(boolean isByReceiver, String userId) {
        checkForUserBlockUnBlock(true, isByReceiver, userId);
    }

    @Override
    public void onUserUnblocked(boolean isByReceiver, String userId) {
        checkForUserBlockUnBlock(false, isByReceiver, userId);
    }

    private String getUserId() {
        return callHistoryView.getCallLogsModel().getUser().getId();
    }

    /**
     * Up to 30 calls of the row from offset on; offset counts the calls shown.
     */
    private List<CallHistory> getCallHistoryPage(int offset) throws JSONException {
        String callsHistory = callHistoryView.getCallLogsModel().getCallsHistoryArray();
        JSONArray callsArray = callsHistory != null && !callsHistory.isEmpty() ? new JSONArray(callsHistory) : new JSONArray();
        List<CallHistory> callHistoryList = new ArrayList<>();
        for (int index = offset; index < callsArray.length() && index < offset + CallUtils.CALL_HISTORY_LIMIT; index++) {
            callHistoryList.add(new CallHistory(callsArray.getJSONObject(index)));
        }
        return callHistoryList;
    }

    /**
     * The other user's device has stored a new call before inviting; the first page of call logs
     * holds that user's row with the call first in its "calls".
     */
    private void findNewCall() {
        callApiService.getCallLogs(0, new CompletionHandler<ListCallLogResponse>() {
            @Override
            public void onComplete(ListCallLogResponse listCallLogResponse, NorrerexError norrerexError) {
                if (listCallLogResponse == null) return;

                int index = listCallLogResponse.getCallLogs().indexOf(new CallLog(null, getUserId()));
                if (index < 0) return;

                try {
                    JSONArray callsArray = new JSONArray(listCallLogResponse.getCallLogs().get(index).getCallsHistoryArray());
                    callHistoryView.updateModelInList(new CallHistory(callsArray.getJSONObject(0)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateUser(User user) {
        if (user.getId().equals(getUserId())) {
            callHistoryView.updateUserModel(user);
        }
    }

    private void checkForUserBlockUnBlock(boolean isBlocked, boolean isByReceiver, String userId) {
        if (!userId.equals(getUserId())) return;

        // The row's flags are what updateUserModel copies onto a later user.
        callHistoryView.getCallLogsModel().checkForUserBlockUnBlock(isBlocked, isByReceiver);
        callHistoryView.updateForUserBlockUnBlock(isByReceiver, isBlocked);
    }
}
