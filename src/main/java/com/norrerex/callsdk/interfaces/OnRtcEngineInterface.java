package com.norrerex.callsdk.interfaces;

/**
 * Unlike NorrerexCallEventHandler, every method here is abstract, so an implementer must handle
 * all six engine events.
 */
public interface OnRtcEngineInterface {

    /**
     * when user joined successfully this event will be triggered
     *
     * @param uid is a identifier for user
     * @param elapsed is a elapse time
     */
    void onUserJoined(int uid, int elapsed);

    /**
     * when other user left this event will be triggered
     *
     * @param uid is a identifier for user
     * @param reason is a reason user is left from call
     */
    void onUserOffline(int uid, int reason);

    /**
     * when channel join success this event will triggered and return uid and channel name
     *  @param channel is a channel name for join
     * @param uid     is a identifier for user
     */
    void onJoinChannelSuccess(String channel, String uid);

    /**
     * when video data was only received this message will triggered
     *
     * @param uid     is a identifier for user
     * @param width   is a width of incoming video
     * @param height  is a height of incoming video
     * @param elapsed is a elapse time
     */
    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    /**
     * when user video muted state has been changed
     * @param uid is a identifier for user
     * @param muted is a status of a video state
     */
    void onRemoteUserVideoMuted(int uid, boolean muted);

    /**
     * when user voice muted state has been changed
     *
     * @param uid           is a identifier for user
     * @param muted is a status of a voice state
     */
    void onRemoteUserVoiceMuted(int uid, boolean muted);
}
