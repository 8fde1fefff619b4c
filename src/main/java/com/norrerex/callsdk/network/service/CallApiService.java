/*
 * Sends the call REST requests for the current user. Each method joins the base URL read at
 * construction with a path and the current user id, fills the shared parameter map when it sends a
 * body, and hands the request to ApiService. Results reach the caller's CompletionHandler. For the
 * mark-as-read requests and the missed call count, the result instead updates the stored missed
 * call count or publishes an MQTT message. Reject, end and cancel differ only in the body they PUT
 * to the same calls/<id>/response path.
 */
package com.norrerex.callsdk.network.service;

import android.content.Context;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.RequestResponse;
import com.norrerex.apisdk.network.response.TotalCountResponse;
import com.norrerex.apisdk.network.services.ApiService;
import com.norrerex.callsdk.model.CallLog;
import com.norrerex.callsdk.network.response.ListCallLogResponse;
import com.norrerex.callsdk.utils.CallPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallApiService {

    private Context mContext;
    private String apiDefaultUrl;
    /**
     * Request body shared by every method that sends one; each method clears it before filling it,
     * so keys from an earlier request are not sent again.
     */
    private Map<String, Object> mPostParam;


    //Service
    private ApiService apiService;

    public CallApiService(Context mContext) {
	this.mContext = mContext;
	// The base URL is read once here. Later changes to the Norrerex URL are not picked up by
	// this instance.
	apiDefaultUrl = Norrerex.getInstance().getApiDefaultUrl();
	mPostParam = new HashMap<>();

	apiService = new ApiService(mContext);
    }

    /*
        Get Call Logs
     */
    public void getCallLogs(int skip, final CompletionHandler<ListCallLogResponse> completionHandler) {
	// Fetches one page of 30; with skip 30 the query ends "limit=30&skip=30" and returns the
	// second page. No response class is given, so the handler receives the raw JSONObject.
	apiService.getResponse(apiDefaultUrl + "recentCalls" + "?userId=" + Norrerex.getInstance().getCurrentUserId() +
		"&includes=calls&limit=30&skip=" + skip, null, null, null,

		new CompletionHandler<JSONObject>() {
		    @Override
		    public void onComplete(JSONObject object, NorrerexError norrerexError) {
			// A successful reply is parsed; an empty body gives no logs. An error is passed on
			// with a null result.
			if (norrerexError == null) {
			    List<CallLog> callLogs = new ArrayList<>();

			    // A null body, or a missing or non-array "response", leaves jsonArray null, so the
			    // loop is skipped and the caller gets an empty list.
			    JSONArray jsonArray = object != null ? object.optJSONArray("response") : null;
			    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				callLogs.add(new CallLog(jsonObject));
			    }

			    completionHandler.onComplete(new ListCallLogResponse(callLogs), null);
			} else {
			    completionHandler.onComplete(null, norrerexError);
			}
		    }
		}
	);
    }


    /*
        API for posting call to a user.
     */
    public void makeOutgoingCall(String callId, String receiverId, String type) {
	mPostParam.clear();
	mPostParam.put("callerId", Norrerex.getInstance().getCurrentUserId());
	mPostParam.put("userId", receiverId);
	mPostParam.put("id", callId);
	mPostParam.put("type", type);

	// No handler is passed, so the caller learns nothing of the outcome.
	apiService.sendPostRequest(apiDefaultUrl + "calls", mPostParam, null, null);
    }


    /*
    Call Reject
  */
    public void rejectIncomingCall(String callId) {
	mPostParam.clear();
	// Reject sends the current user's id, while the end and cancel methods send the receiverId
	// they are given.
	mPostParam.put("userId", Norrerex.getInstance().getCurrentUserId());
	mPostParam.put("type", "2");
	apiService.sendPutRequest(apiDefaultUrl + "calls/" + callId + "/response", mPostParam, null, null);
    }

    /*
        Call End
     */
    public void endCallWithDuration(String callId, String receiverId, long duration) {
	mPostParam.clear();
	mPostParam.put("duration", duration);
	mPostParam.put("userId", receiverId);
	mPostParam.put("type", "1");

	apiService.sendPutRequest(apiDefaultUrl + "calls/" + callId + "/response", mPostParam, null, null);
    }

    /*
        Call Cancel. Call where users don't get answer, or incoming call time out
     */
    public void endCallWithoutGettingAnswer(String callId, String receiverId) {
	mPostParam.clear();
	mPostParam.put("userId", receiverId);
	mPostParam.put("type", "3");

	apiService.sendPutRequest(apiDefaultUrl + "calls/" + callId + "/response", mPostParam, null, null);
    }


    /*
        Mark as read on single call.
     */
    public void markCallAsRead(final String callId) {
	mPostParam.clear();
	mPostParam.put("userId", Norrerex.getInstance().getCurrentUserId());

	apiService.sendPutRequest(apiDefaultUrl + "recentCalls/" + callId + "/markAsRead", mPostParam, RequestResponse.class, new CompletionHandler<RequestResponse>() {
	    @Override
	    public void onComplete(RequestResponse requestResponse, NorrerexError norrerexError) {

		// On success the call id is published on the current user's call/markAsRead topic; a
		// JSONException from building that message is only printed.
		if (requestResponse.isSuccessful()) {
		    JSONObject publishDataObject = new JSONObject();
		    try {
			publishDataObject.put("callId", callId);
			Norrerex.publishMqttData("users/"+ Norrerex.getInstance().getCurrentUserId() +"/call/markAsRead", publishDataObject);
		    } catch (JSONException e) {
			e.printStackTrace();
		    }
		}
	    }
	});
    }


    /*
        Mark as read on all unseen calls.
     */
    public void markAllCallAsRead() {
	mPostParam.clear();
	mPostParam.put("userId", Norrerex.getInstance().getCurrentUserId());

	apiService.sendPutRequest(apiDefaultUrl + "recentCalls/multiple/markAsRead", mPostParam, RequestResponse.class, new CompletionHandler<RequestResponse>() {
	    @Override
	    public void onComplete(RequestResponse requestResponse, NorrerexError norrerexError) {
		if (requestResponse.isSuccessful()) {
		    // The stored missed call count is reset to 0 only after the server reports success.
		    CallPreferencesUtils.setVoiceVideoMissedCall(mContext, 0);
		}
	    }
	});
    }


    public void deleteRecentCall(String callId, CompletionHandler<RequestResponse> completionHandler) {
	mPostParam.clear();

	// The body map is cleared and sent empty; the user id travels in the query string, and the
	// result goes straight to the caller's handler.
	apiService.sendDeleteRequest(apiDefaultUrl + "recentCalls/" + callId + "?userId=" +
		Norrerex.getInstance().getCurrentUserId(), mPostParam, RequestResponse.class, completionHandler);

    }


    /*
        Unseen missed call count.
     */
    public void getMissedCallCount(CompletionHandler<TotalCountResponse> completionHandler) {

	apiService.getResponse(apiDefaultUrl+"users/unread_missed_calls/count", null, null, TotalCountResponse.class, new CompletionHandler<TotalCountResponse>() {
	    @Override
	    public void onComplete(TotalCountResponse totalCountResponse, NorrerexError norrerexError) {
		// The caller is notified first. The stored missed call count is then updated only when a
		// response arrived, so on error it keeps its old value.
		completionHandler.onComplete(totalCountResponse,norrerexError);

		if (totalCountResponse != null) {
		    CallPreferencesUtils.setVoiceVideoMissedCall(mContext, totalCountResponse.getCount());
		}
	    }
	});
    }

}
