package com.norrerex.callsdk.presenter;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.mqtt.NorrerexConnectionHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexUserEventHandler;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.RequestResponse;
import com.norrerex.callsdk.model.CallLog;
import com.norrerex.callsdk.network.response.ListCallLogResponse;
import com.norrerex.callsdk.network.service.CallApiService;
import com.norrerex.callsdk.view.CallListView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feeds the call log list from the call API and keeps it current from the current user's call
 * topics and from the presence and block events of the users in it. It registers itself for those
 * events when constructed.
 */
public class CallListPresenterImpl implements CallListPresenter, NorrerexConnectionHandler, NorrerexUserEventHandler {

    private CallListView callListView;
    private CallApiService callApiService;
    private String selfUid = Norrerex.getInstance().getCurrentUserId();
    /**
     * Topic to event name (the names CallUtils lists), filled by setSubscribers; messages on other
     * topics are ignored.
     */
    private Map<String, String> subscribedTopics = new ConcurrentHashMap<>();

    public CallListPresenterImpl(CallListView callListView) {
        this.callListView = callListView;
        this.callApiService = new CallApiService(callListView.getContext());
        Norrerex.addConnectionHandler(this);
        Norrerex.addUserEventHandler(this);
    }

    @Override
    public void removeRealTimeListener() {
        // Takes off the handlers added in the constructor, so events stop reaching the view.
        Norrerex.removeConnectionHandler(this);
        Norrerex.removeUserEventHandler(this);
    }

    @Override
    public void getCallLogs() {
        callApiService.getCallLogs(0, new CompletionHandler<ListCallLogResponse>() {
            @Override
            public void onComplete(ListCallLogResponse listCallLogResponse, NorrerexError norrerexError) {
                // An empty first page shows the empty state; an error only when nothing came back.
                if (listCallLogResponse != null) {
                    if (listCallLogResponse.getCallLogs().size() > 0) {
                        subscribeOnUsers(listCallLogResponse.getCallLogs());
                        callListView.showCallLogs(listCallLogResponse.getCallLogs());
                    } else {
                        callListView.showNoCallLogExistError();
                    }
                } else if (norrerexError != null) {
                    callListView.onErrorInCallResponse(norrerexError.getMessage());
                }
            }
        });
    }

    @Override
    public void loadMoreCallLogs(int offset) {
        callApiService.getCallLogs(offset, new CompletionHandler<ListCallLogResponse>() {
            @Override
            public void onComplete(ListCallLogResponse listCallLogResponse, NorrerexError norrerexError) {
                // An empty page ends paging; it does not show the empty state.
                if (listCallLogResponse != null) {
                    if (listCallLogResponse.getCallLogs().size() > 0) {
                        subscribeOnUsers(listCallLogResponse.getCallLogs());
                        callListView.showLoadMoreCallLogs(listCallLogResponse.getCallLogs());
                    } else {
                        callListView.noMoreResultsFound();
                    }
                } else if (norrerexError != null) {
                    callListView.onErrorInLoadMore(norrerexError.getMessage());
                }
            }
        });
    }

    @Override
    public void setSubscribers() {
        // New calls to the current user, state changes of the user's calls and rows read on
        // another screen all come on the user's own call topics.
        subscribedTopics.put("users/" + selfUid + "/call/invite", "call_invite");
        subscribedTopics.put("users/" + selfUid + "/call/update", "call_update");
        subscribedTopics.put("users/" + selfUid + "/call/markAsRead", "call_marked_as_read");
        for (String topic : subscribedTopics.keySet()) {
            Norrerex.getInstance().addSubscriber(topic);
        }
    }

    @Override
    public void markAllCallsAsRead() {
        // The server resets the stored missed count; the rows drop theirs at once.
        callApiService.markAllCallAsRead();
        for (Object callLog : callListView.getCallList()) {
            if (callLog instanceof CallLog) {
                ((CallLog) callLog).setMissedCallCount(0);
            }
        }
        callListView.updateCallLogList();
    }

    /**
     * The row is taken at position now, while it is the one the user confirmed; it is removed by
     * its id once the server has deleted it, wherever it has moved to meanwhile.
     */
    @Override
    public void deleteCall(int position, String callId) {
        final CallLog callLog = (CallLog) callListView.getCallList().get(position);
        callApiService.deleteRecentCall(callId, new CompletionHandler<RequestResponse>() {
            @Override
            public void onComplete(RequestResponse requestResponse, NorrerexError norrerexError) {
                if (requestResponse != null && requestResponse.isSuccessful()) {
                    callListView.removeCallLog(callLog);
                }
            }
        });
    }

    @Override
    public void onConnected() {
        // Topic subscriptions are added again after every reconnect, as VideoService does.
        for (String topic : subscribedTopics.keySet()) {
            Norrerex.getInstance().addSubscriber(topic);
        }
        callListView.connectionComplete();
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
            switch (event) {
                case "call_invite":
                    // The caller's device has already stored the call, so the caller's row is
                    // read again from the server.
                    findSingleCallLog(callObject.optString("userId"));
                    break;

                case "call_update": {
                    // userId is the other party; a row holds every call with one user.
                    int index = callListView.getCallList().indexOf(new CallLog(null, callObject.optString("userId")));
                    if (index < 0) {
                        findSingleCallLog(callObject.optString("userId"));
                        break;
                    }
                    CallLog callLog = (CallLog) callListView.getCallList().get(index);
                    callLog.updateLastCallData(callObject);
                    callListView.updateModelInList(callLog);
                    break;
                }

                case "call_marked_as_read": {
                    int index = callListView.getCallList().indexOf(new CallLog(callObject.optString("callId"), null));
                    if (index < 0) break;
                    CallLog callLog = (CallLog) callListView.getCallList().get(index);
                    callLog.setMissedCallCount(0);
                    callListView.notifyAdapter(index, callLog);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOnline(User user) {
        updateUserInList(user);
    }

    @Override
    public void onOffline(User user) {
        updateUserInList(user);
    }

    @Override
    public void onUserBlocked(boolean isByReceiver, String userId) {
        checkForUserBlockUnBlock(true, isByReceiver, userId);
    }

    @Override
    public void onUserUnblocked(boolean isByReceiver, String userId) {
        checkForUserBlockUnBlock(false, isByReceiver, userId);
    }

    /**
     * Fetches the first page, where the row with the latest call is, and shows that user's row:
     * moved to the top when it is listed already, added otherwise.
     */
    private void findSingleCallLog(final String userId) {
        callApiService.getCallLogs(0, new CompletionHandler<ListCallLogResponse>() {
            @Override
            public void onComplete(ListCallLogResponse listCallLogResponse, NorrerexError norrerexError) {
                if (listCallLogResponse == null) return;

                int index = listCallLogResponse.getCallLogs().indexOf(new CallLog(null, userId));
                if (index < 0) return;

                CallLog callLog = listCallLogResponse.getCallLogs().get(index);
                Norrerex.getInstance().addSubscriberOnUser(userId);
                if (callListView.getCallList().contains(callLog)) {
                    callListView.updateModelInList(callLog);
                } else {
                    callListView.onSingleCallLogLoaded(callLog);
                }
            }
        });
    }

    /**
     * The rows show whether their user is online, so presence events of those users are wanted.
     */
    private void subscribeOnUsers(List<CallLog> callLogs) {
        for (CallLog callLog : callLogs) {
            Norrerex.getInstance().addSubscriberOnUser(callLog.getUser().getId());
        }
    }

    private void updateUserInList(User user) {
        // The lookup form of CallLog matches the row of that user.
        int index = callListView.getCallList().indexOf(new CallLog(null, user.getId()));
        if (index < 0) return;

        CallLog callLog = (CallLog) callListView.getCallList().get(index);
        callLog.setUser(user);
        callListView.notifyAdapter(index, callLog);
    }

    private void checkForUserBlockUnBlock(boolean isBlocked, boolean isByReceiver, String userId) {
        int index = callListView.getCallList().indexOf(new CallLog(null, userId));
        if (index < 0) return;

        // Either block hides the row's online status (User.canShowOnlineStatus).
        CallLog callLog = (CallLog) callListView.getCallList().get(index);
        callLog.checkForUserBlockUnBlock(isBlocked, isByReceiver);
        callListView.notifyAdapter(index, callLog);
    }
}
