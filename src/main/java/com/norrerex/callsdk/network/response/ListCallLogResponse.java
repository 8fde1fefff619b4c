/*
 * Holds a list of call logs as a GenericResponse; Gson maps the JSON field "response" onto the
 * list, and CallApiService builds one directly from parsed logs.
 */
package com.norrerex.callsdk.network.response;

import com.norrerex.apisdk.network.response.GenericResponse;
import com.norrerex.callsdk.model.CallLog;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListCallLogResponse implements GenericResponse{

    @SerializedName("response")
    private List<CallLog> callLogs;

    public ListCallLogResponse(List<CallLog> callLogs) {
	this.callLogs = callLogs;
    }

    public List<CallLog> getCallLogs() {
	return callLogs;
    }

    public void setCallLogs(List<CallLog> callLogs) {
	this.callLogs = callLogs;
    }
}
