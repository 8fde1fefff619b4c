// Stand-in for the RTC engine (io.agora.rtc.RtcEngine), whose native engine and cloud service
// can't run here. Written only from how the call code (VoiceVideoCallUtils, VideoService) uses it:
// engines meet in channels kept in this process, and the other party of a call is a second
// engine, made with create() by a test or a try. No audio or video is captured or carried; each
// engine tells the others in its channel what they would hear and see of it.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * One user's engine. Events go to its handler on the main thread, always after the call that
 * caused them has returned, as the real engine calls back from its own thread.
 */
public class RtcEngine {

    /** Channel name to the engines in it, for the whole process. */
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();

    private final IRtcEngineEventHandler handler;
    /** The channel joined, null while in none. */
    private String channel;
    private int uid;
    private long joinedAt;
    /** Video is off until enableVideo, so voice calls send none. */
    private boolean videoEnabled;
    private boolean localVideoEnabled = true;
    private boolean audioMuted;
    private VideoEncoderConfiguration.VideoDimensions dimensions = new VideoEncoderConfiguration.VideoDimensions(640, 360);
    /** Engines that have had this engine's first video frame in the current channel. */
    private final Set<RtcEngine> videoSeenBy = new HashSet<>();

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /**
     * Makes an engine. Like the real one it needs an app id, and throws without one.
     */
    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("RtcEngine needs an app id");
        }
        return new RtcEngine(handler);
    }

    /** The view the engine would draw video into; here a plain SurfaceView. */
    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * Joins channelName as uid, and meets every engine already there: each side learns that the
     * other joined, and gets its first audio and video unless they are muted or off. A join while
     * already in a channel is refused, as in the real engine.
     */
    public void joinChannel(String token, String channelName, String optionalInfo, int uid) {
        List<RtcEngine> others;
        synchronized (CHANNELS) {
            if (channel != null) {
                return;
            }
            channel = channelName;
            this.uid = uid;
            joinedAt = SystemClock.elapsedRealtime();
            List<RtcEngine> members = CHANNELS.computeIfAbsent(channelName, name -> new ArrayList<>());
            others = new ArrayList<>(members);
            members.add(this);
        }
        post(h -> h.onJoinChannelSuccess(channelName, uid, 0));
        for (RtcEngine other : others) {
            meet(this, other);
            meet(other, this);
        }
    }

    /**
     * Leaves the channel: the others get onUserOffline (reason 0, left by itself) and this engine
     * onLeaveChannel with the seconds it stayed. Nothing happens outside a channel.
     */
    public void leaveChannel() {
        List<RtcEngine> others;
        synchronized (CHANNELS) {
            if (channel == null) {
                return;
            }
            List<RtcEngine> members = CHANNELS.get(channel);
            members.remove(this);
            if (members.isEmpty()) {
                CHANNELS.remove(channel);
            }
            others = members;
            channel = null;
        }
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        final int me = uid;
        videoSeenBy.clear();
        for (RtcEngine other : others) {
            other.videoSeenBy.remove(this);
            other.post(h -> h.onUserOffline(me, 0));
        }
        post(h -> h.onLeaveChannel(stats));
    }

    public void enableVideo() {
        setVideo(true, localVideoEnabled);
    }

    public void disableVideo() {
        setVideo(false, localVideoEnabled);
    }

    /** Starts or stops sending this user's camera; the others see it as a video mute. */
    public void enableLocalVideo(boolean enabled) {
        setVideo(videoEnabled, enabled);
    }

    public void muteLocalAudioStream(boolean muted) {
        if (muted == audioMuted) {
            return;
        }
        audioMuted = muted;
        final int me = uid;
        for (RtcEngine other : others()) {
            other.post(h -> h.onUserMuteAudio(me, muted));
        }
    }

    /** Keeps the frame size that the others' onFirstRemoteVideoDecoded reports. */
    public void setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        dimensions = configuration.dimensions;
    }

    // There is no camera, renderer or audio route here, so these change nothing.

    public void setupLocalVideo(VideoCanvas canvas) {
    }

    public void setupRemoteVideo(VideoCanvas canvas) {
    }

    public void startPreview() {
    }

    public void switchCamera() {
    }

    public void setEnableSpeakerphone(boolean enabled) {
    }

    private boolean sendsVideo() {
        return videoEnabled && localVideoEnabled;
    }

    /**
     * Applies a video switch. When sending starts, the others get the first frame if they never
     * had one, else an unmute; when it stops, they get a mute.
     */
    private void setVideo(boolean enabled, boolean localEnabled) {
        boolean before = sendsVideo();
        videoEnabled = enabled;
        localVideoEnabled = localEnabled;
        final boolean sending = sendsVideo();
        if (sending == before) {
            return;
        }
        final int me = uid;
        for (RtcEngine other : others()) {
            if (sending && !videoSeenBy.contains(other)) {
                meetVideo(other, this);
            } else {
                other.post(h -> h.onUserMuteVideo(me, !sending));
            }
        }
    }

    /** Tells receiver that sender is in the channel, with sender's first audio and video. */
    private static void meet(RtcEngine receiver, RtcEngine sender) {
        final int uid = sender.uid;
        final int elapsed = receiver.elapsed();
        receiver.post(h -> h.onUserJoined(uid, elapsed));
        if (!sender.audioMuted) {
            receiver.post(h -> h.onFirstRemoteAudioFrame(uid, elapsed));
        }
        if (sender.sendsVideo()) {
            meetVideo(receiver, sender);
        }
    }

    private static void meetVideo(RtcEngine receiver, RtcEngine sender) {
        sender.videoSeenBy.add(receiver);
        final int uid = sender.uid;
        final int width = sender.dimensions.width;
        final int height = sender.dimensions.height;
        final int elapsed = receiver.elapsed();
        receiver.post(h -> h.onFirstRemoteVideoDecoded(uid, width, height, elapsed));
    }

    /** The other engines in this engine's channel; none outside a channel. */
    private List<RtcEngine> others() {
        synchronized (CHANNELS) {
            List<RtcEngine> others = new ArrayList<>();
            if (channel != null) {
                others.addAll(CHANNELS.get(channel));
                others.remove(this);
            }
            return others;
        }
    }

    /** Milliseconds since this engine joined its channel. */
    private int elapsed() {
        return (int) (SystemClock.elapsedRealtime() - joinedAt);
    }

    private void post(Consumer<IRtcEngineEventHandler> event) {
        new Handler(Looper.getMainLooper()).post(() -> event.accept(handler));
    }
}
