package com.norrerex.callsdk;

import android.content.Context;
import android.support.annotation.StringDef;
import android.util.Log;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.callsdk.interfaces.NorrerexCallEventHandler;
import com.norrerex.callsdk.model.VoiceVideoCallModel;
import com.norrerex.callsdk.pip.CallScreenEvent;
import com.norrerex.callsdk.pip.RxEventBus;
import com.norrerex.callsdk.utils.CallPreferencesUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

/**
 * Entry point of the call SDK, kept as one shared instance.
 */
public class NorrerexCall {

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({VOICE_CALL, VIDEO_CALL})
    public @interface CallType {}

    public static final String VOICE_CALL = "voice";
    public static final String VIDEO_CALL = "video";

    private static NorrerexCall instance;

    private NorrerexCallEventHandler onCallEventHandler;

    /**
     * Created lazily on first use.
     */
    public static NorrerexCall getInstance() {
        if (instance == null) {
            instance = new NorrerexCall();
        }
        return instance;
    }

    private NorrerexCall() {

    }

    /**
     * Method used to initialize the Call SDK.
     * please call this method to initialize the call SDK before using it.
     */
    public static void initializeCallSDK() {
        // Needs Norrerex set up first, because its context is used to initialize the engine.
        getInstance();
        //initialize agora video/audio engine.
        VoiceVideoCallUtils voiceVideoCallUtils = VoiceVideoCallUtils.getInstance(Norrerex.getInstance().getContext());
        voiceVideoCallUtils.initializeAgoraEngine();
    }

    /**
     * Will add the listener for get the call event on the SDK
     *
     * @param onCallEventHandler the interface used to get the call event
     */
    public void addCallEventHandler(NorrerexCallEventHandler onCallEventHandler) {
        // Only one handler is kept; a new one replaces the previous handler.
        this.onCallEventHandler = onCallEventHandler;
    }

    /**
     * Will return the event handler to set the handler to in agora call callback.
     *
     * @return CallEventHandler
     */
    public NorrerexCallEventHandler getOnCallEventHandler() {
        return onCallEventHandler;
    }

    /**
     * Will initiate the new voice or video call based on @param callType and
     * opens the call activity.
     * @see NorrerexCall.CallType for call type values.
     * @param callType type of the call which you want to initiate @see NorrerexCall#VIDEO_CALL  @see NorrerexCall#VOICE_CALL
     * @param callReceiverUser informations of the reciver user like name, profile image etc.
     */
    public void initiateCall(@NorrerexCall.CallType String callType, User callReceiverUser) {
        VoiceVideoCallUtils voiceVideoCallUtils = VoiceVideoCallUtils.getInstance(Norrerex.getInstance().getContext());
        voiceVideoCallUtils.startVoiceVideoCallActivity(callType, callReceiverUser);
    }

    /**
     * Will receive the incoming call of voice or video based on @param callType and
     * opens the incoming call activity.
     * @see NorrerexCall.CallType for call type values.
     * @param mContext context used to start the incoming call activity
     * @param callId id of the incoming call
     * @param callType type of the incoming call
     * @see NorrerexCall#VIDEO_CALL
     * @see NorrerexCall#VOICE_CALL
     * @param callerUser user information of the caller
     */
    public void receiveIncomingCall(Context mContext, String callId, @NorrerexCall.CallType String callType, User callerUser) {
        VoiceVideoCallUtils voiceVideoCallUtils = VoiceVideoCallUtils.getInstance(mContext);
        voiceVideoCallUtils.startIncomingCallActivity(callId, callType, callerUser);
    }

    /**
     * Will handle all the call related actions that come from the call push notifications.
     * @param actionPayload actions data comes in the push notification.
     * @param context context
     */
    public void handleCallNotifications(Map<String, String> actionPayload, Context context) {
        // actionType must be present, because a switch on a null String throws
        // NullPointerException.
        String actionType = actionPayload.get("actionType");
        Logcat.d(NorrerexCall.class, "handleCallNotifications");
        // The stored call model is read up front, since both the invite and the end/reject
        // branches depend on it.
        VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(context);
        Logcat.d(NorrerexCall.class, "setupCallView, voiceVideoCallModel: "+ voiceVideoCallModel.toString());

        System.out.println("handleCallNotifications: -  map:- " + actionPayload);

        switch (actionType) {
            case "invite":
                Logcat.d(NorrerexCall.class, "handleCallNotifications CALL_EVENT_INVITE");
                User user = new User();
                user.setId(actionPayload.get("userId"));
                user.setDisplayName(actionPayload.get("displayName"));
                user.setProfileImageUrl(actionPayload.get("profileImageUrl"));

                // Invites sent by the current user are ignored, and so are invites that arrive
                // while a call is ongoing.
                if (!Norrerex.getInstance().getCurrentUserId().equals(actionPayload.get("userId")) &&
                        !voiceVideoCallModel.isOngoingCall()) {
                    receiveIncomingCall(context, actionPayload.get("callId"), actionPayload.get(
                    "type"),
                            user);
                }
                break;
            case "accept":
                Log.v("VoiceVideoModel", voiceVideoCallModel.toString());
                break;
            case "received":
                // Passes the event to the open call screen through the event bus.
                RxEventBus.getInstance().passEvent(new CallScreenEvent("received"));
                break;
            case "end" :
            case "reject" :
                // An end or reject is forwarded only when its callId matches the stored channel
                // name, ignoring case. callId must be present in the payload.
                if(actionPayload.get("callId").equalsIgnoreCase(CallPreferencesUtils.getVoiceVideoCallModel(context).getChannelName())){
                    RxEventBus.getInstance().passEvent(new CallScreenEvent(actionType));
                }
                break;
        }
    }

}
