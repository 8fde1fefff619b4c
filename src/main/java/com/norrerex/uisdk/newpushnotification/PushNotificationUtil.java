package com.norrerex.uisdk.newpushnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.NorrerexMainActivity;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.cache.CacheManager;
import com.norrerex.uisdk.cache.Result;
import com.norrerex.uisdk.utils.NorrerexUIPreferencesUtils;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the messenger notifications from FCM data pushes. The per-chat state is held in static
 * maps keyed by chat id, so it is shared by every instance. It is also persisted to preferences,
 * so queued messages survive a restart of the process.
 */
public class PushNotificationUtil {

    private static NotificationManager messengerNotificationManager;
    private static final String CHANNEL_ID = "norrerex_io_channel_262";
    /**
     * Chat id to accumulated messages. This is the source of truth that every rebuild renders
     * from.
     */
    private static final Map<String, PushNotificationMessageModel> NOTIFICATION_CHATS_MAP = new ConcurrentHashMap<>();
    /**
     * Chat id to the child notification built in the latest Nougat-or-later pass. It is cleared
     * and refilled on every rebuild.
     */
    private static final Map<String, Notification> NOTIFICATION_MAP = new ConcurrentHashMap<>();

    /**
     * Set by processPushNotification and read by processPushNotificationData. The two calls must
     * run in that order on the same instance.
     */
    private boolean isGroup;
    private String chatRoomId = null;

    private String appName;
    private String notificationOpenClassName;

    private Integer smallIconResourceId;

    /**
     * Only pushes whose messageType is "primemessenger" are handled; all others are ignored.
     */
    public void processPushNotification(Context context, RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        String dataString = String.valueOf(data);
        Logcat.d(PushNotificationUtil.class, "processPushNotification, data: " + dataString);
        // A missing messageType counts as not a messenger push.
        boolean messengerTypeNotification = data.containsKey("messageType") ? data.get("messageType").equals("primemessenger") : false;
        if (messengerTypeNotification) {
            chatRoomId = data.containsKey("chatId") ? data.get("chatId") : null;
            isGroup = data.containsKey("isGroup") ? data.get("isGroup").equals("true") : false;
            String title = data.containsKey("title") ? data.get("title") : null;
            String body = data.containsKey("body") ? data.get("body") : null;
            String icon = data.containsKey("icon") ? data.get("icon") : null;

            // Fields in the notification payload take precedence over the same fields in the data
            // map.
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            if (notification != null) {
                title = notification.getTitle();
                body = notification.getBody();
                icon = notification.getIcon();
            }
            CacheManager cacheManager = NorrerexUtils.getInstance().getCacheManagerInstance();
            Result result;
            String currentChatRoomId = "";
            String currentUserId = Norrerex.getInstance().getCurrentUserId();
            Logcat.d(PushNotificationUtil.class, "getCurrentUserId(): " + currentUserId);
            // The open chat is cached per user, so a push for the chat already on screen is not
            // shown.
            result = cacheManager.get("current_chat_room_id" + Norrerex.getInstance().getCurrentUserId(), String.class);
            if (result != null && result.getCachedObject() != null) {
                currentChatRoomId = (String) result.getCachedObject();
            }
            // A push with a null or empty chat id is dropped.
            if (chatRoomId != null && !chatRoomId.isEmpty() && !chatRoomId.equals(currentChatRoomId)) {
                // Restore persisted chats first, so the new message is appended to what survived a
                // process restart.
                checkForExistingPushNotificationData(context);
                // As the legacy util does: a tap that opens no chat (the summary) clears them all.
                NorrerexUtils.getInstance().setPushNotificationClearListener(() -> clearPushNotifications(context));
                processPushNotificationData(context, body, title, icon);
            }
        }
    }

    private void processPushNotificationData(Context mContext, String message, String title,
                                             String icon) {
        readNotificationSettings(mContext);
        List<String> messageList = new ArrayList<>();
        if (NOTIFICATION_CHATS_MAP.get(chatRoomId) != null) {
            messageList = NOTIFICATION_CHATS_MAP.get(chatRoomId).getMsgList();
        }
        // A null body is stored as "", so each push still adds exactly one line and counts toward
        // the message total.
        messageList.add(message != null ? message : "");

        // The title, icon and group flag from the newest push replace the stored ones, while the
        // message list keeps growing.
        NOTIFICATION_CHATS_MAP.put(chatRoomId, new PushNotificationMessageModel(title, icon,
                isGroup,
                messageList));
        // Persist before rendering, so the stored state already includes this message.
        storeNotificationMap(mContext);
        generatePushNotifications(mContext);
    }

    /** The icon, app name and tap target that every rebuild uses, read from the manifest. */
    private void readNotificationSettings(Context mContext) {
        // Icon precedence: the messenger meta-data, then Firebase's default notification icon,
        // then the launcher icon.
        smallIconResourceId =
                GlobalFunctionsUtil.getMetaDataValueForResources(mContext,
                        "com.norrerex.messenger.notification.smallIcon") != null
                        ? GlobalFunctionsUtil.getMetaDataValueForResources(mContext,
                        "com.norrerex.messenger.notification.smallIcon")
                        : GlobalFunctionsUtil.getMetaDataValueForResources(mContext,
                        "com.google.firebase.messaging.default_notification_icon") != null
                        ? GlobalFunctionsUtil.getMetaDataValueForResources(mContext,
                        "com.google.firebase.messaging.default_notification_icon")
                        : GlobalFunctionsUtil.getLauncherIcon(mContext);

        appName = "Norrerex";
        if (mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()) != null) {
            appName = (String) mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
        }
        notificationOpenClassName = GlobalFunctionsUtil.getMetaDataValue(mContext,
                "com.norrerex.messenger.activity.open.notification");
    }

    private void generatePushNotifications(Context mContext) {
        if (!NOTIFICATION_CHATS_MAP.isEmpty()) {
            // Nougat and later get one bundled child per chat plus a summary. Older versions get a
            // single inbox-style notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                showPushNotificationsOnNougat(mContext);
            } else {
                showPushNotificationsOnPreNougat(mContext);
            }
        }
    }

    /**
     * Every chat's lines go into one notification with id 0, and each line is prefixed with its
     * chat title.
     */
    private void showPushNotificationsOnPreNougat(Context mContext) {
        if (messengerNotificationManager == null) {
            messengerNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        Intent notificationIntent;
        String chatId = null;
        String chatRoomName = null;
        String chatRoomProfileImage = null;
        boolean isGroupChat = false;
        int messageCount = 0;
        if (!NOTIFICATION_CHATS_MAP.isEmpty()) {
            chatId = null;
            chatRoomName = null;
            chatRoomProfileImage = null;
            isGroupChat = false;
            for (Map.Entry<String, PushNotificationMessageModel> entry : NOTIFICATION_CHATS_MAP.entrySet()) {
                PushNotificationMessageModel chatMessageData = entry.getValue();
                // The extras below end up describing the last chat in iteration order.
                // isSingleChat tells the receiver whether that is the only chat.
                chatId = entry.getKey();
                chatRoomName = chatMessageData.getTitle();
                chatRoomProfileImage = chatMessageData.getProfileIcon();
                isGroupChat = chatMessageData.isGroupChat();
                for (String msg : chatMessageData.getMsgList()) {
                    inboxStyle.addLine(chatMessageData.getTitle() + ": " + msg);
                    messageCount++;
                }
            }
        }
        String summaryText = getSummaryText(mContext, messageCount);
        Logcat.d(PushNotificationUtil.class, "SummaryText: " + summaryText);
        inboxStyle.setSummaryText(summaryText);
        if (NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE) {
            notificationIntent = new Intent(mContext, NorrerexMainActivity.class);
        } else {
            // Open the activity configured in the manifest meta-data, falling back to the main activity
            try {
                notificationIntent = new Intent(mContext, Class.forName(notificationOpenClassName));
            } catch (Exception e) {
                notificationIntent = new Intent(mContext, NorrerexMainActivity.class);
                e.printStackTrace();
            }
        }
        notificationIntent.putExtra("chatId", chatId);
        notificationIntent.putExtra("isGroup", isGroupChat);
        notificationIntent.putExtra("isSingleChat", NOTIFICATION_CHATS_MAP.size() == 1);
        notificationIntent.putExtra("chat_room_title", chatRoomName);
        notificationIntent.putExtra("chat_room_profile", chatRoomProfileImage);
        notificationIntent.putExtra("is_redirected_from_push_notification", true);
        notificationIntent.putExtra("isMessenger", true);
        notificationIntent.putExtra("package_name", mContext.getPackageName());

        if (NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE) {
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means one PendingIntent is reused, and its
        // extras are replaced on each rebuild.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification mNotification =
                new NotificationCompat.Builder(mContext, "channel_id_123")
                        .setWhen(System.currentTimeMillis())
                        .setCategory("promo")
                        .setContentTitle(appName)
                        .setContentText(summaryText)
                        .setColor(ContextCompat.getColor(mContext,
                                R.color.themeButtonColor))
                        .setSmallIcon(smallIconResourceId)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setContentIntent(contentIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .setStyle(inboxStyle).build();
        messengerNotificationManager.notify(0, mNotification);
    }

    private void showPushNotificationsOnNougat(Context mContext) {

        Intent notificationIntent;

        // Children and the summary share this group key, so the system bundles them together.
        String groupKey =
                mContext.getPackageName() + "NORREREX_PUSH_NOTIFICATION";

        // Rebuilt from NOTIFICATION_CHATS_MAP, so chats removed since the last pass produce no
        // child.
        NOTIFICATION_MAP.clear();

        if (messengerNotificationManager == null) {
            messengerNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        int msgCount = 0;
        if (!NOTIFICATION_CHATS_MAP.isEmpty()) {
            for (Map.Entry<String, PushNotificationMessageModel> entry : NOTIFICATION_CHATS_MAP.entrySet()) {
                NotificationCompat.Builder builder;
                if (NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE) {
                    notificationIntent = new Intent(mContext, NorrerexMainActivity.class);
                } else {
                    // Open the activity configured in the manifest meta-data, falling back to the main activity
                    try {
                        notificationIntent = new Intent(mContext, Class.forName(notificationOpenClassName));
                    } catch (Exception e) {
                        notificationIntent = new Intent(mContext, NorrerexMainActivity.class);
                        e.printStackTrace();
                    }
                }
                notificationIntent.putExtra("is_redirected_from_push_notification", true);
                notificationIntent.putExtra("chatId", entry.getKey());
                PushNotificationMessageModel chatMessageData = entry.getValue();
                notificationIntent.putExtra("isGroup", chatMessageData.isGroupChat());
                notificationIntent.putExtra("isSingleChat", true);
                notificationIntent.putExtra("chat_room_title", chatMessageData.getTitle());
                notificationIntent.putExtra("chat_room_profile", chatMessageData.getProfileIcon());
                notificationIntent.putExtra("isMessenger", true);
                if (NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE) {
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                } else {
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                // Each chat's own request code: intents that differ only in extras would otherwise
                // be one PendingIntent, and every chat's tap would open the same chat.
                PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                        entry.getKey().hashCode(), notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT);
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                String message = "";
                for (String msg : chatMessageData.getMsgList()) {
                    inboxStyle.addLine(msg);
                    // The collapsed content text shows the chat's most recent message.
                    message = msg;
                    msgCount++;
                }

                builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(CHANNEL_ID);
                    // Creating a channel with an existing id only updates its name. The summary's
                    // call below leaves the app name as the channel name.
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, chatMessageData.getTitle(),
                            NotificationManager.IMPORTANCE_HIGH);
                    if (messengerNotificationManager != null) {
                        messengerNotificationManager.createNotificationChannel(channel);
                    }
                }
                Notification notification = builder.setSmallIcon(smallIconResourceId)
                        .setContentTitle(chatMessageData.getTitle())
                        .setContentText(message)
                        .setGroup(groupKey)
                        .setStyle(inboxStyle)
                        .setColor(ContextCompat.getColor(mContext, R.color.themeButtonColor))
                        .setContentIntent(contentIntent).build();
                // msgCount runs across all chats and feeds the summary's text.
                NOTIFICATION_MAP.put(entry.getKey(), notification);
            }
        }

        // The summary always opens the main activity and carries no chat id.
        notificationIntent = new Intent(mContext, NorrerexMainActivity.class);
        if (NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE) {
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        notificationIntent.putExtra("is_redirected_from_push_notification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.InboxStyle summaryStyle = new NotificationCompat.InboxStyle();
        String summaryText = getSummaryText(mContext, msgCount);
        summaryStyle.setSummaryText(summaryText);

        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(mContext,
                CHANNEL_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            summaryBuilder.setChannelId(CHANNEL_ID);
            NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH);
            if (messengerNotificationManager != null) {
                messengerNotificationManager.createNotificationChannel(channel);
            }
        }
        Notification summaryNotification =
                summaryBuilder.setContentTitle(appName)
                        .setSmallIcon(smallIconResourceId)
                        .setStyle(summaryStyle)
                        .setGroup(groupKey)
                        .setContentText(summaryText)
                        .setGroupSummary(true)
                        .setColor(ContextCompat.getColor(mContext, R.color.themeButtonColor))
                        .setContentIntent(contentIntent).build();
        if (!NOTIFICATION_MAP.isEmpty()) {
            // Child ids are 1..n in map iteration order, and 0 is kept for the summary. The id is
            // stored in the model so a single chat's notification can be cancelled later. Ids are
            // reassigned on each rebuild.
            int cnt = 1;
            for (Map.Entry<String, Notification> notificationEntry : NOTIFICATION_MAP.entrySet()) {
                PushNotificationMessageModel pushNotificationMessageModel =
                        NOTIFICATION_CHATS_MAP.get(notificationEntry.getKey());
                pushNotificationMessageModel.setNotificationId(cnt);
                messengerNotificationManager.notify(cnt++,
                        notificationEntry.getValue());
            }
            messengerNotificationManager.notify(0, summaryNotification);
        } else {
            cancelAllNotifications();
        }
    }

    /**
     * Joins the message-count plural and the chat-count plural with a space. For example, with
     * msgCount 5 and 2 chats it picks pm_message_count's form for 5 and pm_chat_count's form for
     * 2.
     */
    private static String getSummaryText(Context mContext, int msgCount) {
        String summaryText = mContext.getResources()
                .getQuantityString(R.plurals.pm_message_count, msgCount, msgCount);
        int chatCount = NOTIFICATION_CHATS_MAP.size();
        summaryText += " " + mContext.getResources().getQuantityString(R.plurals.pm_chat_count, chatCount,
                chatCount);
        return summaryText;
    }

    private void cancelAllNotifications() {
        if (messengerNotificationManager != null) {
            // cancelAll removes every notification this app posted, not just the messenger ones.
            messengerNotificationManager.cancelAll();
        }
    }

    private void cancelNotification(int notificationId) {
        if (messengerNotificationManager != null) {
            messengerNotificationManager.cancel(notificationId);
        }
    }

    /**
     * Opening a chat drops its queued messages and redraws the rest. Nothing happens if the chat
     * has no queued messages.
     */
    public void updateNotificationOnChatOpen(Context mContext, String chatId) {
        // After a process restart the chats are only in preferences, and the rebuild's settings
        // and the manager that cancels are unset.
        checkForExistingPushNotificationData(mContext);
        if (NOTIFICATION_CHATS_MAP.containsKey(chatId)) {
            readNotificationSettings(mContext);
            if (messengerNotificationManager == null) {
                messengerNotificationManager =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (NOTIFICATION_MAP.containsKey(chatId)) {
                // Cancelling the chat's child notification by the id stored during the last
                // rebuild.
                cancelNotification(NOTIFICATION_CHATS_MAP.get(chatId).getNotificationId());
            }
            NOTIFICATION_CHATS_MAP.remove(chatId);
            storeNotificationMap(mContext);
            // Clearing everything before regenerating removes the child of the opened chat. The
            // stale summary is then reposted only if other chats remain.
            cancelAllNotifications();
            generatePushNotifications(mContext);
        }
    }

    private void storeNotificationMap(Context mContext) {
        PushNotificationData pushNotificationData = new PushNotificationData();
        pushNotificationData.setPushNotificationMessageModelMap(NOTIFICATION_CHATS_MAP);
        NorrerexUIPreferencesUtils.setNorrerexPushNotification(mContext, pushNotificationData);
    }

    /**
     * Stored data replaces the in-memory map only when it holds at least one chat. Otherwise the
     * in-memory map is kept as is.
     */
    private void checkForExistingPushNotificationData(Context context) {
        if (NorrerexUIPreferencesUtils.getPushNotificationData(context) != null) {
            PushNotificationData pushNotificationData =
                    NorrerexUIPreferencesUtils.getPushNotificationData(context);
            if (pushNotificationData != null && pushNotificationData.getPushNotificationMessageModelMap() != null &&
                    !pushNotificationData.getPushNotificationMessageModelMap().isEmpty()) {
                NOTIFICATION_CHATS_MAP.clear();
                NOTIFICATION_CHATS_MAP.putAll(pushNotificationData.getPushNotificationMessageModelMap());
            }
        }
    }

    /**
     * Cancels the posted notifications and erases the chats, in memory and persisted, so the next
     * push shows only its own chat.
     */
    public void clearPushNotifications(Context context) {
        cancelAllNotifications();
        NOTIFICATION_CHATS_MAP.clear();
        NOTIFICATION_MAP.clear();
        NorrerexUIPreferencesUtils.clearNorrerexPushNotificationPreferences(context);
    }
}
