/*
 * Handles the action broadcasts sent from the call notification. Answering marks the stored call
 * as ongoing and picked up, joins it and switches to the ongoing-call notification. Decline and
 * hang-up cancel the notification and post a close event on RxEventBus for the call screen. A null
 * intent, an intent without an action, or any other action is ignored.
 */
package com.norrerex.callsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.callsdk.VoiceVideoCallUtils;
import com.norrerex.callsdk.model.VoiceVideoCallModel;
import com.norrerex.callsdk.pip.CallScreenEvent;
import com.norrerex.callsdk.pip.RxEventBus;
import com.norrerex.callsdk.utils.CallPreferencesUtils;
import com.norrerex.callsdk.utils.CallUtils;

public class VoiceVideoCallActionReceiver extends BroadcastReceiver {

    public VoiceVideoCallActionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logcat.d(VoiceVideoCallActionReceiver.class, "onReceive, intent: " + String.valueOf(intent));

        if (intent != null && intent.getAction() != null) {
            VoiceVideoCallUtils voiceVideoCallUtils = VoiceVideoCallUtils.getInstance(context);

            switch (intent.getAction()) {
                case CallUtils.CALL_EVENT_ANSWER:
                    // Mark the stored call as ongoing and picked up when call is accepted
                    VoiceVideoCallModel model = CallPreferencesUtils.getVoiceVideoCallModel(context);
                    model.setOngoingCall(true);
                    model.setCallPickedUp(true);
                    // The updated flags are saved before joining, so the persisted model already
                    // reads as ongoing and picked up when joinOngoingCall runs.
                    CallPreferencesUtils.setVoiceVideoCallModel(context, model);
                    voiceVideoCallUtils.joinOngoingCall(CallUtils.CALL_EVENT_ANSWER);
                    voiceVideoCallUtils.showNotificationForOngoingCall();
                    break;

                case CallUtils.CALL_EVENT_DECLINE:
                case CallUtils.CALL_EVENT_HANG_UP:
                    // Decline and hang-up fall through to the same steps.
                    voiceVideoCallUtils.cancelCallNotification(true);
                    // Close call activity if hangUp button is clicked from notification
                    RxEventBus.getInstance().passEvent(new CallScreenEvent(CallUtils.CALL_EVENT_CLOSE));
                    break;
            }
        }
    }
}
