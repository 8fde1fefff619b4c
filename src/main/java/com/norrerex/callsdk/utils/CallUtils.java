/*
 * Holds the call SDK's shared constants: call types, notification action strings, event names,
 * broadcast and call-log keys, paging limits and call direction codes. It also has four static
 * entry points. Each one takes a Bundle, gets the context from the Norrerex singleton and
 * delegates to VoiceVideoCallUtils or CallPreferencesUtils. Three of them return an empty Intent
 * and one returns the stored count.
 */
package com.norrerex.callsdk.utils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.callsdk.VoiceVideoCallUtils;

public class CallUtils {

    public static final String VOICE_CALL = "voice";
    public static final String VIDEO_CALL = "video";

    /**
     * These three action strings are the ones VoiceVideoCallActionReceiver matches: answer runs
     * the join path, while decline and hang-up share the close path.
     */
    public static final String CALL_EVENT_ANSWER = "com.socialengineaddons.messenger.action_answer_call";
    public static final String CALL_EVENT_DECLINE = "com.socialengineaddons.messenger.action_decline_call";
    public static final String CALL_EVENT_HANG_UP = "com.socialengineaddons.messenger.action_hang_up_call";
    public static final String CALL_EVENT_OPEN = "call_event_open";
    /**
     * Posted inside a CallScreenEvent on RxEventBus when an outgoing phone call starts, or when
     * the notification declines or hangs up a call.
     */
    public static final String CALL_EVENT_CLOSE = "call_event_close";
    public static final String CALL_EVENT_INVITE = "invite";
    public static final String CALL_EVENT_END = "end";
    public static final String CALL_EVENT_REJECT = "reject";
    public static final String META_AGORA_APP_ID = "com.norrerex.call.AGORA_APP_ID";

    /**
     * Broadcast Receivers
     */
    public static final String CALL_INVITE = "call_invite";
    public static final String CALL_RECEIVED = "call_received";
    public static final String CALL_ACCEPT = "call_accept";
    public static final String CALL_REJECT = "call_reject";
    public static final String CALL_END = "call_end";
    public static final String CALL_UPDATE = "call_update";
    public static final String CALL_MARKED_AS_READ = "call_marked_as_read";

    /**
     * CallLogs Names
     *
     */
    public static final String CALLER_ACCOUNT = "caller_account";
    public static final String CALL_RECEIVE = "received";
    public static final String CALL_ACCEPTED = "accept";

    public static final String CALL_LOG_MODEL = "call_log_model";
    public static final String CHANNEL_NAME = "channel_name";


    public static final int CALL_LOGS_LIMIT = 30;
    public static final int CALL_HISTORY_LIMIT = 30;


    /**
     * Call behaviour for calls
     */
    public static final String OUTGOING_CALL = "0";
    /**
     * Direction codes are kept as strings, "0" to "3", not as ints.
     */
    public static final String INCOMING_CALL = "1";
    public static final String REJECTED_CALL = "2";
    public static final String MISSED_CALL = "3";

    /**
     * Used to close activity from notification|service
     */
    public static final String STOP_FOREGROUND_ACTION = "com.socialengineaddons.messenger.stop_foreground";
    public static final String USERS_ID = "user_id";

    public static Intent initializeCallSDK(Bundle bundle) {
        VoiceVideoCallUtils voiceVideoCallUtils = VoiceVideoCallUtils.getInstance(Norrerex.getInstance().getContext());
        // Initializes the call engine through the VoiceVideoCallUtils singleton, and returns an
        // Intent that carries no data.
        voiceVideoCallUtils.initializeAgoraEngine();
        return new Intent();
    }

    public static Intent initiateCall(Bundle bundle) {
        Log.d("Check","From Call Button");
        VoiceVideoCallUtils voiceVideoCallUtils = VoiceVideoCallUtils.getInstance(Norrerex.getInstance().getContext());
        // Reads the "call_type" string and the "user_model" parcelable from the bundle and starts
        // the call activity with them. The bundle must not be null.
        voiceVideoCallUtils.startVoiceVideoCallActivity(bundle.getString("call_type"),bundle.getParcelable("user_model"));
        return new Intent();
    }

    public static Intent setMissedCallCount(Bundle bundle) {
        // Bundle.getInt gives 0 when "getMissedCallCount" is missing, so a bundle without that key
        // resets the stored count to 0.
        CallPreferencesUtils.setVoiceVideoMissedCall(Norrerex.getInstance().getContext(), bundle.getInt("getMissedCallCount"));
        return new Intent();
    }



    public static int getMissedCallCount(Bundle bundle) {
        // Reads the count saved by setMissedCallCount, or 0 if none has been saved.
        return CallPreferencesUtils.getVoiceVideoMissedCall(Norrerex.getInstance().getContext());
    }
}
