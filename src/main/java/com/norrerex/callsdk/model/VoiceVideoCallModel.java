/*
 * Holds the changing state of a single voice or video call: its type, channel name, direction, the
 * receiver User and flags for progress (ongoing, started, picked up, ringing, tone ringing) and
 * for controls (speaker, microphone mute, video). Type, channel and direction are fixed at
 * construction, since only the flags and the receiver have setters.
 */
package com.norrerex.callsdk.model;

import com.norrerex.apisdk.model.User;

public class VoiceVideoCallModel {

    private String callType;
    private String channelName;
    private boolean isOutgoingCall = false;
    private boolean isOngoingCall = false;
    private boolean isCallStarted = false;
    private boolean isCallPickedUp = false;
    private boolean isRinging = false;
    private boolean isCallToneRinging = false;
    /**
     * Speaker, microphone and video flags change only through their setters; nothing in this class
     * ties them to each other or to the progress flags.
     */
    private boolean isSpeakerOn = false;
    private boolean isMicroPhoneMuted = false;
    /**
     * Video is the only flag that starts enabled; the rest start false.
     */
    private boolean isVideoEnabled = true;
    private User receiverModel;

    /**
     * Leaves callType, channelName and receiverModel null and isOutgoingCall false; only the
     * receiver can be set later.
     */
    public VoiceVideoCallModel() {

    }

    public VoiceVideoCallModel(boolean isOutgoingCall, String callType, String channelName, User receiverModel) {
        this.isOutgoingCall = isOutgoingCall;
        this.callType = callType;
        this.channelName = channelName;
        this.receiverModel = receiverModel;
    }

    public boolean isOutgoingCall() {
        return isOutgoingCall;
    }

    public boolean isOngoingCall() {
        return isOngoingCall;
    }

    public void setOngoingCall(boolean ongoingCall) {
        isOngoingCall = ongoingCall;
    }

    public boolean isCallStarted() {
        return isCallStarted;
    }

    public void setCallStarted(boolean callStarted) {
        isCallStarted = callStarted;
    }

    public boolean isCallPickedUp() {
        return isCallPickedUp;
    }

    public void setCallPickedUp(boolean callPickedUp) {
        isCallPickedUp = callPickedUp;
    }

    public boolean isRinging() {
        return isRinging;
    }

    public void setRinging(boolean ringing) {
        isRinging = ringing;
    }

    public boolean isCallToneRinging() {
        return isCallToneRinging;
    }

    public void setCallToneRinging(boolean callToneRinging) {
        isCallToneRinging = callToneRinging;
    }

    public boolean isSpeakerOn() {
        return isSpeakerOn;
    }

    public void setSpeakerOn(boolean speakerOn) {
        isSpeakerOn = speakerOn;
    }

    public boolean isMicroPhoneMuted() {
        return isMicroPhoneMuted;
    }

    public void setMicroPhoneMuted(boolean microPhoneMuted) {
        isMicroPhoneMuted = microPhoneMuted;
    }

    public boolean isVideoEnabled() {
        return isVideoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        isVideoEnabled = videoEnabled;
    }

    public String getCallType() {
        return callType;
    }

    public String getChannelName() {
        return channelName;
    }

    public User getReceiverModel() {
        return receiverModel;
    }

    public void setReceiverModel(User receiverModel) {
        this.receiverModel = receiverModel;
    }

    @Override
    public String toString() {
        // Lists the call type, channel and each flag but leaves out receiverModel, so the text
        // shows no user details.
        return "VoiceVideoCallModel{" +
                "callType='" + callType + '\'' +
                ", channelName='" + channelName + '\'' +
                ", isOutgoingCall=" + isOutgoingCall +
                ", isOngoingCall=" + isOngoingCall +
                ", isCallStarted=" + isCallStarted +
                ", isCallPickedUp=" + isCallPickedUp +
                ", isRinging=" + isRinging +
                ", isCallToneRinging=" + isCallToneRinging +
                ", isSpeakerOn=" + isSpeakerOn +
                ", isMicroPhoneMuted=" + isMicroPhoneMuted +
                ", isVideoEnabled=" + isVideoEnabled +
                '}';
    }
}
