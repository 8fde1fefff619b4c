/*
 * Runs one voice or video call at a time: it owns the RTC engine and forwards its events to a
 * listener, plays the ring tones and vibration, shows the call notification, and times both the
 * unanswered-call timeout and the call duration. The call's state is a VoiceVideoCallModel stored
 * through CallPreferencesUtils. Each step reads it, changes it and writes it back, and saving null
 * ends the call. Incoming calls start in startIncomingCallActivity and outgoing ones in
 * startVoiceVideoCallActivity; both open CallActivity. cancelCallNotification ends a call,
 * publishing end or reject messages on background threads and reporting to CallApiService before
 * it clears the state and stops sound, vibration and timers.
 */
package com.norrerex.callsdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.utils.CoreFunctionsUtil;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.callsdk.interfaces.OnRtcEngineInterface;
import com.norrerex.callsdk.interfaces.OnVoiceVideoCallBacks;
import com.norrerex.callsdk.model.VoiceVideoCallModel;
import com.norrerex.callsdk.network.service.CallApiService;
import com.norrerex.callsdk.pip.CallActivity;
import com.norrerex.callsdk.pip.CallScreenEvent;
import com.norrerex.callsdk.pip.RxEventBus;
import com.norrerex.callsdk.pip.VideoService;
import com.norrerex.callsdk.receiver.VoiceVideoCallActionReceiver;
import com.norrerex.callsdk.utils.CallPreferencesUtils;
import com.norrerex.uisdk.interfaces.OnBitmapLoadListener;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.ImageLoader;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Process-wide singleton. All call state shared between screens, receivers and the timeout lives
 * either in its fields or in the stored model it reads and writes.
 */
public class VoiceVideoCallUtils {

    @SuppressLint("StaticFieldLeak")
    private static VoiceVideoCallUtils instance;
    /**
     * Context from the first getInstance call. It is used for system services, stored preferences
     * and starting CallActivity.
     */
    private Context mContext;
    private Norrerex norrerex;
    private OnRtcEngineInterface mOnRtcEngineInterface;
    private RtcEngine mRtcEngine;
    private String agoraAppId;
    /**
     * Listeners for call actions. add does not check for duplicates, so a listener registered
     * twice receives each action twice.
     */
    private List<OnVoiceVideoCallBacks> onVoiceVideoCallBacksList = new ArrayList<OnVoiceVideoCallBacks>();
    private static final String WAKE_LOCK_TAG = "norrerex:videoVoiceCallAlertTag";
    private static final String PARTIAL_WAKE_LOCK_TAG = "norrerexPartial:videoVoiceCallAlertTag";

    private CallApiService callApiService;

    /**
     * Notification vibration for incoming calls: no delay, then 250 ms on, 250 ms off, 250 ms on.
     */
    private static final long[] DEFAULT_VIBRATE_PATTERN = {0, 250, 250, 250};
    private NotificationCompat.Builder builder;
    private Vibrator vibrator;
    /**
     * callHandler runs the unanswered-call timeout, callTimerHandler updates the call duration,
     * and vibrationHandler restarts the vibration pattern. Each is bound to the looper of the
     * thread that builds the singleton.
     */
    private Handler callHandler, callTimerHandler, vibrationHandler;
    /**
     * callTimeout is 25000 ms and serves as both the unanswered-call timeout and the wake lock
     * duration. updatedTime is the number of milliseconds since startTime, which is an
     * uptimeMillis reading.
     */
    private long callTimeout = 25000, updatedTime, startTime;

    /**
     * Created only when the call notification is shown with the screen off. They are released by
     * stopRingtoneAndPlayer, or by themselves once callTimeout has passed.
     */
    private PowerManager.WakeLock wakeLock,partialWakeLock;

    /**
     * Shared by the incoming ringtone and the outgoing tone. Each play method replaces the
     * reference, and stopRingtoneAndPlayer stops whichever player was assigned last.
     */
    private MediaPlayer mPlayer;

    private PendingIntent callActionPendingIntent;

    /**
     * A fixed id, so each notify replaces the same call notification and a single cancel removes
     * it.
     */
    private static final int CALL_NOTIFICATION_ID = 9364;

    private NotificationManager notificationManager;

    /**
     * Timestamp taken when an incoming or outgoing call is started. getCallStartTime returns it.
     */
    private String callStartCreatedAt;

    private boolean isCallEnded = false;

    /**
     * Builds the handlers and reads the RTC app id from the manifest meta-data. The engine itself
     * is only created later by initializeAgoraEngine.
     */
    private VoiceVideoCallUtils(Context context) {
        this.mContext = context;
        this.callHandler = new Handler();
        this.vibrationHandler = new Handler();
        this.callTimerHandler = new Handler();
        this.callApiService = new CallApiService(mContext);
        this.agoraAppId = CoreFunctionsUtil.getMetaDataValue(this.mContext, "com.norrerex.call.AGORA_APP_ID");
    }

    /**
     * The context from the first call is kept, and later arguments are ignored. That first call
     * must run on a thread that has a Looper, because the constructor creates Handlers.
     */
    public static VoiceVideoCallUtils getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceVideoCallUtils(context);
        }
        return instance;
    }

    /* -----------------------AGORA INITIALIZATION FUNCTIONS-----------------------*/

    public void initializeAgoraEngine() {
        // If create throws, mRtcEngine stays null and the norrerex line below is skipped as well.
        try {
            mRtcEngine = RtcEngine.create(mContext, agoraAppId, mRtcEventHandler);
            // norrerex is assigned only here. The MQTT publishing in cancelCallNotification and
            // rejectIncomingCall reads it, so the engine must have been initialised before a call
            // ends.
            norrerex = Norrerex.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
            Logcat.e(VoiceVideoCallUtils.class.getSimpleName(), "NEED TO check rtc sdk init fatal error: " + e);
        }
    }

    /**
     * Creates the engine lazily. It can still return null when creation fails, and each later call
     * then tries again.
     */
    public RtcEngine getRtcEngine() {
        if (mRtcEngine == null) {
            initializeAgoraEngine();
        }
        return mRtcEngine;
    }

    /**
     * Only one RTC listener is kept. Each call replaces it, and null stops all forwarding.
     */
    public void setOnRtcEngineInterface(OnRtcEngineInterface onRtcEngineInterface) {
        this.mOnRtcEngineInterface = onRtcEngineInterface;
    }

    /**
     * Adds to the list rather than replacing, so remove listeners with removeVoiceVideoCallBacks
     * when their screen goes away.
     */
    public void setOnVoiceVideoCallBacks(OnVoiceVideoCallBacks callBacks) {
        this.onVoiceVideoCallBacksList.add(callBacks);
    }

    public void removeVoiceVideoCallBacks(OnVoiceVideoCallBacks voiceVideoCallBacks) {
        this.onVoiceVideoCallBacksList.remove(voiceVideoCallBacks);
    }

    /**
     * Calls each listener in the order it was registered. A null action or an empty list does
     * nothing. A listener must not add or remove listeners from inside onCallAction, because the
     * for-each iterator over the ArrayList would then throw ConcurrentModificationException.
     */
    public void onVoiceVideoAction(String action) {
        Logcat.d(VoiceVideoCallUtils.class, "onVoiceVideoAction: " + action);
        if (onVoiceVideoCallBacksList != null && onVoiceVideoCallBacksList.size() > 0 && action != null) {
            for (OnVoiceVideoCallBacks voiceVideoCallBacks : onVoiceVideoCallBacksList) {
                voiceVideoCallBacks.onCallAction(action);
            }
        }
    }

    /**
     * Forwards engine callbacks to mOnRtcEngineInterface when one is set. onFirstRemoteAudioFrame
     * and onLeaveChannel are only logged.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            Logcat.d(VoiceVideoCallUtils.class, "onFirstRemoteVideoDecoded, uid: " + uid);
            if (mOnRtcEngineInterface != null) {
                mOnRtcEngineInterface.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            }
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
            if (mOnRtcEngineInterface != null) {
                // The int uid is passed on as a String here, while the other callbacks keep it as
                // an int.
                mOnRtcEngineInterface.onJoinChannelSuccess(channel, String.valueOf(uid));
            }
            Logcat.d(VoiceVideoCallUtils.class, "onJoinChannelSuccess, channel: " + channel + ", uid: " + uid);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);
            if (mOnRtcEngineInterface != null) {
                mOnRtcEngineInterface.onUserJoined(uid, elapsed);
            }
            Logcat.d(VoiceVideoCallUtils.class, "onUserJoined, uid: " + uid);
        }

        @Override
        public void onFirstRemoteAudioFrame(int uid, int elapsed) {
            super.onFirstRemoteAudioFrame(uid, elapsed);
            Logcat.d(VoiceVideoCallUtils.class, "onFirstRemoteAudioFrame, uid: " + uid + ", elapsed: " + elapsed);
        }


        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);
            Logcat.d(VoiceVideoCallUtils.class, "onLeaveChannel, stats: " + stats);
            Logcat.d(VoiceVideoCallUtils.class, "onLeaveChannel, totalDuration: " + stats.totalDuration);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            Logcat.d(VoiceVideoCallUtils.class, "onUserOffline, uid: " + uid);
            if (mOnRtcEngineInterface != null) {
                mOnRtcEngineInterface.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            if (mOnRtcEngineInterface != null) {
                mOnRtcEngineInterface.onRemoteUserVideoMuted(uid, muted);
            }
        }

        @Override
        public void onUserMuteAudio(final int uid, final boolean muted) {
            if (mOnRtcEngineInterface != null) {
                mOnRtcEngineInterface.onRemoteUserVoiceMuted(uid, muted);
            }
        }
    };

    /* ---------------------------- END OF AGORA FUNCTIONS ------------------------------*/


    public void playRingtoneForIncomingCall(Context context) {
        // Loops the default ringtone on the ring stream until stopRingtoneAndPlayer stops it.
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(context, uri);
            mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mPlayer.setLooping(true);
            mPlayer.prepare();

            // Reached only if every step above succeeded, so a ringtone that fails to load also
            // means no vibration.
            startVibration(context);

        } catch (Exception e) {
            e.printStackTrace();
        }
        Logcat.d(VoiceVideoCallUtils.class, "mPlayer: " + mPlayer);
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    public void playMediaPlayer(Context context) {
        try {
            // MediaPlayer.create returns a player that is already prepared, so no prepare call is
            // needed. If it returns null, the next line throws, the catch runs, and the null check
            // below skips start.
            mPlayer = MediaPlayer.create(context, R.raw.outgoing_ringtone);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setLooping(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); // Get instance of AudioManager
        if (audioManager != null) {
            // Communication mode with the speaker off sends the outgoing tone to the earpiece.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false); //Set it to false for more internal sound, true for more external sound
        }
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    /**
     * Undoes everything the ringing started: it stops the player, turns the engine speaker off,
     * cancels vibration along with its pending restart, and releases any wake lock still held.
     */
    public void stopRingtoneAndPlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
        if (mRtcEngine != null) {
            mRtcEngine.setEnableSpeakerphone(false);
        }
        if (vibrator != null) {
            vibrator.cancel();
            // Setting vibrator to null is what stops vibrationRunnableCode from starting the
            // pattern again if it has already been dequeued.
            vibrator = null;
            vibrationHandler.removeCallbacks(vibrationRunnableCode);
        }
        // The isHeld checks matter because a timed acquire releases itself after callTimeout, and
        // releasing a wake lock that is no longer held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (partialWakeLock != null && partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }

    /**
     * Removes any queued restart first, so only one is ever pending. When the ringer is silent,
     * vibrator is not fetched and keeps its current value; after stopRingtoneAndPlayer that value
     * is null, so nothing vibrates.
     */
    private void startVibration(Context context) {
        vibrationHandler.removeCallbacks(vibrationRunnableCode);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator != null) {
            // The first value is a delay, and the rest alternate between on and off. The whole
            // cycle is 100+200+300+400+500+400+300+200+400 = 2800 ms. Repeat index 0 loops it from
            // the start.
            long[] vibrationPattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(vibrationPattern, 0));
            } else {
                vibrator.vibrate(vibrationPattern, 0);
            }
            // Every 2000 ms the pattern is restarted from its first step, before a full 2800 ms
            // cycle has finished.
            vibrationHandler.postDelayed(vibrationRunnableCode, 2000);
        }
    }

    /**
     * Accepts a new incoming call only when the phone is idle and the stored call is neither
     * ongoing, ringing nor tone-ringing. In that case it saves a fresh model, opens CallActivity
     * and arms the 25-second timeout. Otherwise it sends a busy reject for the new channel, unless
     * that channel matches the stored one, so the same call delivered twice is ignored.
     */
    public void startIncomingCallActivity(String channelName, String callType, User user) {

        try {
            VoiceVideoCallModel callModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
            if (isTelephonyManagerIdle() && !callModel.isOngoingCall() && !callModel.isRinging() && !callModel.isCallToneRinging()) {
                // The stored state is wiped only once the call is accepted, so a busy check keeps it.
                CallPreferencesUtils.setVoiceVideoCallModel(mContext, null);
                // Clears the duration so getCallTime does not report the previous call's time.
                resetCallTime();
                this.callStartCreatedAt = CoreFunctionsUtil.getCurrentTimeStamp();
                CallPreferencesUtils.setVoiceVideoCallModel(mContext, new VoiceVideoCallModel(false, callType, channelName, user));
                Intent callIntent = new Intent(mContext, CallActivity.class);
                // Needed because mContext need not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(callIntent);
                // Only incoming calls arm the unanswered-call timeout here; the outgoing path
                // below does not.
                startCallHandler();
            } else {
                if (!channelName.equalsIgnoreCase(CallPreferencesUtils.getVoiceVideoCallModel(mContext).getChannelName())) {
                    rejectIncomingCall(channelName, true, CallPreferencesUtils.getVoiceVideoCallModel(mContext).getReceiverModel().getId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the same busy checks as the incoming path, then requires a network connection. Each
     * refusal shows a Toast. The channel name is a fresh random UUID, so every outgoing call gets
     * a new channel.
     */
    public void startVoiceVideoCallActivity(String callType, User receiver) {
        VoiceVideoCallModel callModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
        if (!callModel.isOngoingCall() && isTelephonyManagerIdle() && !callModel.isRinging() && !callModel.isCallToneRinging()) {
            if (CoreFunctionsUtil.isNetworkAvailable(mContext)) {
                resetCallTime();
                String channelName = UUID.randomUUID().toString();
                this.callStartCreatedAt = CoreFunctionsUtil.getCurrentTimeStamp();
                CallPreferencesUtils.setVoiceVideoCallModel(mContext, new VoiceVideoCallModel(true, callType, channelName, receiver));
                Intent intent = new Intent(mContext, CallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.pm_you_are_offline), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.pm_can_not_place_call), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the action to the call screen through RxEventBus only while the stored call is
     * ongoing or ringing. Otherwise the action is dropped.
     */
    public void joinOngoingCall(String action) {
        VoiceVideoCallModel callModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
        if (callModel.isOngoingCall() || callModel.isCallToneRinging() || callModel.isRinging()) {
            Logcat.d(VoiceVideoCallUtils.class, "joinOngoingCall: " + action);
            RxEventBus.getInstance().passEvent(new CallScreenEvent(action));
        }
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Posts the call notification from the stored model, marks the call as ongoing, and wakes the
     * screen if it is off.
     */
    public void showNotificationForOngoingCall() {

        VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);

        // If any required field is missing, no notification is shown and the stored state is left
        // unchanged.
        if (voiceVideoCallModel == null || voiceVideoCallModel.getChannelName() == null || voiceVideoCallModel.getChannelName().isEmpty() || voiceVideoCallModel.getCallType() == null || voiceVideoCallModel.getCallType().isEmpty()) {
            return;
        }

        Intent resultIntent = new Intent(mContext, CallActivity.class);

        setCallEnded(false);
        Intent callActionIntent = new Intent(mContext, VoiceVideoCallActionReceiver.class);
        callActionPendingIntent = PendingIntent.getBroadcast(mContext, 0, callActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        User receiver = voiceVideoCallModel.getReceiverModel();

        String callAction;
        // The content text is the ongoing label once the call has started, otherwise the ringing
        // label for outgoing calls, otherwise the incoming label. By operator precedence, only the
        // incoming label gets " ..." appended. A vibrate pattern of {0} means outgoing calls do
        // not vibrate.
        builder = new NotificationCompat.Builder(mContext, "123")
                .setSmallIcon(R.drawable.pm_ic_voice_call)
                .setContentTitle(receiver.getDisplayName())
                .setContentText((voiceVideoCallModel.isCallStarted() ? mContext.getResources().getString(R.string.pm_ongoing_call) : voiceVideoCallModel.isOutgoingCall() ? mContext.getResources().getString(R.string.pm_ringing) : mContext.getResources().getString(R.string.pm_incoming)+" ..."))
                .setPriority(!voiceVideoCallModel.isOutgoingCall() ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setVibrate(voiceVideoCallModel.isOutgoingCall() ? new long[]{0} : DEFAULT_VIBRATE_PATTERN)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // On Android O and later, the notification takes its importance from this channel rather
        // than from setPriority above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("123");
            NotificationChannel channel = new NotificationChannel("123", receiver.getDisplayName(), voiceVideoCallModel.isOutgoingCall() ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(ContextCompat.getColor(mContext, R.color.themeButtonColor));
            getNotificationManager().createNotificationChannel(channel);
        }

        // Ongoing or outgoing calls get a hang up action, incoming calls get answer and decline actions
        if (voiceVideoCallModel.isOngoingCall() || voiceVideoCallModel.isCallStarted() || voiceVideoCallModel.isOutgoingCall()) {
            builder.setWhen(System.currentTimeMillis());
            // setWhen is now, so the chronometer shown after the call starts counts from the
            // moment this notification is posted.
            builder.setUsesChronometer(voiceVideoCallModel.isCallStarted());
            callAction = "com.socialengineaddons.messenger.action_hang_up_call";
            callActionIntent.setAction(callAction);
            // All three actions use request code 0 with FLAG_UPDATE_CURRENT. Answer and decline
            // stay separate PendingIntents only because their actions differ. Giving them the same
            // action would merge them into one.
            callActionPendingIntent = PendingIntent.getBroadcast(mContext, 0, callActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.pm_ic_cancel_call, mContext.getResources().getString(R.string.pm_call_hangup), callActionPendingIntent);
        } else {
            callAction = "com.socialengineaddons.messenger.action_answer_call";
            callActionIntent.setAction(callAction);
            callActionPendingIntent = PendingIntent.getBroadcast(mContext, 0, callActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.pm_ic_voice_call, mContext.getResources().getString(R.string.pm_answer), callActionPendingIntent);

            callAction = "com.socialengineaddons.messenger.action_decline_call";
            callActionIntent.setAction(callAction);
            callActionPendingIntent = PendingIntent.getBroadcast(mContext, 0, callActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.pm_ic_cancel_call, mContext.getResources().getString(R.string.pm_decline), callActionPendingIntent);
        }

        // When the profile bitmap arrives, the same builder gets the large icon and is posted
        // again under the same id, which replaces the notification in place.
        new ImageLoader(mContext).getBitMapFromUrl(receiver.getProfileImageUrl(), new OnBitmapLoadListener() {
            @Override
            public void onBitmapLoaded(Bitmap profileBitMap) {
                builder.setLargeIcon(profileBitMap);
                getNotificationManager().notify(CALL_NOTIFICATION_ID, builder.build());
            }
        });

        // Saving the model as ongoing makes the busy checks in both call-start methods refuse any
        // other call until the state is cleared.
        voiceVideoCallModel.setOngoingCall(true);

        CallPreferencesUtils.setVoiceVideoCallModel(mContext, voiceVideoCallModel);
        getNotificationManager().notify(CALL_NOTIFICATION_ID, builder.build());

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // If the PowerManager is null, screenOn stays true and no wake lock is taken.
        boolean screenOn = true;

        if (pm != null) {
            screenOn = pm.isScreenOn();
        }

        Logcat.d(VoiceVideoCallUtils.class,"isScreenOn: " + screenOn);

        if (!screenOn) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on, ON_AFTER_RELEASE keeps it lit briefly
            // after release, and the partial lock keeps the CPU awake.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, WAKE_LOCK_TAG);
            partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PARTIAL_WAKE_LOCK_TAG);
            // Acquire wake lock for 25 seconds
            wakeLock.acquire(callTimeout);
            partialWakeLock.acquire(callTimeout);
        }

    }

    /**
     * Ends the local call after it was answered elsewhere. It reports an unanswered end for the
     * stored channel and then clears the state. Unlike cancelCallNotification, it publishes no end
     * or reject message.
     */
    public void cancelCallIfCallAcceptedOnOtherDevice() {
        getNotificationManager().cancel(CALL_NOTIFICATION_ID);
        VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
        endCallWithoutGettingAnswer(voiceVideoCallModel.getChannelName(), voiceVideoCallModel.getReceiverModel().getId());
        voiceVideoCallModel.setOngoingCall(false);
        CallPreferencesUtils.setVoiceVideoCallModel(mContext, null);
        stopRingtoneAndPlayer();
        stopCallTimeHandler();
    }

    /**
     * Read-modify-write of the stored model. Without a stored model the call throws.
     */
    public void setRinging(boolean ringing) {
        VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
        voiceVideoCallModel.setRinging(ringing);
        CallPreferencesUtils.setVoiceVideoCallModel(mContext, voiceVideoCallModel);
    }

    /**
     * When hasBeenCanceled is true, the other side is told as well. A started or outgoing call
     * publishes an end message and then reports either a duration or an unanswered end. An
     * incoming call that has not started is rejected. With false, the call only ends locally. An
     * exception, such as a null stored model, skips the rest of the cleanup.
     */
    public void cancelCallNotification(boolean hasBeenCanceled) {
        try {
            getNotificationManager().cancel(CALL_NOTIFICATION_ID);
            final VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
            Logcat.d(VoiceVideoCallUtils.class, "cancelCallNotification, performAction: " + hasBeenCanceled + ", voiceVideoCallModel: " + voiceVideoCallModel);
            if (hasBeenCanceled && voiceVideoCallModel.getCallType() != null && voiceVideoCallModel.getChannelName() != null) {
                if (voiceVideoCallModel.isCallStarted() || voiceVideoCallModel.isOutgoingCall()) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject dataObject = new JSONObject();
                                dataObject.put("requesterId", norrerex.getCurrentUserId());
                                dataObject.put("userId", voiceVideoCallModel.getReceiverModel().getId());
                                dataObject.put("deviceType", "android");
                                // The topic carries the channel name; for channel "abc" the topic
                                // is "calls/abc/end". The publish runs off the calling thread, so
                                // it may finish after the state below is cleared.
                                Norrerex.publishMqttData("calls/" + voiceVideoCallModel.getChannelName() + "/end", dataObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                    // Runs before stopCallTimeHandler, so the duration sent is the live
                    // updatedTime value.
                    if (voiceVideoCallModel.isCallStarted()) {
                        // For outgoing calls the receiver's id is reported; for incoming calls the
                        // current user's id is reported.
                        endCallWithDuration(voiceVideoCallModel.getChannelName(), voiceVideoCallModel.isOutgoingCall() ? voiceVideoCallModel.getReceiverModel().getId() : norrerex.getCurrentUserId());
                    } else {
                        endCallWithoutGettingAnswer(voiceVideoCallModel.getChannelName(), voiceVideoCallModel.getReceiverModel().getId());
                    }
                } else {
                    rejectIncomingCall(voiceVideoCallModel.getChannelName(), false, voiceVideoCallModel.getReceiverModel().getId());
                }
            }
            // Runs whether or not anything was published, so the state is always cleared and the
            // ringing stopped.
            voiceVideoCallModel.setOngoingCall(false);
            CallPreferencesUtils.setVoiceVideoCallModel(mContext, null);
            stopRingtoneAndPlayer();
            stopCallTimeHandler();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rejectIncomingCall(final String channelName, final boolean isBusy, final String userId) {
        try {
            // Read before the caller clears the stored model. A busy reject is for a new incoming
            // call, not the stored one; outgoing calls are never rejected from here.
            final boolean isOutgoingCall = !isBusy && CallPreferencesUtils.getVoiceVideoCallModel(mContext).isOutgoingCall();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!isOutgoingCall) {
                        try {
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("requesterId", norrerex.getCurrentUserId());
                            dataObject.put("userId", userId);
                            dataObject.put("busy", isBusy);
                            dataObject.put("deviceType", "android");
                            // The topic is "calls/<channel>/reject". The busy flag tells the
                            // caller whether the call was refused because another call was active.
                            Norrerex.publishMqttData("calls/" + channelName + "/reject", dataObject);
                            // Runs on the same background thread after the publish. If the publish
                            // throws, this API reject is skipped too.
                            callApiService.rejectIncomingCall(channelName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void endCallWithDuration(String channelName, String userId) {
        // updatedTime is in milliseconds, counted since startCallTimeHandler.
        callApiService.endCallWithDuration(channelName, userId, updatedTime);
    }

    private void endCallWithoutGettingAnswer(String channelName, String userId) {
        callApiService.endCallWithoutGettingAnswer(channelName, userId);
    }

    public void makeOutgoingCall(String channelName, String receiverId, String callType) {
        callApiService.makeOutgoingCall(channelName, receiverId, callType);
    }

    public void getMissedCallCount() {

    }

    /**
     * A missing TelephonyManager counts as not idle, so both call-start methods then treat the
     * phone as busy.
     */
    public boolean isTelephonyManagerIdle() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    private boolean checkWhetherCallActivityIsRunningOrNot() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
            if (runningTaskInfo.baseActivity.getClassName().equalsIgnoreCase("CallActivity")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removing the callback first means a second call restarts the 25-second countdown instead of
     * queuing a second timeout.
     */
    public void startCallHandler() {
        this.callHandler.removeCallbacks(this.callRunnableCode);
        this.callHandler.postDelayed(this.callRunnableCode, this.callTimeout);
    }

    /**
     * Resets the duration, records the start and posts the timer at once. For example, if started
     * at uptime 10000, a read at uptime 75000 gives updatedTime 65000 ms.
     */
    public void startCallTimeHandler() {
        resetCallTime();
        this.startTime = SystemClock.uptimeMillis();
        this.callTimerHandler.removeCallbacks(this.callTimerRunnableCode);
        this.callTimerHandler.postDelayed(this.callTimerRunnableCode, 0);
    }

    public void stopCallTimeHandler() {
        // This also clears the stored call model and the unanswered-call timeout, so callers lose
        // the call state here, not only the timer. updatedTime keeps its last value until
        // resetCallTime.
        CallPreferencesUtils.setVoiceVideoCallModel(mContext, null);
        this.callTimerHandler.removeCallbacks(this.callTimerRunnableCode);
        this.callHandler.removeCallbacks(this.callRunnableCode);
    }


    /**
     * Milliseconds since startCallTimeHandler. The value stays after stopCallTimeHandler until
     * resetCallTime runs.
     */
    public long getCallTime() {
        return this.updatedTime;
    }

    public void resetCallTime() {
        this.updatedTime = 0;
    }

    public boolean isCallEnded() {
        return isCallEnded;
    }

    public void setCallEnded(boolean callEnded) {
        isCallEnded = callEnded;
    }

    public String getCallStartTime() {
        return this.callStartCreatedAt;
    }

    public boolean isVideoPipRunning(Context context) {
        return GlobalFunctionsUtil.isMyServiceRunning(context, VideoService.class);
    }

    /**
     * Fires callTimeout after startCallHandler. If the call still has not started, it ends the
     * call as canceled, which publishes an end for outgoing calls or a reject for incoming ones,
     * and tells the call screen to close. A call that has started is left alone.
     */
    private Runnable callRunnableCode = new Runnable() {
        @Override
        public void run() {
            VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
            Logcat.d(VoiceVideoCallUtils.class, "callRunnableCode, voiceVideoCallModel: " + voiceVideoCallModel.toString());
            if (!voiceVideoCallModel.isCallStarted()) {
                cancelCallNotification(true);
                RxEventBus.getInstance().passEvent(new CallScreenEvent("call_event_close"));
            }
            callHandler.removeCallbacks(callRunnableCode);
        }
    };

    /**
     * Recomputes updatedTime and reposts itself with no delay, so the duration is refreshed on
     * each pass of callTimerHandler's looper until stopCallTimeHandler removes it.
     */
    private Runnable callTimerRunnableCode = new Runnable() {
        @Override
        public void run() {
            updatedTime = SystemClock.uptimeMillis() - startTime;
            callTimerHandler.postDelayed(this, 0);
        }
    };

    /**
     * Restarts the vibration only while vibrator is set. stopRingtoneAndPlayer both nulls it and
     * removes this callback.
     */
    private Runnable vibrationRunnableCode = new Runnable() {
        @Override
        public void run() {
            if (vibrator != null) {
                startVibration(mContext);
            }
        }
    };

}
