package com.norrerex.uisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.utils.CoreFunctionsUtil;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.internal.AppLifecycleTrackerManager;
import com.norrerex.uisdk.newpushnotification.PushNotificationUtil;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Process-wide singleton that keeps a copy of the UI settings. Values are copied once in the
 * constructor and there are no setters, so they stay fixed for the life of the instance.
 */
public class NorrerexUI {

    /**
     * Message to prompt developers to initialize the norrerex library before use.
     */
    private static final String NORREREX_UI_NOT_INITIALIZED_MESSAGE = "Must " + "initialize" +
            " Norrerex ui before using getInstance()";

    /**
     * The static instance holds objects built from the core context and lives as long as the
     * process.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile NorrerexUI instance; //singleton instance
    private PushNotificationUtil pushNotificationUtil; //push notification util instance

    /**
     * Starts false and is set true only by checkVideoVoiceCallSdk.
     */
    private volatile boolean isVideoVoiceCallEnabled = false;
    private volatile boolean enableCall;
    private volatile boolean enableForward;
    private volatile boolean enableQuoteMessage;
    private volatile boolean enableSearch;
    private volatile boolean enableUserLastSeen;
    private volatile boolean enableUserOnlineIndicator;
    private volatile boolean enableVoiceRecorder;
    private volatile boolean enableMessageAttachment;
    private volatile boolean enableRecentChatOptions;
    private volatile boolean showUnreadMsgCountInRecentChat;
    private volatile boolean showDateHeader;
    private volatile boolean showTypingIndicator;
    private volatile boolean showMessageStatus;
    private volatile boolean showOnlineUsers;
    private volatile boolean showGroupMembersCountInHeader;
    private volatile int maxImageFileSize;
    private volatile int maxAudioFileSize;
    private volatile int maxVideoFileSize;
    private volatile int typingIndicationTimeMS;
    private volatile int sentMessageBgColor;
    private volatile int receivedMessageBgColor;
    private volatile int sentMessageTextColor;
    private volatile int receivedMessageTextColor;
    private volatile int messageTextSize;
    private volatile int stickerBlockSize;
    private volatile int gifBlockSize;
    private volatile int locationBlockSize;
    private volatile int imageBlockSize;
    private volatile int videoBlockSize;

    private AppLifecycleTrackerManager lifecycleTrackerManager;

    /**
     * A private Constructor to avoid external instantiation of this single instance class
     */
    private NorrerexUI(NorrerexUIConfig norrerexUIConfig) {

        this.enableCall = norrerexUIConfig.enableCall;
        this.enableForward = norrerexUIConfig.enableForward;
        this.enableQuoteMessage = norrerexUIConfig.enableQuoteMessage;
        this.enableSearch = norrerexUIConfig.enableSearch;
        this.enableUserLastSeen = norrerexUIConfig.enableUserLastSeen;
        this.enableUserOnlineIndicator = norrerexUIConfig.enableUserOnlineIndicator;
        this.enableVoiceRecorder = norrerexUIConfig.enableVoiceRecorder;
        this.enableMessageAttachment = norrerexUIConfig.enableMessageAttachment;
        this.enableRecentChatOptions = norrerexUIConfig.enableRecentChatOptions;
        this.showUnreadMsgCountInRecentChat = norrerexUIConfig.showUnreadMsgCountInRecentChat;
        this.showDateHeader = norrerexUIConfig.showDateHeader;
        this.showTypingIndicator = norrerexUIConfig.showTypingIndicator;
        this.showMessageStatus = norrerexUIConfig.showMessageStatus;
        this.showOnlineUsers = norrerexUIConfig.showOnlineUsers;
        this.showGroupMembersCountInHeader = norrerexUIConfig.showGroupMembersCountInHeader;
        this.maxImageFileSize = norrerexUIConfig.maxImageFileSize;
        this.maxAudioFileSize = norrerexUIConfig.maxAudioFileSize;
        this.maxVideoFileSize = norrerexUIConfig.maxVideoFileSize;
        this.typingIndicationTimeMS = norrerexUIConfig.typingIndicationTimeMS;
        this.sentMessageBgColor = norrerexUIConfig.sentMessageBgColor;
        this.receivedMessageBgColor = norrerexUIConfig.receivedMessageBgColor;
        this.sentMessageTextColor = norrerexUIConfig.sentMessageTextColor;
        this.receivedMessageTextColor = norrerexUIConfig.receivedMessageTextColor;
        this.messageTextSize = norrerexUIConfig.messageTextSize;
        this.stickerBlockSize = norrerexUIConfig.stickerBlockSize;
        this.gifBlockSize = norrerexUIConfig.gifBlockSize;
        this.locationBlockSize = norrerexUIConfig.locationBlockSize;
        this.imageBlockSize = norrerexUIConfig.imageBlockSize;
        this.videoBlockSize = norrerexUIConfig.videoBlockSize;

        // Needs the core Norrerex context, so Norrerex must be initialized before this SDK.
        lifecycleTrackerManager = new AppLifecycleTrackerManager(Norrerex.getInstance().getContext());
        // Must stay after the field copies above, because the check reads enableCall.
        checkVideoVoiceCallSdk();
    }

    /**
     * This method is used to initialize the Norrerex UI SDK. It has to be initialized before
     * we use any features of the SDK.
     *
     * @param norrerexUIConfig the UI configuration to use
     */
    public static void initialize(NorrerexUIConfig norrerexUIConfig) {
        createNorrerexUI(norrerexUIConfig);
    }

    /**
     * Synchronized, and the null check is repeated under the lock, so at most one instance is ever
     * built. The first config wins: later calls, including later initialize calls, return the
     * existing instance and ignore their config.
     */
    private static synchronized NorrerexUI createNorrerexUI(NorrerexUIConfig norrerexUIConfig) {
        if (instance == null) {
            instance = new NorrerexUI(norrerexUIConfig);
            return instance;
        }
        return instance;
    }

    /**
     * The null check here is outside the lock. This is harmless because createNorrerexUI checks
     * again while holding it, and instance is volatile, so a thread that sees it sees it built.
     */
    private static void checkInitialized() {
        if (instance == null) {
            // If getInstance runs before initialize, a default config is built and fixed for good,
            // and a later initialize cannot replace it. The Builder reads the core Norrerex
            // context, so the core SDK must already be set up.
            createNorrerexUI(new NorrerexUIConfig.Builder().build());
        }
    }

    /**
     * Retrieves the NorrerexUis singleton instance.
     * @return NorrerexUi instance
     */
    public static NorrerexUI getInstance() {
        checkInitialized();
        return instance;
    }

    public AppLifecycleTrackerManager getLifecycleTrackerManager() {
        return lifecycleTrackerManager;
    }

    public boolean isEnableForward() {
        return enableForward;
    }

    public boolean isEnableQuoteMessage() {
        return enableQuoteMessage;
    }

    public boolean isEnableSearch() {
        return enableSearch;
    }

    public boolean isEnableUserLastSeen() {
        return enableUserLastSeen;
    }

    public boolean isEnableUserOnlineIndicator() {
        return enableUserOnlineIndicator;
    }

    public boolean isEnableVoiceRecorder() {
        return enableVoiceRecorder;
    }

    public boolean isEnableMessageAttachment() {
        return enableMessageAttachment;
    }

    public boolean isEnableRecentChatOptions() {
        return enableRecentChatOptions;
    }

    public boolean isShowUnreadMsgCountInRecentChat() {
        return showUnreadMsgCountInRecentChat;
    }

    public boolean isShowDateHeader() {
        return showDateHeader;
    }

    public boolean isShowTypingIndicator() {
        return showTypingIndicator;
    }

    public boolean isShowMessageStatus() {
        return showMessageStatus;
    }

    public boolean isShowOnlineUsers() {
        return showOnlineUsers;
    }

    public boolean isShowGroupMembersCountInHeader() {
        return showGroupMembersCountInHeader;
    }

    public int getMaxImageFileSize() {
        return maxImageFileSize;
    }

    public int getMaxAudioFileSize() {
        return maxAudioFileSize;
    }

    public int getMaxVideoFileSize() {
        return maxVideoFileSize;
    }

    public int getTypingIndicationTimeMS() {
        return typingIndicationTimeMS;
    }

    public int getSentMessageBgColor() {
        return sentMessageBgColor;
    }

    public int getReceivedMessageBgColor() {
        return receivedMessageBgColor;
    }

    public int getSentMessageTextColor() {
        return sentMessageTextColor;
    }

    public int getReceivedMessageTextColor() {
        return receivedMessageTextColor;
    }

    public int getMessageTextSize() {
        return messageTextSize;
    }

    public int getStickerBlockSize() {
        return stickerBlockSize;
    }

    public int getGifBlockSize() {
        return gifBlockSize;
    }

    public int getLocationBlockSize() {
        return locationBlockSize;
    }

    public int getImageBlockSize() {
        return imageBlockSize;
    }

    public int getVideoBlockSize() {
        return videoBlockSize;
    }

    /**
     * This method will update the push notification for new messages in the app
     * @param context context
     * @param message remote message instance
     */
    public void processPushNotification(Context context, RemoteMessage message) {
        // One util for all calls: the icon, app name and tap target that a shown push set stay
        // for the re-renders after a push that is not shown.
        if (pushNotificationUtil == null) {
            pushNotificationUtil = new PushNotificationUtil();
        }
        pushNotificationUtil.processPushNotification(context, message);
    }

    /**
     * This method will clear the active push notification if any for the channel id passed.
     * It has to be called whenever the user is in the active chat while new message arrives.
     * @param context context
     * @param channelId chat id of the opened chat
     */
    public void updateNotificationOnChatOpen(Context context, String channelId) {
        // Created lazily so this works even if no push has been processed yet.
        if (pushNotificationUtil == null) {
            pushNotificationUtil = new PushNotificationUtil();
        }
        pushNotificationUtil.updateNotificationOnChatOpen(context, channelId);
    }

    /**
     * This method will clear all the active push notifications
     * @param context context
     */
    public void clearPushNotifications(Context context) {
        // Same lazy creation as updateNotificationOnChatOpen, so clearing works before any push
        // arrives.
        if (pushNotificationUtil == null) {
            pushNotificationUtil = new PushNotificationUtil();
        }
        pushNotificationUtil.clearPushNotifications(context);
    }

    /**
     * Updates the push notifications when a conversation is opened.
     * @param context context
     * @param channelId chat id of the opened chat
     */
    public void onConversationOpen(Context context, String channelId) {
        // Same effect as updateNotificationOnChatOpen.
        updateNotificationOnChatOpen(context, channelId);
    }

    public boolean isVideoVoiceCallEnabled() {
        return isVideoVoiceCallEnabled;
    }

    /**
     * This method is used to check if Video Voice call sdk integrated in the project
     */
    private void checkVideoVoiceCallSdk() {
        Bundle bundle = new Bundle();
        // The call SDK is reached by class and method name rather than a compile-time reference.
        // The UI SDK therefore builds and runs whether or not that SDK is on the classpath.
        Object callSdkResult = GlobalFunctionsUtil.invokeMethod("com.norrerex.callsdk.utils.CallUtils"
                , "initializeCallSDK", bundle);
        Logcat.d(NorrerexUI.class, "callSdkResult: " + callSdkResult);
        String agoraAppId = CoreFunctionsUtil.getMetaDataValue(Norrerex.getInstance()
                .getContext(), "com.norrerex.call.AGORA_APP_ID");
        // Calls are enabled only when all of these hold: enableCall is set, the reflective call
        // returned non-null, and the AGORA_APP_ID meta-data is present and not empty. This runs
        // once, from the constructor, and is never recomputed.
        if (enableCall && callSdkResult != null
                && agoraAppId != null
                && !agoraAppId.isEmpty()) {
            isVideoVoiceCallEnabled = true;
        }
        Logcat.d(NorrerexUI.class, "isVideoVoiceCallEnabled: " + isVideoVoiceCallEnabled);
    }

    /**
     * Method to aid developers in debugging. Message is output when the
     * {@link #getInstance()} is called before the NorrerexUi is initialized through the
     * {@link #initialize(NorrerexUIConfig)} method.
     *
     * @return the message string.
     */
    public static String getNorrerexUiNotInitializedMessage() {
        // Only returns the text. getInstance itself creates a default instance instead of failing.
        return NORREREX_UI_NOT_INITIALIZED_MESSAGE;
    }
}
