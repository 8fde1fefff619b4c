// Stand-in for the RTC engine's event handler (io.agora.rtc), written only from how the call code
// (VoiceVideoCallUtils) overrides it. RtcEngine in this folder calls these on the main thread.
package io.agora.rtc;

/**
 * Receives the events of one engine. Every callback does nothing by default, so a handler
 * overrides only the events it needs.
 */
public abstract class IRtcEngineEventHandler {

    /**
     * Statistics of a stay in a channel, given to onLeaveChannel.
     */
    public static class RtcStats {
        /** Seconds from joining the channel to leaving it. */
        public int totalDuration;
    }

    /** This engine joined channel as uid; elapsed is always 0, the join itself being the start. */
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    /** Another engine (uid) is in the channel; elapsed is ms since this engine joined. */
    public void onUserJoined(int uid, int elapsed) {
    }

    /** The first video frame of uid, at the size that uid's encoder configuration sends. */
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    /** The first audio of uid; it comes unless uid's audio is muted. */
    public void onFirstRemoteAudioFrame(int uid, int elapsed) {
    }

    /** This engine left its channel. */
    public void onLeaveChannel(RtcStats stats) {
    }

    /** uid left the channel; reason 0 means it left by itself. */
    public void onUserOffline(int uid, int reason) {
    }

    /** uid stopped (muted true) or started again sending video. */
    public void onUserMuteVideo(int uid, boolean muted) {
    }

    /** uid muted or unmuted its audio. */
    public void onUserMuteAudio(int uid, boolean muted) {
    }
}
