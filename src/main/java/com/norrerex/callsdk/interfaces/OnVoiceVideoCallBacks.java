package com.norrerex.callsdk.interfaces;

/**
 * The action is a plain string; this interface fixes no set of values.
 */
public interface OnVoiceVideoCallBacks {

    /**
     * Call actions are handling through this interface
     */
    void onCallAction(String action);
}
