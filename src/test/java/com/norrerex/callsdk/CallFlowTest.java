package com.norrerex.callsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.callsdk.interfaces.NorrerexCallEventHandler;
import com.norrerex.callsdk.network.service.CallApiService;
import com.norrerex.callsdk.pip.CallActivity;
import com.norrerex.callsdk.pip.VideoService;
import com.norrerex.callsdk.utils.CallPreferencesUtils;
import com.norrerex.uisdk.NorrerexMainActivity;
import com.norrerex.uisdk.utils.NorrerexUtils;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Calls between u1 (this device) and another user's device: placing one from the host API,
 * receiving one from a push, answering, declining and ending it. The other party's media side is
 * a second RTC engine in the same channel.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    private Application app;

    @Before
    public void signIn() {
        ChatServer.reset();
        app = RuntimeEnvironment.getApplication();
        Norrerex.initialize(app, "u1");
        // VoiceVideoCallUtils keeps the first context it gets; each test has a new application.
        ReflectionHelpers.setStaticField(VoiceVideoCallUtils.class, "instance", null);
        // ButterKnife's click debounce is static, and a test that ends mid-click leaves it off.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // The user allows drawing over other apps and the call permissions when asked.
        ShadowSettings.setCanDrawOverlays(true);
        // The phone has a ringtone to play for incoming calls.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void placedVoiceCallRingsIsAnsweredAndHungUp() throws Exception {
        // The messenger has been opened once: it keeps the signed-in user's profile for the invite.
        Robolectric.buildActivity(NorrerexMainActivity.class).setup();
        waitUntil(() -> NorrerexUtils.getInstance().getCacheManagerInstance()
                .get("logged_in_user_cache" + "u1", User.class).getCachedObject() != null);

        NorrerexCall.getInstance().initiateCall(NorrerexCall.VOICE_CALL, ChatServer.get().getUser("u1", "u2"));
        ServiceController<VideoService> service = openCallScreen();
        View screen = callWindow();
        assertEquals("Tomas Okafor", text(screen, R.id.user_name_view));
        assertEquals("Connecting ...", text(screen, R.id.status));
        assertEquals("Ringing", notificationText());

        // u2's device gets the invite, and the server keeps the call as u1's outgoing call.
        JSONObject invite = new JSONObject(waitForMessages("u2", "users/u2/call/invite").get(0));
        String channel = invite.getString("callId");
        assertEquals("voice", invite.getString("type"));
        assertEquals("Maya Lindqvist", invite.getString("displayName"));
        assertEquals(channel, lastCall().getString("id"));
        ChatServer.get().asUser("u2").subscribe("calls/" + channel + "/end");

        // u2's phone rings, then u2 answers: its engine joins the channel and the timer runs.
        ChatServer.get().asUser("u2").publish("calls/" + channel + "/received", new JSONObject().put("userId", "u1"));
        settle();
        assertEquals("Ringing", text(screen, R.id.status));
        final List<Integer> left = new ArrayList<>();
        RtcEngine otherParty = RtcEngine.create(app, "example-rtc-app", new IRtcEngineEventHandler() {
            @Override
            public void onUserOffline(int uid, int reason) {
                left.add(uid);
            }
        });
        otherParty.joinChannel(null, channel, null, 5000);
        settle();
        assertEquals("00:00", text(screen, R.id.status));
        assertEquals("Ongoing call", notificationText());

        // 65 s later u1 hangs up: u2 hears u1 leave and gets the end; the server keeps the call
        // as answered, with its duration.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        settle();
        screen.findViewById(R.id.callCancel).performClick();
        settle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, left.size());
        assertEquals(1, waitForMessages("u2", "calls/" + channel + "/end").size());
        assertEquals("1", lastCall().getString("response"));
        assertEquals(65000, lastCall().getJSONArray("recipients").getJSONObject(1).getLong("duration"));
        assertNull(notificationText());
        service.destroy();
    }

    @Test
    public void incomingVideoCallIsAnsweredAndEndedByTheCaller() throws Exception {
        // u1 chose 640 x 480 in the settings, which keep it as VideoResolutionsActivity stores it.
        app.getSharedPreferences("norrerex_pref_video_resolution", 0).edit()
                .putInt("norrerex_video_resolution_width", 480).putInt("norrerex_video_resolution_height", 640).apply();
        final List<String> ends = new ArrayList<>();
        NorrerexCall.getInstance().addCallEventHandler(new NorrerexCallEventHandler() {
            @Override
            public void onCallEnd(String callId, String reason) {
                ends.add(callId + " " + reason);
            }
        });
        // u2 video-calls u1: the call is stored, u2's engine waits in the channel, the push comes.
        ChatServer.get().postCall("u2", "u1", "call-1", "video");
        ChatServer.get().asUser("u2").subscribe("calls/call-1/received");
        ChatServer.get().asUser("u2").subscribe("calls/call-1/accept");
        final List<String> frames = new ArrayList<>();
        RtcEngine otherParty = RtcEngine.create(app, "example-rtc-app", new IRtcEngineEventHandler() {
            @Override
            public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
                frames.add(width + " x " + height);
            }
        });
        otherParty.enableVideo();
        otherParty.joinChannel(null, "call-1", null, 500);
        NorrerexCall.getInstance().handleCallNotifications(invite("call-1", "video", "u2", "Tomas Okafor"), app);

        ServiceController<VideoService> service = openCallScreen();
        View screen = callWindow();
        assertEquals("Tomas Okafor", text(screen, R.id.user_name_view));
        assertEquals("Incoming ...", text(screen, R.id.status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.callPickUp).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.callHangUp).getVisibility());
        assertEquals("Incoming ...", notificationText());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(1, waitForMessages("u2", "calls/call-1/received").size());

        // u1 picks up: u1 joins the channel, u2's video shows, u2 gets u1's video in the chosen
        // resolution and hears that u1 accepted.
        screen.findViewById(R.id.callPickUp).performClick();
        settle();
        assertEquals(Collections.singletonList("480 x 640"), frames);
        assertEquals(View.GONE, screen.findViewById(R.id.callPickUp).getVisibility());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.remote_video_view_container)).getChildCount());
        assertEquals(1, waitForMessages("u2", "calls/call-1/accept").size());
        assertEquals("Ongoing call", notificationText());

        // u2 ends the call from its device: the call screen goes and the host hears of it.
        ChatServer.get().asUser("u2").publish("calls/call-1/end", new JSONObject().put("userId", "u2"));
        settle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Collections.singletonList("call-1 u2"), ends);
        assertNull(notificationText());
        service.destroy();
    }

    @Test
    public void declinedIncomingCallIsRejected() throws Exception {
        ChatServer.get().postCall("u3", "u1", "call-2", "voice");
        ChatServer.get().asUser("u3").subscribe("calls/call-2/reject");
        NorrerexCall.getInstance().handleCallNotifications(invite("call-2", "voice", "u3", "Priya Raman"), app);
        ServiceController<VideoService> service = openCallScreen();

        callWindow().findViewById(R.id.callHangUp).performClick();
        settle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        JSONObject reject = new JSONObject(waitForMessages("u3", "calls/call-2/reject").get(0));
        assertEquals(false, reject.getBoolean("busy"));
        waitUntil(() -> lastCall().has("response"));
        assertEquals("2", lastCall().getString("response"));
        service.destroy();
    }

    @Test
    public void nextCallsConnectAfterARingOutAndANotificationHangUp() throws Exception {
        // u1's call to u2 rings out: nobody answers within 25 s.
        NorrerexCall.getInstance().initiateCall(NorrerexCall.VOICE_CALL, ChatServer.get().getUser("u1", "u2"));
        ServiceController<VideoService> service = openCallScreen();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        settle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // u1 calls u4 next, and the call connects when u4 answers.
        NorrerexCall.getInstance().initiateCall(NorrerexCall.VOICE_CALL, ChatServer.get().getUser("u1", "u4"));
        service = openCallScreen();
        RtcEngine.create(app, "example-rtc-app", new IRtcEngineEventHandler() {
        }).joinChannel(null, lastCall().getString("id"), null, 5000);
        settle();
        assertEquals("00:00", text(callWindow(), R.id.status));

        // u1 hangs up from the notification; then u3 calls, and u1 picks up: that call connects too.
        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).actions[0].actionIntent.send();
        settle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        ChatServer.get().postCall("u3", "u1", "call-3", "voice");
        RtcEngine.create(app, "example-rtc-app", new IRtcEngineEventHandler() {
        }).joinChannel(null, "call-3", null, 500);
        NorrerexCall.getInstance().handleCallNotifications(invite("call-3", "voice", "u3", "Priya Raman"), app);
        service = openCallScreen();
        callWindow().findViewById(R.id.callPickUp).performClick();
        settle();
        assertEquals("00:00", text(callWindow(), R.id.status));
    }

    @Test
    public void endedCallTopsTheCallersCallsTab() throws Exception {
        // u1 called u2 once, then missed a call from u4: u4's row is on top of the Calls tab.
        new CallApiService(app).makeOutgoingCall("c1", "u2", "voice");
        ChatServer.get().postCall("u4", "u1", "c2", "voice");
        RecyclerView calls = CallListFragmentTest.openCallsTab();
        assertEquals("Leo Hartmann", text(calls.getChildAt(0), R.id.user_name));

        // u1 calls u2 again; u2 answers, and ends the call from its device 65 s later.
        NorrerexCall.getInstance().initiateCall(NorrerexCall.VOICE_CALL, ChatServer.get().getUser("u1", "u2"));
        ServiceController<VideoService> service = openCallScreen();
        String channel = lastCall().getString("id");
        RtcEngine.create(app, "example-rtc-app", new IRtcEngineEventHandler() {
        }).joinChannel(null, channel, null, 5000);
        settle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        settle();
        ChatServer.get().asUser("u2").publish("calls/" + channel + "/end", new JSONObject().put("userId", "u2"));
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());

        // u2's row comes to the top with this call's duration (rows are laid out a frame later).
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return "Tomas Okafor".equals(text(calls.getChildAt(0), R.id.user_name));
        });
        assertEquals("Tomas Okafor", text(calls.getChildAt(0), R.id.user_name));
        assertEquals("1:05", text(calls.getChildAt(0), R.id.chatMessage));
        service.destroy();
    }

    @Test
    public void callArrivingDuringARingingCallIsRejectedAsBusy() throws Exception {
        // u1 calls u2, and u2's phone rings (a push says so).
        NorrerexCall.getInstance().initiateCall(NorrerexCall.VOICE_CALL, ChatServer.get().getUser("u1", "u2"));
        ServiceController<VideoService> service = openCallScreen();
        String channel = lastCall().getString("id");
        Map<String, String> received = new HashMap<>();
        received.put("actionType", "received");
        received.put("callId", channel);
        NorrerexCall.getInstance().handleCallNotifications(received, app);
        settle();
        assertTrue(CallPreferencesUtils.getVoiceVideoCallModel(app).isRinging());

        // u3's call reaches the host meanwhile: u3 hears u1 is busy, and u1's call goes on.
        ChatServer.get().postCall("u3", "u1", "call-5", "voice");
        ChatServer.get().asUser("u3").subscribe("calls/call-5/reject");
        NorrerexCall.getInstance().receiveIncomingCall(app, "call-5", "voice", ChatServer.get().getUser("u1", "u3"));
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(new JSONObject(waitForMessages("u3", "calls/call-5/reject").get(0)).getBoolean("busy"));
        assertEquals(channel, CallPreferencesUtils.getVoiceVideoCallModel(app).getChannelName());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void callPlacedRightAfterADeclineIsNotCancelledByItsTimeout() throws Exception {
        // u3 calls and u1 declines at once.
        ChatServer.get().postCall("u3", "u1", "call-6", "voice");
        NorrerexCall.getInstance().handleCallNotifications(invite("call-6", "voice", "u3", "Priya Raman"), app);
        ServiceController<VideoService> declined = openCallScreen();
        callWindow().findViewById(R.id.callHangUp).performClick();
        settle();
        declined.destroy();

        // 10 s later u1 calls u2; the call screen asks for the microphone, which u1 allows 20 s later.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        NorrerexCall.getInstance().initiateCall(NorrerexCall.VOICE_CALL, ChatServer.get().getUser("u1", "u2"));
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        settle();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(13, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        ServiceController<VideoService> service = Robolectric.buildService(VideoService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        settle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Connecting ...", text(callWindow(), R.id.status));
    }

    @Test
    public void voiceCallGoesOnWhenTheOtherPartyTurnsItsCameraOff() throws Exception {
        // u2 answers u1's voice call from a device that sends video, then turns the camera off.
        NorrerexCall.getInstance().initiateCall(NorrerexCall.VOICE_CALL, ChatServer.get().getUser("u1", "u2"));
        openCallScreen();
        RtcEngine otherParty = RtcEngine.create(app, "example-rtc-app", new IRtcEngineEventHandler() {
        });
        otherParty.enableVideo();
        otherParty.joinChannel(null, lastCall().getString("id"), null, 5000);
        settle();
        otherParty.enableLocalVideo(false);
        settle();
        assertEquals("00:00", text(callWindow(), R.id.status));
    }

    @Test
    public void noCallIsPlacedDuringAPhoneCallOrOffline() {
        User tomas = ChatServer.get().getUser("u1", "u2");
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        NorrerexCall.getInstance().initiateCall(NorrerexCall.VOICE_CALL, tomas);
        assertEquals("Cannot place a call now", ShadowToast.getTextOfLatestToast());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        NorrerexCall.getInstance().initiateCall(NorrerexCall.VOICE_CALL, tomas);
        assertEquals("You are offline", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Opens the started call screen, which finishes once permissions are there and hands the call
     * to the service it starts.
     */
    private ServiceController<VideoService> openCallScreen() {
        Intent callScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), callScreen.getComponent().getClassName());
        CallActivity activity = Robolectric.buildActivity(CallActivity.class, callScreen).setup().get();
        assertTrue(activity.isFinishing());
        ServiceController<VideoService> service = Robolectric.buildService(VideoService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        settle();
        return service;
    }

    /** The call screen the service shows as an overlay window. */
    private View callWindow() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> views = windows.getViews();
        return views.get(views.size() - 1);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the call notification, null when none is shown. */
    private String notificationText() {
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        return shown.isEmpty() ? null : String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** u1's latest call with the other user, as the server keeps it. */
    private static JSONObject lastCall() {
        try {
            return ChatServer.get().getRecentCalls("u1", 30, 0).getJSONArray("response").getJSONObject(0)
                    .getJSONArray("calls").getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Map<String, String> invite(String callId, String type, String userId, String name) {
        Map<String, String> push = new HashMap<>();
        push.put("actionType", "invite");
        push.put("callId", callId);
        push.put("type", type);
        push.put("userId", userId);
        push.put("displayName", name);
        return push;
    }

    /** What the user's device got on the topic, after waiting for the app's publishing threads. */
    private static List<String> waitForMessages(String userId, String topic) throws InterruptedException {
        waitUntil(() -> !ChatServer.get().asUser(userId).received(topic).isEmpty());
        return ChatServer.get().asUser(userId).received(topic);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            settle();
        }
    }

    /**
     * Runs the main-thread tasks that are due. A running call's timer posts itself again with no
     * delay, so idle() would never return; a bounded number of tasks is run instead.
     */
    private static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }
}
