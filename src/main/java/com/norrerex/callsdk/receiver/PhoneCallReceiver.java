/*
 * Turns phone state broadcasts into call events. onReceive maps the state extra to a
 * TelephonyManager constant and passes it to onCallStateChanged, which compares it with the last
 * state seen and calls one of six empty hooks that subclasses override. The previous state, start
 * time, direction and number are kept in static fields, so every receiver instance shares them. An
 * outgoing-call broadcast only records the dialled number, which the later OFFHOOK and IDLE events
 * then report.
 */
package com.norrerex.callsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public abstract class PhoneCallReceiver extends BroadcastReceiver {

    // The receiver will be recreated whenever android feels like it.  We need a static variable to remember data between instantiations
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;

    private static Date callStartTime;

    private static boolean isIncoming;

    private static String savedNumber; // because the passed incoming is only valid in ringing

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        if (intent.getExtras() == null) {
            return;
        }

        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
        } else {
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE, "");
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A missing or unrecognised state string leaves 0, which equals CALL_STATE_IDLE, so it
            // is handled as the call ending.
            int state = 0;
            if ( stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE) ) {
                state = TelephonyManager.CALL_STATE_IDLE;
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING) ) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }
            onCallStateChanged(context, state, number);
        }
    }

    public void onCallStateChanged(Context context, int state, String number) {
        // Repeated broadcasts of the same state are ignored. Because lastState starts as IDLE, an
        // initial IDLE broadcast fires nothing.
        if (lastState == state) {
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK straight from IDLE means the user dialled. OFFHOOK from RINGING means an
                // incoming call was picked up, so the start time is reset to the moment of
                // answering.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                } else {
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // RINGING then IDLE gives onMissedCall. RINGING, OFFHOOK, IDLE gives
                // onIncomingCallStarted, onIncomingCallAnswered, then onIncomingCallEnded. IDLE,
                // OFFHOOK, IDLE gives onOutgoingCallStarted, then onOutgoingCallEnded.
                if (lastState == TelephonyManager.CALL_STATE_RINGING){
                    onMissedCall(context, savedNumber, callStartTime);
                }
                else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }

        // lastState is updated only after the hooks run, so the branches above still compare
        // against the previous state.
        lastState = state;
    }

    /**
     * The default hooks do nothing, so a subclass overrides only the events it needs.
     */
    protected void onIncomingCallStarted(Context context, String number, Date start){

    }

    protected void onOutgoingCallStarted(Context context, String number, Date start){

    }

    protected void onIncomingCallAnswered(Context context, String number, Date start){

    }

    protected void onIncomingCallEnded(Context context, String number, Date start, Date end){

    }

    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {

    }

    protected void onMissedCall(Context context, String number, Date start) {

    }

}
