/*
 * Reacts to phone call states reported by PhoneCallReceiver. When a call is answered or an
 * outgoing call starts, it cancels the SDK's call notification. An outgoing call also posts a
 * close event on RxEventBus so an open call screen is told to shut. The other callbacks only log.
 */
package com.norrerex.callsdk.receiver;

import android.content.Context;

import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.callsdk.VoiceVideoCallUtils;
import com.norrerex.callsdk.pip.CallScreenEvent;
import com.norrerex.callsdk.pip.RxEventBus;
import com.norrerex.callsdk.utils.CallUtils;

import java.util.Date;

public class CallReceiver extends PhoneCallReceiver {

    @Override
    protected void onIncomingCallStarted(Context context, String number, Date start) {
        Logcat.d(CallReceiver.class, "onIncomingCallStarted");
    }

    @Override
    protected void onIncomingCallAnswered(Context context, String number, Date start) {
        // Answering a regular phone call dismisses the SDK call notification, but unlike the
        // outgoing case no close event is posted.
        VoiceVideoCallUtils.getInstance(context).cancelCallNotification(true);
        Logcat.d(CallReceiver.class, "onIncomingCallAnswered");
    }

    @Override
    protected void onOutgoingCallStarted(Context context, String number, Date start) {
        VoiceVideoCallUtils.getInstance(context).cancelCallNotification(true);
        // CALL_EVENT_CLOSE is the same event VoiceVideoCallActionReceiver posts for decline and
        // hang-up, so placing a phone call closes the call screen the same way.
        RxEventBus.getInstance().passEvent(new CallScreenEvent(CallUtils.CALL_EVENT_CLOSE));
        Logcat.d(CallReceiver.class, "onOutgoingCallStarted");
    }

    @Override
    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
        Logcat.d(CallReceiver.class, "onIncomingCallEnded");
    }

    @Override
    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
        Logcat.d(CallReceiver.class, "onOutgoingCallEnded");
    }

    @Override
    protected void onMissedCall(Context context, String number, Date start) {
        Logcat.d(CallReceiver.class, "onMissedCall");
    }
}
