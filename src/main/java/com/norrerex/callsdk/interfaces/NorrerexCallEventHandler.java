package com.norrerex.callsdk.interfaces;

import com.norrerex.apisdk.model.User;

/**
 * Every callback has an empty default body, so an implementer overrides only the events it needs.
 */
public interface NorrerexCallEventHandler {

    /**
     * Incoming call event will be notified if the voice video call initiated by any other
     * user to this user.
     *
     * @param callType is type of call(voice or video).
     * @param user     is the user who has initiated the call.
     */
    default void onIncomingCall(String callType, String channelName, User user) {
    }

    /**
     * When voice video call has been ended, this event will be notified.
     *
     * @param callId are the identifier for call.
     * @param reason is the reason for ending call.
     */
    default void onCallEnd(String callId, String reason) {
    }
}
