/*
 * Builds one display-ready call history entry from a server or real-time JSON call record. Each
 * JSON constructor reads the id, type, timestamp, duration and state, then runs the setters in a
 * fixed order: the duration is formatted first, then the timestamp becomes a time string and a
 * today, yesterday or relative date label, then the state picks a status text and icon, and last a
 * random avatar colour is drawn. The status step may overwrite the formatted duration, so it must
 * run after setCallDuration. Equality and hashing depend on callId alone.
 */
package com.norrerex.callsdk.model;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.Utils;
import com.norrerex.callsdk.R;
import com.norrerex.callsdk.utils.CallUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallHistory {

    private String callId;
    private String callDateTime;
    private String callTime;
    private String callDate;
    private String callState;
    private String callDuration;
    private String callStatusText;
    private int callStatusIcon;
    private boolean isVoiceCall;
    private int profileColor;

    public CallHistory(String callId) {
        this.callId = callId;
    }

    /**
     * Reads a flat call record: the id comes from "callId" rather than "id", and duration and
     * state are top-level fields instead of being looked up per recipient.
     */
    public CallHistory(boolean isRealTimeData, JSONObject callObject) {
        this.callId = callObject.optString("callId");
        this.isVoiceCall = callObject.optString("type").equals("voice");
        this.callDateTime = callObject.optString("createdAt");
        long callDuration = callObject.optLong("duration");
        this.callState = callObject.optString("state");
        setCallDuration(callDuration);
        setCallDate();
        setCallStatusIcon();
        setProfileColor();
    }

    /**
     * A null or empty object leaves every field at its default, so getProfileColor falls back to
     * the accent colour resource.
     */
    public CallHistory(JSONObject callObject) {
        if (callObject != null && callObject.length() > 0) {
            Norrerex norrerex = Norrerex.getInstance();
            this.callId = callObject.optString("id");
            this.isVoiceCall = callObject.optString("type").equals("voice");
            this.callDateTime = callObject.optString("createdAt");
            long callDuration = 0;
            JSONArray recipientsArray = callObject.optJSONArray("recipients");
            // Duration and state come from the recipient whose userId matches the current user; if
            // recipients exist but none match, duration stays 0 and callState stays null, so no
            // status text or icon is set.
            if (recipientsArray != null && recipientsArray.length() > 0) {
                for (int index = 0; index < recipientsArray.length(); index++) {
                    JSONObject recipientObject = recipientsArray.optJSONObject(index);
                    if (recipientObject.optString("userId").equals(norrerex.getCurrentUserId())) {
                        callDuration = recipientObject.optLong("duration");
                        this.callState = recipientObject.optString("state");
                        break;
                    }
                }
            } else if (callObject.optBoolean("isRealTimeData")) {
                // With no recipients, only a record flagged isRealTimeData, as
                // CallLog.updateLastCallData marks its entries, supplies top-level duration and
                // state.
                callDuration = callObject.optLong("duration");
                this.callState = callObject.optString("state");
            }
            setCallDuration(callDuration);
            setCallDate();
            setCallStatusIcon();
            setProfileColor();
        }
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCallDuration(long callDuration) {
        this.callDuration = Utils.getCallDuration(callDuration);
    }

    public String getCallDuration() {
        return callDuration;
    }

    public String getCallDate() {
        return callDate;
    }

    public String getCallTime() {
        return callTime;
    }

    public void setCallDate(String callDateTime) {
        this.callDateTime = callDateTime;
        setCallDate();
    }

    /**
     * Parses callDateTime as an ISO-8601 timestamp with milliseconds; the Z pattern of
     * SimpleDateFormat expects an offset such as +0000, so a trailing literal Z is rewritten
     * first. If parsing fails the exception is printed and callTime and callDate keep their
     * previous values.
     */
    public void setCallDate() {
        try {
            Context context = Norrerex.getInstance().getContext();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
            long timestampInMilliSeconds = format.parse(callDateTime.replaceAll("Z$", "+0000")).getTime();
            this.callTime = Utils.getTimestamp(timestampInMilliSeconds, context);
            if (DateUtils.isToday(timestampInMilliSeconds)) {
                this.callDate = context.getResources().getString(R.string.pm_today);
            } else if (DateUtils.isToday(timestampInMilliSeconds + DateUtils.DAY_IN_MILLIS)) {
                this.callDate = context.getResources().getString(R.string.pm_yesterday);
            } else {
                this.callDate = Utils.getRelativeTimeString(timestampInMilliSeconds);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getCallState() {
        return callState;
    }

    public void setCallState(String callState) {
        this.callState = callState;
    }

    public String getCallStatusText() {
        return callStatusText;
    }

    /**
     * Only the four known states set text and icon; any other or null state leaves both untouched.
     * For rejected and missed calls the status text also replaces callDuration, so the list shows
     * that label instead of a length.
     */
    public void setCallStatusIcon() {
        if (callState != null) {
            Context context = Norrerex.getInstance().getContext();
            switch (callState) {
                case CallUtils.OUTGOING_CALL:
                    this.callStatusText = context.getResources().getString(R.string.pm_outgoing);
                    this.callStatusIcon = R.drawable.pm_ic_outgoing_call;
                    break;
                case CallUtils.INCOMING_CALL:
                    this.callStatusText = context.getResources().getString(R.string.pm_incoming);
                    this.callStatusIcon = R.drawable.pm_ic_incoming_call;
                    break;
                case CallUtils.REJECTED_CALL:
                    this.callDuration = callStatusText = context.getResources().getString(R.string.pm_rejected);
                    this.callStatusIcon = R.drawable.pm_ic_missed_call;
                    break;
                case CallUtils.MISSED_CALL:
                    this.callDuration = callStatusText = context.getResources().getString(R.string.pm_missed);
                    this.callStatusIcon = R.drawable.pm_ic_missed_call;
                    break;
            }
        }
    }

    public int getCallStatusIcon() {
        return callStatusIcon;
    }

    public boolean isVoiceCall() {
        return isVoiceCall;
    }

    public void setVoiceCall(boolean voiceCall) {
        isVoiceCall = voiceCall;
    }

    public void setProfileColor() {
        Random rnd = new Random();
        // Alpha is fixed at 255, so the packed int is never 0 and the fallback in getProfileColor
        // applies only when this method never ran.
        this.profileColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    public int getProfileColor() {
        // The fallback is a colour resource id, not a resolved colour value.
        return profileColor == 0 ? R.color.colorAccent : profileColor;
    }

    /**
     * Post process after model gets initialized
     */
    public void postProcess() {

    }

    /*Equals() should be overridden if hashcode() is overridden and hashcode() should be overriden if equals() is overridden */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        // Two histories match only when both carry a non-empty callId and the ids are equal;
        // entries without an id match nothing.
        if (obj != null && obj.getClass() == getClass()) {
            CallHistory callHistory = (CallHistory) obj;
            if (callId != null && !callId.isEmpty() && callHistory.getCallId() != null && !callHistory.getCallId().isEmpty()) {
                isEqual = callId.equals(callHistory.getCallId());
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Equal entries share a callId and so a hash; a null id maps to the constant 3.
        if (callId == null) {
            return 3;
        }
        return 21 + this.callId.hashCode();
    }
}
