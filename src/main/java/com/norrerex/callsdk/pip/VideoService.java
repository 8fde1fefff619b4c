/*
 * Runs a voice or video call as a system overlay window that switches between a full-screen call
 * screen and a small draggable window. Call state lives in a VoiceVideoCallModel stored through
 * CallPreferencesUtils, and most methods re-read and re-save it, so a service created again
 * mid-call resumes from those flags. onCreate reads the model, subscribes to MQTT call topics and
 * an RxEventBus stream, then setupCallView rings, sends an invite, or joins the RtcEngine channel.
 * Engine callbacks are posted to the main looper to start the call timer and attach video
 * surfaces. Hang-up buttons, a remote user going offline, MQTT end or reject messages, bus events
 * and network loss all lead to stopSelf, and onDestroy then unregisters receivers and removes the
 * overlay.
 */
package com.norrerex.callsdk.pip;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.mqtt.NorrerexConnectionHandler;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.callsdk.NorrerexCall;
import com.norrerex.callsdk.R;
import com.norrerex.callsdk.VoiceVideoCallUtils;
import com.norrerex.callsdk.interfaces.NetworkStateReceiverListener;
import com.norrerex.callsdk.interfaces.OnRtcEngineInterface;
import com.norrerex.callsdk.model.VoiceVideoCallModel;
import com.norrerex.callsdk.receiver.NetworkStateReceiver;
import com.norrerex.callsdk.utils.CallPreferencesUtils;
import com.norrerex.callsdk.utils.CallUtils;
import com.norrerex.uisdk.NorrerexMainActivity;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.ImageLoader;
import com.norrerex.uisdk.utils.PermissionsUtils;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Acts as the MQTT connection handler, the engine callback target and the network listener at
 * once, so all three event sources drive the same call screen and flags.
 */
public class VideoService extends Service implements NorrerexConnectionHandler,
        OnRtcEngineInterface, NetworkStateReceiverListener {

    /**
     * The receiver below matches actions by index: 0 is a wired headset plug, 1 the older
     * Bluetooth headset action string, and 2 the Bluetooth connection-state change. Reordering the
     * array would read the wrong state extra for each action.
     */
    public static final String[] HEADPHONE_ACTIONS = { Intent.ACTION_HEADSET_PLUG,
            "android.bluetooth.headset.action.STATE_CHANGED", BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED };
    /**
     * Set in onCreate from the API level and reused every time showFullWindow or
     * showSmallSizeWindow builds new window params.
     */
    protected static int WINDOW_MANAGER_OVERLAY_TYPE;
    /**
     * Milliseconds allowed between ACTION_DOWN and ACTION_UP on the small window for the touch to
     * count as a tap that restores the full window.
     */
    private static final int MAX_CLICK_DURATION = 200;
    /**
     * Either "voice" or "video". It decides which buttons show, whether video is set up and how
     * audio is routed. onCreate overwrites it from the stored model.
     */
    private String callType = "voice";
    /**
     * Read once when the service object is built. It is used in MQTT topic names and payloads, and
     * is compared with payload user ids.
     */
    private final String selfId = Norrerex.getInstance().getCurrentUserId();
    private RtcEngine mRtcEngine;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    /**
     * Last position of the small window. It is kept here because both window modes replace params
     * with a new object, which would otherwise lose the dragged position.
     */
    private int x = 0, y = 0;
    /**
     * Last headset or Bluetooth state reported by the receiver, where 0 means disconnected or
     * unplugged. A video call routes audio to the speaker only while this is 0.
     */
    private int state = 0;
    /**
     * Screen size minus the small window's 130dp by 180dp. For example, a 1080 px wide screen at
     * density 3 gives 1080 - 390 = 690.
     */
    private int maxAllowXPosition, maxAllowYPosition;
    private long startClickTime;
    /**
     * Resource ids, not resolved colors; setImageBackgroundColor resolves them. backgroundColor is
     * switched by setupRemoteVideo and onRemoteUserLeft before the icons are redrawn.
     */
    private int backgroundColor = R.color.pm_black_translucent;
    private int selectedColor = R.color.pm_transparent_white;
    private int selectedIconColor = R.color.pm_black;
    private boolean isSmallScreen = false;
    /**
     * Lets only the first minimize set top-start gravity on the new small-window params.
     */
    private boolean isFirstTimeMinimized = true;
    private boolean isSpeakerOn = false;
    private boolean isMicroPhoneMuted = false;
    private boolean isVideoEnabled = true;
    /**
     * Set true by startCallDuration. It stops the first-video and user-joined callbacks from
     * setting up the call twice, and it enables the tap-to-toggle controls.
     */
    private boolean isCallConnected = false;
    /**
     * isCallStarted turns true in startCallDuration. Together with isOutgoingCall it picks the
     * call status reported when the call ends: outgoing, incoming or missed.
     */
    private boolean isOutgoingCall = false, isCallStarted = false;
    private User customerModel;
    private NorrerexUtils norrerexUtils;
    private String channelName;
    /**
     * Maps each subscribed MQTT topic to the event name that onRealTimeDataUpdate switches on.
     * onConnected subscribes to every key again.
     */
    private Map<String, String> SUBSCRIBED_TOPICS;
    private Context mContext;
    private View root;
    private int smallWindowWidth, smallWindowHeight;
    /**
     * These are the views' own layout param objects, so adding rules or margins to them changes
     * those views directly.
     */
    private RelativeLayout.LayoutParams localVideoContainerParam;
    private RelativeLayout.LayoutParams imageViewParam;
    /**
     * Holds the most recent local preview surface, which the window-size methods show and hide.
     * setupRemoteVideo uses its own local variable for the remote surface.
     */
    private SurfaceView surfaceView;
    private VoiceVideoCallUtils voiceVideoCallUtils;
    /**
     * RxEventBus subscription from addSubscriberOnCallAction. It is disposed in onDestroy so bus
     * events stop reaching a stopped service.
     */
    private Disposable disposable;
    /**
     * Numeric user id for the engine channel, chosen by generateSelfUid and used for both joining
     * and the local video canvas.
     */
    private int selfUID;
    private LockScreenReceiver lockScreenReceiver;
    private HardwareKeyWatcher hardwareKeyWatcher;
    private ImageLoader mImageLoader;
    private NetworkStateReceiver networkStateReceiver;
    private NetworkStateReceiverListener networkStateReceiverListener;
    /**
     * ButterKnife fills these bound views from the inflated root in onCreate, so they are null
     * until ButterKnife.bind runs.
     */
    @BindView(R.id.callHangUp)
    ImageView ivCallHangUp;
    @BindView(R.id.callPickUp)
    ImageView ivCallPickUp;
    @BindView(R.id.cameraFlip)
    ImageView ivCameraFlip;
    @BindView(R.id.callCancel)
    ImageView ivCancelCall;
    @BindView(R.id.callOptionsView)
    View callOptionsView;
    @BindView(R.id.callPickOrCancelView)
    View callPickCancelView;
    @BindView(R.id.activity_voice_video_call)
    View mainView;
    @BindView(R.id.callMute)
    ImageView ivMuteUnMute;
    @BindView(R.id.minimize)
    ImageView ivMinimize;
    @BindView(R.id.enableDisableVideo)
    ImageView ivVideoEnableDisable;
    @BindView(R.id.speaker)
    ImageView ivSpeaker;
    @BindView(R.id.user_image_view)
    CircularImageView ivUserImage;
    @BindView(R.id.user_name_view)
    TextView tvUserName;
    @BindView(R.id.status)
    Chronometer tvCallStatus;
    @BindView(R.id.helperText)
    TextView helperText;
    @BindView(R.id.local_video_view_container)
    FrameLayout flLocalVideoView;
    @BindView(R.id.remote_video_view_container)
    FrameLayout flRemoteVideoView;
    /**
     * Follows headset and Bluetooth changes and re-applies the speaker route. It runs only while a
     * call model with a call type is stored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wired plug reports state 1 when plugged and 0 when unplugged.
            if (intent.getAction().equals(HEADPHONE_ACTIONS[0])) {
                state = intent.getIntExtra("state", 0);
                Logcat.d(VideoService.class, "***1***  state: " + state);
            }
            // The Bluetooth extras follow BluetoothProfile states: 0 disconnected, 1 connecting, 2
            // connected, 3 disconnecting.
            if (intent.getAction().equals(HEADPHONE_ACTIONS[1])) {
                state = intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0);
                Logcat.d(VideoService.class, "***2***  state: " + state);
            }
            if (intent.getAction().equals(HEADPHONE_ACTIONS[2])) {
                state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                Logcat.d(VideoService.class, "***3***  state: " + state);
            }
            VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);

            // With no active call stored, the receiver unregisters itself and changes nothing.
            if (voiceVideoCallModel == null || voiceVideoCallModel.getCallType() == null
                    || voiceVideoCallModel.getCallType().isEmpty()) {
                unregisterReceiver(broadcastReceiver);
                return;
            }

            // A connecting or connected headset forces the earpiece route. After a disconnect, a
            // video call goes back to the speaker and a voice call keeps its previous choice.
            // State 3 leaves the flag as it was.
            if (state == 1 || state == 2) {
                isSpeakerOn = false;
            } else if (state == 0) {
                isSpeakerOn = voiceVideoCallModel.getCallType().equals("video") || isSpeakerOn;
            }

            // The icon and the engine route are both applied on every broadcast, even when the
            // flag did not change.
            setSpeakerIcon();
            mRtcEngine.setEnableSpeakerphone(isSpeakerOn);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it; only a new start brings the
        // call screen back.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        mContext = getApplicationContext();
        // Runs before any null check, so it needs a stored call model to be present.
        generateSelfUid();

        // Connectivity changes reach networkUnavailable, which ends the call when no network
        // remains.
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // This receiver, the connectivity receiver and the headset receiver are all registered
        // before the early return below, which lets onDestroy unregister them in every case.
        registerLockScreenReceiver();

        // From Android O, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            WINDOW_MANAGER_OVERLAY_TYPE = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            WINDOW_MANAGER_OVERLAY_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        Display display = windowManager.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        maxAllowXPosition = displaySize.x - getResources().getDimensionPixelSize(R.dimen.dimen_130dp);
        maxAllowYPosition = displaySize.y - getResources().getDimensionPixelSize(R.dimen.dimen_180dp);
        Logcat.d(VideoService.class, "maxAllowXPosition: " + maxAllowXPosition + ", maxAllowYPosition: " + maxAllowYPosition);

        // Initial full-screen params. Show-when-locked and turn-screen-on let an incoming call
        // appear over the lock screen.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WINDOW_MANAGER_OVERLAY_TYPE,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        // Default small-window position: 16 px from the left and 16 px below the status bar. For
        // example, a 72 px status bar gives y = 88. Copying it to x and y makes the first minimize
        // start there.
        params.x = 16;
        params.y = 16 + GlobalFunctionsUtil.getStatusBarHeight(getResources());
        x = params.x;
        y = params.y;

        // Home and recent-apps presses shrink the call to the small window instead of leaving it
        // full screen over other apps.
        hardwareKeyWatcher = new HardwareKeyWatcher(this);
        hardwareKeyWatcher.setOnHardwareKeysPressedListener(new HardwareKeyWatcher.OnHardwareKeysPressedListener() {
            @Override
            public void onHomePressed() {
                showSmallSizeWindow();
            }

            @Override
            public void onRecentAppsPressed() {
                showSmallSizeWindow();
            }
        });
        hardwareKeyWatcher.startWatch();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; it becomes visible only when addView attaches it as the
        // overlay at the end of onCreate.
        root = inflater.inflate(R.layout.pm_activity_voice_video_call, null);
        // Must run before initViews or any other method that touches a bound view.
        ButterKnife.bind(this, root);
        mImageLoader = new ImageLoader(mContext);
        voiceVideoCallUtils = VoiceVideoCallUtils.getInstance(mContext);
        mRtcEngine = voiceVideoCallUtils.getRtcEngine();
        norrerexUtils = NorrerexUtils.getInstance();

        // Directs engine callbacks such as user joined, first remote video and user offline to
        // this service.
        voiceVideoCallUtils.setOnRtcEngineInterface(this);

        Norrerex.addConnectionHandler(this);
        SUBSCRIBED_TOPICS = new ConcurrentHashMap<>();
        addSubscriberOnCallAction();
        // One filter holds all three headset actions, matching the index checks in the receiver.
        IntentFilter intentFilter = new IntentFilter();
        for (String action : HEADPHONE_ACTIONS) {
            intentFilter.addAction(action);
        }

        Logcat.d(VideoService.class, "onCreate");

        VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
        this.registerReceiver(this.broadcastReceiver, intentFilter);

        if (voiceVideoCallModel == null || voiceVideoCallModel.getCallType() == null
                || voiceVideoCallModel.getCallType().isEmpty()
                || voiceVideoCallModel.getChannelName() == null
                || voiceVideoCallModel.getChannelName().isEmpty()) {
            // Returning here skips addView, so onDestroy removes no view but still stops the rest.
            stopSelf();
            return;
        }

        // Restores the flags a previous instance saved, so the mute, speaker and video buttons
        // keep their state.
        isOutgoingCall = voiceVideoCallModel.isOutgoingCall();
        isSpeakerOn = voiceVideoCallModel.isSpeakerOn();
        isMicroPhoneMuted = voiceVideoCallModel.isMicroPhoneMuted();
        isVideoEnabled = voiceVideoCallModel.isVideoEnabled();
        customerModel = voiceVideoCallModel.getReceiverModel();

        callType = voiceVideoCallModel.getCallType();
        if (callType == null || callType.isEmpty()) {
            callType = "video";
        }

        // channelName must be set before setSubscribers, which builds the topic names from this
        // field.
        channelName = voiceVideoCallModel.getChannelName();
        setSubscribers(voiceVideoCallModel);

        // Before the call has started, a voice call applies the saved speaker choice. An incoming
        // call starts its ringtone only if the stored flag shows it is not already ringing, and
        // the flag is saved so a recreated service does not ring again.
        if (!voiceVideoCallModel.isCallStarted()) {
            if (null != mRtcEngine && callType.equals("voice")) {
                mRtcEngine.setEnableSpeakerphone(isSpeakerOn);
            }

            if (!isOutgoingCall && !voiceVideoCallModel.isCallToneRinging()) {
                voiceVideoCallModel.setCallToneRinging(true);
                voiceVideoCallUtils.playRingtoneForIncomingCall(mContext);
                CallPreferencesUtils.setVoiceVideoCallModel(mContext, voiceVideoCallModel);
            }
        }

        // initViews needs the bound views. For video, showActionButtons(false, false) sets
        // isSpeakerOn to true over the restored value. checkPermissionAndInitializeView then joins
        // or rings, and the overlay is attached last, once it is fully set up.
        initViews();
        setDataInView();
        showActionButtons(false, false);
        checkMinimizeButtonVisibility();
        checkPermissionAndInitializeView();
        addTouchListener();
        root.setFocusableInTouchMode(true);

        // While the full window has focus, releasing back minimizes the call instead of closing
        // it.
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logcat.d(VideoService.class, "keyCode:" + keyCode + ",event:" + event);
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    showSmallSizeWindow();
                }
                // Returning true for every key consumes all key events while the overlay has
                // focus, not only back.
                return true;
            }
        });

        // Attaches the overlay; from here, updateViewLayout in the resize methods can work on
        // root.
        windowManager.addView(root, params);
    }

    /**
     * Outgoing calls pick a uid from 100 to 1000 ((int)(random * 901) gives 0 to 900, plus 100).
     * Incoming calls pick from 1001 to 10000 (0 to 8999, plus 1001). The two ranges do not
     * overlap, so caller and receiver uids never match.
     */
    private void generateSelfUid() {
        VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
        Log.e("Model", String.valueOf(voiceVideoCallModel.isOutgoingCall()));
        if (voiceVideoCallModel.isOutgoingCall()) {
            selfUID = (int) (Math.random() * 901) + 100;
        } else {
            selfUID = (int) (Math.random() * 9000) + 1001;
        }
        Log.e("SelfId", selfId);
        Log.e("SelfUID", String.valueOf(selfUID));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        networkStateReceiver.removeListener(this);
        this.unregisterReceiver(networkStateReceiver);
        // Call topics come back to this device too; a stopped call screen must not act on them.
        Norrerex.removeConnectionHandler(this);

        Logcat.d(VideoService.class.getSimpleName(), "onDestroy, Service Destroyed");
        if (disposable != null) {
            disposable.dispose();
        }
        try {
            if (root.getParent() != null)
                windowManager.removeView(root);
            hardwareKeyWatcher.stopWatch();
            unregisterReceiver(lockScreenReceiver);
            unregisterReceiver(this.broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        voiceVideoCallUtils.cancelCallNotification(true);
        Logcat.d(VideoService.class.getSimpleName(), "onTaskRemoved, ClearFromRecentService");
    }

    @OnClick(R.id.enableDisableVideo)
    void onVideoEnableDisable() {
        isVideoEnabled = !isVideoEnabled;
        setVideoEnabledIcon();
    }

    @OnClick(R.id.speaker)
    void onSpeakerOnOffClick() {
        isSpeakerOn = !isSpeakerOn;
        setSpeakerIcon();
        if (null != mRtcEngine) {
            VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
            voiceVideoCallModel.setSpeakerOn(isSpeakerOn);
            CallPreferencesUtils.setVoiceVideoCallModel(mContext, voiceVideoCallModel);
            mRtcEngine.setEnableSpeakerphone(isSpeakerOn);
        }
    }

    @OnClick(R.id.callHangUp)
    void onCallHangupClicked() {
        terminateCall(true);
    }

    @OnClick(R.id.callCancel)
    void onCallCancelClicked() {
        terminateCall(true);
    }

    @OnClick(R.id.callMute)
    void onMicroPhoneOnOffClicked() {
        isMicroPhoneMuted = !isMicroPhoneMuted;
        VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
        voiceVideoCallModel.setMicroPhoneMuted(isMicroPhoneMuted);
        CallPreferencesUtils.setVoiceVideoCallModel(mContext, voiceVideoCallModel);

        setMicroPhoneIcon();
        if (null != mRtcEngine) {
            mRtcEngine.muteLocalAudioStream(isMicroPhoneMuted);
        }
    }

    @OnClick(R.id.cameraFlip)
    void onCameraFlipClicked() {
        if (null != mRtcEngine && isVideoEnabled) {
            mRtcEngine.switchCamera();
        }
    }

    @OnClick(R.id.remote_video_view_container)
    void onRemoteVideoScreenClicked() {
        if (isCallConnected && callType.equals("video")) {
            Logcat.d(VideoService.class, "onRemoteVideoScreenClicked");

            if (ivCallHangUp.getVisibility() == View.VISIBLE) {
                callOptionsView.setVisibility(View.GONE);
                ivCallHangUp.setVisibility(View.GONE);
                ivMinimize.setVisibility(View.GONE);
                localVideoContainerParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            } else {
                callOptionsView.setVisibility(View.VISIBLE);
                ivCallHangUp.setVisibility(View.VISIBLE);
                checkMinimizeButtonVisibility();
                localVideoContainerParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }
        }
    }

    @OnClick(R.id.minimize)
    void onMinimizeClicked() {
        showSmallSizeWindow();
    }

    @OnClick(R.id.callPickUp)
    void onCallPickClicked() {
        joinCallOnPickUp();
    }

    /**
     * The status text is "ringing" for an outgoing call the receiver has acknowledged,
     * "connecting" for an outgoing call not yet started, and "incoming" otherwise. A call that has
     * started later replaces this text with the timer.
     */
    private void initViews() {
        localVideoContainerParam = (RelativeLayout.LayoutParams) flLocalVideoView.getLayoutParams();
        imageViewParam = (RelativeLayout.LayoutParams) ivUserImage.getLayoutParams();
        VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
        tvCallStatus.setText((voiceVideoCallModel.isOutgoingCall() && voiceVideoCallModel.isRinging()) ? mContext.getResources().getString(R.string.pm_ringing) :
                ((voiceVideoCallModel.isOutgoingCall() && !voiceVideoCallModel.isCallStarted()) ? mContext.getResources().getString(R.string.pm_connecting) + " ..." :
                        mContext.getResources().getString(R.string.pm_incoming) + " ..."));

        // Hang-up and cancel get the hang-up color and pick-up gets light green, all with white
        // icons; showOptionsIcon colors the option buttons.
        setImageBackgroundColor(ivCancelCall, R.color.pm_call_hangup_color, R.color.pm_white);
        setImageBackgroundColor(ivCallHangUp, R.color.pm_call_hangup_color, R.color.pm_white);
        setImageBackgroundColor(ivCallPickUp, R.color.pm_light_green, R.color.pm_white);
        showOptionsIcon();
    }

    /**
     * Dragging the helper text moves the small window, and a short tap restores the full window.
     */
    private void addTouchListener() {
        helperText.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the window position and the raw touch point on press, so each
                        // move is measured from here and not from the last move.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A short press counts as a click and restores the full window.
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        // A drag that ends within 200 ms also counts as a tap and restores the
                        // full window.
                        if (clickDuration <= MAX_CLICK_DURATION) {
                            helperText.setVisibility(View.GONE);
                            showFullWindow();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Example: a press at raw x 300 with params.x 16, moved to raw x 420,
                        // gives Xdiff 120 and a window x of 136.
                        int Xdiff = (int) (event.getRawX() - initialTouchX);
                        int Ydiff = (int) (event.getRawY() - initialTouchY);
                        int targetXPosition = initialX + Xdiff;
                        int targetYPosition = initialY + Ydiff;
                        params.x = targetXPosition;
                        params.y = targetYPosition;
                        // x and y follow the drag so a later minimize puts the window back where
                        // it was left.
                        x = params.x;
                        y = params.y;
                        windowManager.updateViewLayout(root, params);
                        return true;
                }
                // Other touch actions are not consumed.
                return false;
            }
        });
    }

    /**
     * Reacts to call actions posted on the RxEventBus, such as answering, opening or closing the
     * screen, and end or reject notices.
     */
    private void addSubscriberOnCallAction() {
        disposable = RxEventBus.getInstance().getEvents().subscribe(new Consumer<CallScreenEvent>() {
            @Override
            public void accept(CallScreenEvent callScreenEvent) {
                Logcat.d(VideoService.class, "RxEventBus accept CallAction : " + callScreenEvent.getCallAction());
                switch (callScreenEvent.getCallAction()) {
                    case "com.socialengineaddons.messenger.action_answer_call":
                        // Joins before expanding, so an answer from the small window shows the
                        // full in-call screen.
                        joinCallOnPickUp();
                        helperText.setVisibility(View.GONE);
                        showFullWindow();
                        break;
                    case "call_event_open":
                        helperText.setVisibility(View.GONE);
                        showFullWindow();
                        break;

                    case "call_event_close":
                        // The engine outlives this service, so it leaves the channel as the
                        // hang-up button does; the next call could not join otherwise.
                        if (null != mRtcEngine) {
                            mRtcEngine.leaveChannel();
                        }
                        // Runs after leaving the channel and before stopping, for a call accepted
                        // on another device.
                        voiceVideoCallUtils.cancelCallIfCallAcceptedOnOtherDevice();
                        stopSelf();
                        break;
                    case "end":
                        // The isCallEnded guard makes end handling run once even if both this
                        // event and the MQTT end topic arrive. The status is outgoing for a
                        // caller, incoming for an answered incoming call, and missed for an
                        // unanswered one.
                        if (!voiceVideoCallUtils.isCallEnded()) {
                            terminateCall(false);
                            updateCallStatus((isOutgoingCall ? CallUtils.OUTGOING_CALL : ((isCallStarted) ? CallUtils.INCOMING_CALL : CallUtils.MISSED_CALL)), voiceVideoCallUtils.getCallTime());
                            // Resetting the call time after reporting its duration keeps the next
                            // call's timer from starting at this call's value.
                            voiceVideoCallUtils.resetCallTime();
                            voiceVideoCallUtils.setCallEnded(true);
                        }

                        break;
                    case "reject":

                        // A reject ends the call without the cancelled notification and reports a
                        // rejected status with zero duration.
                        terminateCall(false);
                        updateCallStatus(CallUtils.REJECTED_CALL, 0);
                        break;
                    case "received":
                        // Only the ringing flag changes here; the status text is updated by the
                        // MQTT received handler.
                        voiceVideoCallUtils.setRinging(true);
                        break;

                    case "call_invite":
                        break;

                }
            }
        });
    }

    /**
     * Expects a GradientDrawable background, and the cast fails on any other background. mutate()
     * keeps the color change from reaching other views that share the same drawable. SRC_ATOP
     * tints only the icon's opaque pixels.
     */
    private void setImageBackgroundColor(ImageView imageView, int backgroundColorInt, int iconColor) {
        GradientDrawable drawable = (GradientDrawable) imageView.getBackground();
        drawable.mutate();
        drawable.setColor(ContextCompat.getColor(mContext, backgroundColorInt));
        drawable.setStroke(mContext.getResources().getDimensionPixelSize(R.dimen.dimen_0dp), ContextCompat.getColor(mContext, R.color.pm_transparent));
        imageView.setColorFilter(ContextCompat.getColor(mContext, iconColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Minimize is hidden only when neither the messenger activity flag nor the app-active flag is
     * set, and shown otherwise.
     */
    private void checkMinimizeButtonVisibility() {
        if (!NorrerexMainActivity.IS_MESSENGER_ACTIVE && !norrerexUtils.isAppActive()) {
            ivMinimize.setVisibility(View.GONE);
        } else {
            ivMinimize.setVisibility(View.VISIBLE);
        }
    }

    /**
     * showCallAction true gives the incoming layout with pick-up and hang-up. Otherwise the
     * in-call options show, with speaker and cancel for voice, or camera flip, video toggle and
     * hang-up for video. The second parameter does not affect the result.
     */
    private void showActionButtons(boolean showCallAction, boolean isCallActionFragVisible) {
        VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
        if (showCallAction) {
            ivCallHangUp.setVisibility(View.VISIBLE);
            ivCallPickUp.setVisibility(View.VISIBLE);
            callOptionsView.setVisibility(View.GONE);
        } else {
            callOptionsView.setVisibility(View.VISIBLE);
            ivCallPickUp.setVisibility(View.GONE);
            if (callType.equals("voice")) {
                ivSpeaker.setVisibility(View.VISIBLE);
                ivCancelCall.setVisibility(View.VISIBLE);
                ivCallHangUp.setVisibility(View.GONE);
                ivCameraFlip.setVisibility(View.GONE);
                ivVideoEnableDisable.setVisibility(View.GONE);
            } else {
                ivCameraFlip.setVisibility(View.VISIBLE);
                ivVideoEnableDisable.setVisibility(View.VISIBLE);
                ivCallHangUp.setVisibility(View.VISIBLE);
                ivSpeaker.setVisibility(View.GONE);
                ivCancelCall.setVisibility(View.GONE);
                // A video call layout always turns the speaker flag on, overriding any saved
                // choice.
                isSpeakerOn = true;
            }
        }
    }

    /**
     * Redraws all four option icons. setVideoEnabledIcon also sets the engine's local video and
     * saves the model each time.
     */
    private void showOptionsIcon() {
        setMicroPhoneIcon();
        setSpeakerIcon();
        setVideoEnabledIcon();
        setCameraFlipIcon();
    }

    /**
     * Applies the flag to the engine and saves it, then colors the icon: plain when video is on,
     * highlighted when it is off.
     */
    private void setVideoEnabledIcon() {
        if (null != mRtcEngine) {
            mRtcEngine.enableLocalVideo(isVideoEnabled);
        }
        VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
        voiceVideoCallModel.setVideoEnabled(isVideoEnabled);
        CallPreferencesUtils.setVoiceVideoCallModel(mContext, voiceVideoCallModel);
        if (isVideoEnabled) {
            setImageBackgroundColor(ivVideoEnableDisable, backgroundColor, R.color.pm_white);
        } else {
            setImageBackgroundColor(ivVideoEnableDisable, selectedColor, selectedIconColor);
        }
    }

    private void setCameraFlipIcon() {
        setImageBackgroundColor(ivCameraFlip, backgroundColor, R.color.pm_white);
    }

    /**
     * Highlighted colors mean the speaker is on.
     */
    private void setSpeakerIcon() {
        if (isSpeakerOn) {
            setImageBackgroundColor(ivSpeaker, selectedColor, selectedIconColor);
        } else {
            setImageBackgroundColor(ivSpeaker, backgroundColor, R.color.pm_white);
        }
    }

    /**
     * Highlighted colors mean the microphone is muted.
     */
    private void setMicroPhoneIcon() {
        if (isMicroPhoneMuted) {
            setImageBackgroundColor(ivMuteUnMute, selectedColor, selectedIconColor);
        } else {
            setImageBackgroundColor(ivMuteUnMute, backgroundColor, R.color.pm_white);
        }
    }

    /**
     * Also runs from setupCallView when the model shows the call was already picked up, and from
     * the bus answer action.
     */
    private void joinCallOnPickUp() {
        Logcat.d(VideoService.class, "joinCallOnPickUp");
        voiceVideoCallUtils.stopRingtoneAndPlayer();
        ivCallPickUp.setVisibility(View.GONE);
        showActionButtons(false, true);
        joinChannel();
    }

    /**
     * Buttons stop taking clicks so repeated taps during teardown do nothing. The engine leaves
     * the channel, the notification is cancelled, and stopSelf leads to onDestroy.
     */
    private void terminateCall(boolean showCancelledNotification) {
        ivMuteUnMute.setClickable(false);
        ivCancelCall.setClickable(false);
        ivSpeaker.setClickable(false);
        if (null != mRtcEngine) {
            mRtcEngine.leaveChannel();
        }
        voiceVideoCallUtils.cancelCallNotification(showCancelledNotification);
        stopSelf();
    }

    /**
     * A picture loads only for a non-empty URL that is not the literal text "null" and a receiver
     * who has not blocked the user; otherwise the circle shows the display name with the profile
     * color.
     */
    private void setDataInView() {
        if (customerModel.getProfileImageUrl() != null
                && !customerModel.getProfileImageUrl().isEmpty()
                && !customerModel.getProfileImageUrl().equals("null")
                && !customerModel.isBlockedByReceiver()) {
            ivUserImage.hideText();
            mImageLoader.setUserImage(customerModel.getProfileImageUrl(), ivUserImage);
        } else {
            ivUserImage.showText(customerModel.getDisplayName(), customerModel.getProfileColor());
        }

        tvUserName.setText(customerModel.getDisplayName().trim());
    }

    /**
     * Video needs microphone, camera and storage permission, and voice only the microphone.
     * Without them setupCallView never runs, so nothing joins or rings.
     */
    private void checkPermissionAndInitializeView() {
        if (callType.equals("video")) {
            if (PermissionsUtils.checkManifestPermission(mContext, Manifest.permission.RECORD_AUDIO)
                    && PermissionsUtils.checkManifestPermission(mContext, Manifest.permission.CAMERA)
                    && PermissionsUtils.checkManifestPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                setupCallView();
            }
        } else {
            if (PermissionsUtils.checkManifestPermission(mContext, Manifest.permission.RECORD_AUDIO)) {
                setupCallView();
            }
        }
    }

    /**
     * The ongoing notification and outgoing-call setup run only while the model is not marked
     * ongoing, so a recreated service skips them. It then sets up video and picks one of five
     * start paths from the stored flags.
     */
    private void setupCallView() {
        VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
        Logcat.d(VideoService.class, "setupCallView, voiceVideoCallModel: " + voiceVideoCallModel.toString());

        if (!voiceVideoCallModel.isOngoingCall()) {
            voiceVideoCallUtils.showNotificationForOngoingCall();
            if (isOutgoingCall) {
                voiceVideoCallUtils.makeOutgoingCall(channelName, customerModel.getId(), callType);
            }
        }
        if (callType.equals("video")) {
            smallWindowWidth = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_130dp);
            smallWindowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_180dp);
            setupVideoProfile();
            // Before the call starts, the preview fills the remote container at full screen. A
            // call already started shows it in the small local container and hides the name,
            // status and picture.
            if (!voiceVideoCallModel.isCallStarted()) {
                setupLocalVideo(flRemoteVideoView);
            } else {
                tvUserName.setVisibility(View.GONE);
                tvCallStatus.setVisibility(View.GONE);
                ivUserImage.setVisibility(View.GONE);
                setupLocalVideo(flLocalVideoView);
            }
        } else {
            smallWindowWidth = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_130dp);
            smallWindowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_180dp);
            // A voice call turns video off in the engine, so only audio is sent.
            mRtcEngine.disableVideo();
        }

        // An already started call resumes, joins and continues the timer from the saved call time.
        if (voiceVideoCallModel.isCallStarted()) {
            showActionButtons(false, false);
            ivCallPickUp.setVisibility(View.GONE);
            joinChannel();
            startCallDuration(voiceVideoCallUtils.getCallTime());
        } else if (isOutgoingCall && voiceVideoCallModel.isOngoingCall()) {
            showActionButtons(false, false);
            ivCallPickUp.setVisibility(View.GONE);
            joinChannel();
        } else if (isOutgoingCall) {
            showActionButtons(false, false);
            // The first time an outgoing call reaches this point, it plays the ringback tone,
            // saves the ringing flag, publishes the invite and starts the call handler. The
            // channel is joined in every outgoing case.
            if (!voiceVideoCallModel.isCallToneRinging()) {
                voiceVideoCallModel.setCallToneRinging(true);
                voiceVideoCallUtils.playMediaPlayer(mContext);
                CallPreferencesUtils.setVoiceVideoCallModel(mContext, voiceVideoCallModel);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Send the call invite to the receiver over MQTT
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("callId", channelName);
                            jsonObject.put("type", callType);
                            // The caller's name and picture come from the cached logged-in user,
                            // keyed by selfId.
                            User loggedUser = norrerexUtils.getCacheManagerInstance().get("logged_in_user_cache" + selfId, User.class).getCachedObject();
                            jsonObject.put("userId", loggedUser.getId());
                            jsonObject.put("displayName", loggedUser.getDisplayName());
                            jsonObject.put("profileImageUrl", loggedUser.getProfileImageUrl());
                            jsonObject.put("deviceType", "android");
                            Norrerex.publishMqttData("users/" + customerModel.getId() + "/call/invite", jsonObject);

                            Logcat.d(VideoService.class, "setupCallView, voiceVideoCallModel: " + voiceVideoCallModel.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                thread.start();
                voiceVideoCallUtils.startCallHandler();
            }
            ivCallPickUp.setVisibility(View.GONE);
            joinChannel();
        } else if (voiceVideoCallModel.isCallPickedUp()) {
            // The stored picked-up flag lets a recreated service join directly instead of ringing
            // again.
            joinCallOnPickUp();
        } else {
            // An incoming call still ringing shows pick-up and hang-up, and tells the caller the
            // call arrived.
            showActionButtons(true, false);
            ivCallPickUp.setVisibility(View.VISIBLE);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Tell the caller over MQTT that the call was received
                    if (!CallPreferencesUtils.getVoiceVideoCallModel(mContext).isOutgoingCall()) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("userId", voiceVideoCallModel.getReceiverModel().getId());
                            jsonObject.put("requesterId", selfId);
                            jsonObject.put("deviceType", "android");
                            Norrerex.publishMqttData("calls/" + channelName + "/received", jsonObject);

                            Logcat.d(VideoService.class, "setupCallView, voiceVideoCallModel: " + voiceVideoCallModel.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            thread.start();
        }
    }

    /**
     * A caller listens for end, received, reject and accept on the channel's topics; a receiver
     * listens only for end. Each topic maps to the event name used in onRealTimeDataUpdate.
     */
    private void setSubscribers(VoiceVideoCallModel voiceVideoCallModel) {
        if (voiceVideoCallModel.isOutgoingCall()) {
            SUBSCRIBED_TOPICS.put("calls/" + channelName + "/end", "call_end");
            SUBSCRIBED_TOPICS.put("calls/" + channelName + "/received", "call_received");
            SUBSCRIBED_TOPICS.put("calls/" + channelName + "/reject", "call_reject");
            SUBSCRIBED_TOPICS.put("calls/" + channelName + "/accept", "call_accept");

            for (Map.Entry<String, String> entry : SUBSCRIBED_TOPICS.entrySet()) {
                Norrerex.getInstance().addSubscriber(entry.getKey());
            }
        } else {
            SUBSCRIBED_TOPICS.put("calls/" + channelName + "/end", "call_end");
            for (Map.Entry<String, String> entry : SUBSCRIBED_TOPICS.entrySet()) {
                Norrerex.getInstance().addSubscriber(entry.getKey());
            }
        }
    }

    /**
     * Video is encoded in fixed portrait at 7 frames per second, using the stored width and
     * height.
     */
    private void setupVideoProfile() {

        mRtcEngine.enableVideo();

        VideoEncoderConfiguration.ORIENTATION_MODE orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT;
        // The resolution chosen in the settings (VideoResolutionsActivity), 720 x 1280 until one is.
        VideoEncoderConfiguration.VideoDimensions videoDimensions = new VideoEncoderConfiguration.VideoDimensions(
                mContext.getSharedPreferences("norrerex_pref_video_resolution", Context.MODE_PRIVATE).getInt("norrerex_video_resolution_width", 720),
                mContext.getSharedPreferences("norrerex_pref_video_resolution", Context.MODE_PRIVATE).getInt("norrerex_video_resolution_height", 1280));
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(videoDimensions, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7, 0, orientationMode);
        mRtcEngine.setVideoEncoderConfiguration(configuration);
    }

    /**
     * Each call adds a new renderer surface to the given container and binds it to selfUID.
     * Media-overlay z-order draws it above the remote surface. The preview starts before any
     * channel join.
     */
    private void setupLocalVideo(FrameLayout frameLayout) {
        Logcat.d(VideoService.class, "setupLocalVideo");
        frameLayout.setVisibility(View.VISIBLE);
        surfaceView = RtcEngine.CreateRendererView(mContext);
        surfaceView.setZOrderMediaOverlay(true);
        frameLayout.addView(surfaceView);

        mRtcEngine.setupLocalVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN,
                selfUID));
        mRtcEngine.startPreview();

        // If the window is small, the new preview stays hidden until showFullWindow makes it
        // visible.
        if (isSmallScreen) {
            frameLayout.setVisibility(View.GONE);
            surfaceView.setVisibility(View.GONE);
        }
    }

    private void joinChannel() {
        // Joins with no token; the channel name and selfUID are what the other side must match.
        mRtcEngine.joinChannel(null, channelName, "Extra Optional Data", selfUID);
    }

    /**
     * Hides the caller details, redraws the icons and shows the remote stream. The surface is
     * tagged with the uid so mute events can find it, and the call timer then starts.
     */
    private void setupRemoteVideo(int uid) {
        Logcat.d(VideoService.class, "setupRemoteVideo");

        backgroundColor = R.color.pm_black_translucent;
        tvUserName.setVisibility(View.GONE);
        tvCallStatus.setVisibility(View.GONE);
        ivUserImage.setVisibility(View.GONE);

        flRemoteVideoView.setVisibility(View.VISIBLE);
        flRemoteVideoView.removeAllViews();

        showOptionsIcon();

        if (flRemoteVideoView.getChildCount() >= 1) {
            return;
        }

        SurfaceView surfaceView = RtcEngine.CreateRendererView(mContext);
        flRemoteVideoView.addView(surfaceView);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        surfaceView.setTag(uid);
        startCallDuration(voiceVideoCallUtils.getCallTime());
    }

    /**
     * Marks the call connected and stops the ringtone. Voice calls use the speaker flag; video
     * calls use the speaker only when no headset state is reported.
     */
    private void startCallDuration(long baseTime) {
        Logcat.d(VideoService.class, "startCallDuration");
        isCallConnected = true;
        voiceVideoCallUtils.stopRingtoneAndPlayer();

        // Set audio route
        if (callType.equals("voice")) {
            mRtcEngine.setEnableSpeakerphone(isSpeakerOn);
        } else {
            mRtcEngine.setEnableSpeakerphone(state == 0);
        }

        VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);

        // The accept notice goes out once: only for an incoming call that was not already started,
        // so a resumed call does not send it again.
        if (!voiceVideoCallModel.isCallStarted() && !voiceVideoCallModel.isOutgoingCall()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Tell the caller over MQTT that the call was accepted
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("requesterId", selfId);
                        jsonObject.put("userId", voiceVideoCallModel.getReceiverModel().getId());
                        jsonObject.put("deviceType", "android");
                        Norrerex.publishMqttData("calls/" + channelName + "/accept", jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            thread.start();
        }

        // Saving started=true is what makes later instances take the resume path in setupCallView.
        voiceVideoCallModel.setCallStarted(true);
        CallPreferencesUtils.setVoiceVideoCallModel(mContext, voiceVideoCallModel);

        tvCallStatus.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Example: 3,725,000 ms elapsed gives hours 1, minutes 2 and seconds 5, shown as
                // "01:02:05". Under an hour, 65,000 ms shows as "01:05".
                long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                int hours = (int) (elapsedMillis / 3600000);
                int minutes = (int) (elapsedMillis - hours * 3600000) / 60000;
                int seconds = (int) (elapsedMillis - hours * 3600000 - minutes * 60000) / 1000;

                String callTime;
                if (hours == 0) {
                    callTime = ((minutes < 10) ? ("0" + minutes) : minutes) + ":" + ((seconds < 10) ? ("0" + seconds) : seconds);
                } else {
                    callTime = ((hours < 10) ? ("0" + hours) : hours) + ":" + ((minutes < 10) ? ("0" + minutes) : minutes) + ":" + ((seconds < 10) ? ("0" + seconds) : seconds);
                }
                chronometer.setText(callTime);
            }
        });
        tvCallStatus.setText("00:00");
        // The base is moved back by baseTime, so a resumed call keeps counting from its saved time
        // instead of from zero.
        tvCallStatus.setBase(SystemClock.elapsedRealtime() - baseTime);
        tvCallStatus.start();
        isOutgoingCall = voiceVideoCallModel.isOutgoingCall();
        isCallStarted = true;

        // A zero base means a fresh call, so only then are the ongoing notification and the
        // call-time handler started.
        if (baseTime == 0) {
            voiceVideoCallUtils.showNotificationForOngoingCall();
            voiceVideoCallUtils.startCallTimeHandler();
        }
    }

    /**
     * The remote user leaving ends the call without the cancelled notification. No call status is
     * published here.
     */
    private void onRemoteUserLeft() {
        backgroundColor = R.color.pm_black;
        showOptionsIcon();
        flRemoteVideoView.removeAllViews();
        terminateCall(false);
    }

    /**
     * Publishes the call record on a worker thread to the current user's update topic, with the
     * call id, start time, type, state and duration.
     */
    private void updateCallStatus(final String callState, final long callTime) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("callId", channelName);
                        jsonObject.put("createdAt", voiceVideoCallUtils.getCallStartTime());
                        jsonObject.put("type", callType);
                        jsonObject.put("state", callState);
                        jsonObject.put("duration", callTime);
                        jsonObject.put("userId", customerModel.getId());
                        Norrerex.publishMqttData("users/" + selfId + "/call/update", jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if already full screen. It saves the small-window position and rebuilds params
     * without the not-focusable flag, so the back key reaches root again. The incoming buttons
     * return only for an incoming call not yet started.
     */
    private void showFullWindow() {
        try {
            if (!isSmallScreen) {
                return;
            }

            isSmallScreen = false;
            imageViewParam.setMargins(0, mContext.getResources().getDimensionPixelSize(R.dimen.dimen_50dp), 0, 0);
            callPickCancelView.setVisibility(View.VISIBLE);
            callOptionsView.setVisibility(View.VISIBLE);
            flRemoteVideoView.setVisibility(View.VISIBLE);
            checkMinimizeButtonVisibility();
            VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
            showActionButtons(!voiceVideoCallModel.isOutgoingCall() && !isCallStarted, false);

            Logcat.d(VideoService.class, "showFullWindow");
            x = params.x;
            y = params.y;

            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WINDOW_MANAGER_OVERLAY_TYPE,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);

            windowManager.updateViewLayout(root, params);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            flRemoteVideoView.setLayoutParams(layoutParams);
            helperText.setVisibility(View.GONE);

            // The local preview returns only for a video call; the small local container shows
            // only once the call has started.
            if (callType.equals("video")) {
                if (isCallStarted) {
                    flLocalVideoView.setVisibility(View.VISIBLE);
                }
                surfaceView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if already small. The window shrinks to 130dp by 180dp at the saved position,
     * and the call controls and local preview are hidden so only the remote view and drag handle
     * remain.
     */
    private void showSmallSizeWindow() {
        try {
            if (isSmallScreen) {
                return;
            }

            isSmallScreen = true;
            Logcat.d(VideoService.class, "showSmallSizeWindow");
            imageViewParam.setMargins(0, mContext.getResources().getDimensionPixelSize(R.dimen.dimen_5dp), 0, 0);
            callPickCancelView.setVisibility(View.GONE);
            callOptionsView.setVisibility(View.GONE);
            flLocalVideoView.setVisibility(View.GONE);
            ivMinimize.setVisibility(View.GONE);
            flRemoteVideoView.setVisibility(View.VISIBLE);

            // Not focusable: the back key listener gets no events in this mode, and touches
            // outside the small window go to the windows beneath.
            params = new WindowManager.LayoutParams(smallWindowWidth,
                    smallWindowHeight,
                    WINDOW_MANAGER_OVERLAY_TYPE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);

            if (isFirstTimeMinimized) {
                params.gravity = Gravity.TOP | Gravity.START;
                isFirstTimeMinimized = false;
            }
            params.x = x;
            params.y = y;

            windowManager.updateViewLayout(root, params);

            Logcat.d(VideoService.class, "Coordinates are, x: " + x + ", y: " + y);

            // The remote container is resized to fill the small window exactly.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(smallWindowWidth, smallWindowHeight);

            flRemoteVideoView.setLayoutParams(layoutParams);
            helperText.setVisibility(View.VISIBLE);

            if (callType.equals("video")) {

                surfaceView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for screen-on, screen-off and user-present broadcasts; onDestroy unregisters it.
     */
    private void registerLockScreenReceiver() {
        lockScreenReceiver = new LockScreenReceiver();
        final IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        registerReceiver(lockScreenReceiver, filter);
    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        Logcat.d(VideoService.class, "onFirstRemoteVideoDecoded");
        if (!isCallConnected && callType.equals("video")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setupLocalVideo(flLocalVideoView);
                    setupRemoteVideo(uid);
                }
            });
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, String uid) {
        Logcat.d(VideoService.class, "onJoinChannelSuccess: " + channel + ", userId: " + uid);
        if (uid.equals(selfId) && callType.equals("voice")) {
            mRtcEngine.setEnableSpeakerphone(false);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        Logcat.d(VideoService.class, "onUserJoined, isCallConnected: " + isCallConnected);
        if (!isCallConnected && callType.equals("voice")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    startCallDuration(voiceVideoCallUtils.getCallTime());
                }
            });
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onRemoteUserLeft();
            }
        });
    }

    @Override
    public void onRemoteUserVideoMuted(int uid, final boolean muted) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SurfaceView surfaceView = (SurfaceView) flRemoteVideoView.getChildAt(0);

                Object tag = surfaceView != null ? surfaceView.getTag() : null;
                // The remote surface is hidden only when its tag matches the uid set in
                // setupRemoteVideo, so mute events for other users, or before any remote view, are
                // ignored.
                if (tag != null && (Integer) tag == uid) {
                    surfaceView.setVisibility(muted ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onRemoteUserVoiceMuted(int uid, boolean muted) {

    }

    @Override
    public void onConnected() {
        try {
            for (Map.Entry<String, String> entry : SUBSCRIBED_TOPICS.entrySet()) {
                Norrerex.getInstance().addSubscriber(entry.getKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRealTimeDataUpdate(String topic, String message) {
        try {
            Logcat.d(VideoService.class, "onRealTimeDataUpdate: " + topic);
            VoiceVideoCallModel voiceVideoCallModel = CallPreferencesUtils.getVoiceVideoCallModel(mContext);
            if (topic != null && SUBSCRIBED_TOPICS.containsKey(topic) && voiceVideoCallModel.getChannelName() != null && !voiceVideoCallModel.getChannelName().isEmpty()) {
                final JSONObject jsonObject = new JSONObject(message);
                Logcat.d(VideoService.class, "onMessageArrived, topic: " + topic + ", voiceVideoCallModel: " + voiceVideoCallModel.toString());

                switch (SUBSCRIBED_TOPICS.get(topic)) {
                    case "call_received": {
                        // Only a caller reacts: the status switches to ringing and the flag is
                        // saved on the main thread.
                        if (voiceVideoCallModel.isOutgoingCall()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    voiceVideoCallModel.setRinging(true);
                                    CallPreferencesUtils.setVoiceVideoCallModel(mContext, voiceVideoCallModel);
                                    tvCallStatus.setText(mContext.getResources().getString(R.string.pm_ringing));
                                }
                            });
                        }
                        break;
                    }


                    case "call_reject": {
                        // A caller sees a busy or rejected toast from the payload's busy flag and
                        // ends the call. A receiver ends it only when the payload's userId equals
                        // selfId. The rejected status is published in both cases.
                        if (voiceVideoCallModel.isOutgoingCall()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (jsonObject.optBoolean("busy")) {
                                        Toast.makeText(mContext, customerModel.getDisplayName() + " is busy on some another call", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(mContext, customerModel.getDisplayName() + " has rejected your call", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            terminateCall(false);
                        } else if (jsonObject.optString("userId").equals(selfId)) {
                            terminateCall(false);
                        }

                        updateCallStatus(CallUtils.REJECTED_CALL, 0);
                        break;
                    }

                    case "call_end": {
                        // The external handler is told about every end message, before the guard
                        // that makes the local teardown run only once.
                        if (NorrerexCall.getInstance().getOnCallEventHandler() != null) {
                            NorrerexCall.getInstance().getOnCallEventHandler().onCallEnd(voiceVideoCallModel.getChannelName(), jsonObject.optString("userId"));
                        }
                        if (!voiceVideoCallUtils.isCallEnded()) {
                            terminateCall(false);
                            updateCallStatus((isOutgoingCall ? CallUtils.OUTGOING_CALL : ((isCallStarted) ? CallUtils.INCOMING_CALL : CallUtils.MISSED_CALL)), voiceVideoCallUtils.getCallTime());
                            voiceVideoCallUtils.resetCallTime();
                            voiceVideoCallUtils.setCallEnded(true);
                        }

                        break;
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void networkAvailable() {

    }

    @Override
    public void networkUnavailable() {
        if (!GlobalFunctionsUtil.isNetworkAvailable(mContext)) {
            if (null != mRtcEngine) {
                mRtcEngine.leaveChannel();
            }
            voiceVideoCallUtils.cancelCallNotification(true);
            // With the model cleared, a later onCreate hits the null check and stops at once.
            CallPreferencesUtils.setVoiceVideoCallModel(mContext, null);
            stopSelf();
        }
    }

    public class LockScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent != null && intent.getAction() != null
                    && (!intent.getAction().equals(Intent.ACTION_SCREEN_ON))) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                }
            }
        }
    }

}
