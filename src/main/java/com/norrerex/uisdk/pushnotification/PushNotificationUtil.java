/*
 * Turns incoming chat push messages into system notifications and keeps them in step with the
 * chats the user opens. processPushNotification accepts only messages whose messageType is
 * primemessenger and whose chat is not the one currently open. It appends the body to that chat's
 * entry in NOTIFICATION_CHATS_MAP and calls generatePushNotifications, which rebuilds every
 * notification from the map. On API 24 and up that means one notification per chat, bundled under
 * a group summary; below that it means a single inbox-style notification that lists all messages.
 * clearNorrerexPushNotification and onConversationOpen remove entries and cancel shown
 * notifications, and both maps and the lazily fetched manager are static state shared by all
 * calls.
 */
package com.norrerex.uisdk.pushnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.NorrerexMainActivity;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.cache.CacheManager;
import com.norrerex.uisdk.cache.Result;
import com.norrerex.uisdk.interfaces.OnPushNotificationClearListener;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PushNotificationUtil {

  /**
   * One channel serves both the per-chat and the summary notifications; each rebuild creates it
   * again, and because the summary step runs last, the channel ends up named after the app.
   */
  private static final String CHANNEL_ID = "norrerex_push_channel_123";

  /**
   * Pending messages per chat id, with each chat's title and group flag; every rebuild draws from
   * this map. Iteration follows the map's own order, not the order in which messages arrived.
   */
  public static final Map<String, PushNotificationModel> NOTIFICATION_CHATS_MAP = new ConcurrentHashMap<>();

  /**
   * Per-chat notifications built by the API 24 path, keyed by chat id; the map is cleared and
   * refilled on each rebuild and stays empty on older devices.
   */
  public static final Map<String, Notification> NOTIFICATION_MAP = new ConcurrentHashMap<>();

  /**
   * Fetched when a notification is first shown; until then it is null and the cancel methods do
   * nothing.
   */
  public static NotificationManager norrerexNotificationsManager;

  /**
   * Handles one data message: reads the optional title, body, chatId and isGroup keys, and shows
   * nothing unless the message is a primemessenger one for a chat other than the open one.
   */
  public static void processPushNotification(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();

    String pushData = String.valueOf(data);

    Logcat.d(PushNotificationUtil.class, "onMessageReceived, data: " + pushData);

    boolean isPrimeMessage = data.containsKey("messageType") &&
        data.get("messageType").equals("primemessenger");

    NorrerexUtils norrerexUtils = NorrerexUtils.getInstance();

    String title = null;
    String body = null;
    String chatId = null;

    if (data.containsKey("title")) {
      title = data.get("title");
    }

    if (data.containsKey("body")) {
      body = data.get("body");
    }

    if (data.containsKey("chatId")) {
      chatId = data.get("chatId");
    }

    // Only the exact string true marks a group chat; a missing key or any other value means a
    // one-to-one chat.
    boolean isGroup = data.containsKey("isGroup")
        && data.get("isGroup").equals("true");

    if (isPrimeMessage) {
      CacheManager cacheManager = norrerexUtils.getCacheManagerInstance();

      String userId = Norrerex.getInstance().getCurrentUserId();

      Logcat.d(PushNotificationUtil.class, "getCurrentUserId(): " + userId);

      // The open room is cached per user, under current_chat_room_id followed by the current user
      // id.
      Result result = cacheManager.get("current_chat_room_id"
          + Norrerex.getInstance().getCurrentUserId(), String.class);

      // Defaults to empty, so when nothing is cached any non-empty chatId counts as not open.
      String currentChatRoomId = "";

      if (result != null && result.getCachedObject() != null) {
        currentChatRoomId = (String) result.getCachedObject();
      }

      // Skip notifications for the chat room that is currently open
      if (chatId != null && !chatId.isEmpty() && !chatId.equals(currentChatRoomId)) {
        // Registered again on each accepted message; the listener clears every notification and
        // all pending chats.
        norrerexUtils.setPushNotificationClearListener(new OnPushNotificationClearListener() {
          @Override
          public void clearPushNotifications() {
            clearNorrerexPushNotification();
          }
        });

        List<String> msgList = new ArrayList<>();

        // The list comes from the chat's existing model when there is one; the body is appended to
        // it, and a new model then replaces the map entry.
        if (NOTIFICATION_CHATS_MAP.get(chatId) != null) {
          msgList = NOTIFICATION_CHATS_MAP.get(chatId).getMsgList();
        }

        // A missing body still adds an empty line, so it counts toward the message total.
        if (body == null) {
          body = "";
        }

        msgList.add(body);

        NOTIFICATION_CHATS_MAP.put(chatId, new PushNotificationModel(title, isGroup, msgList));

        // The rebuild uses the context held by Norrerex.getInstance(), not one passed in by a
        // caller.
        generatePushNotifications(Norrerex.getInstance().getContext());
      }
    }
  }

  public static void generatePushNotifications(Context context) {
    // With nothing pending, notifications already on screen are left as they are.
    if (NOTIFICATION_CHATS_MAP.isEmpty()) return;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      showPushNotificationsOnNougat(context);
    } else {
      showPushNotificationsOnPreNougat(context);
    }
  }

  private static void showPushNotificationsOnPreNougat(Context context) {
    Notification summaryNotification;

    if (norrerexNotificationsManager == null) {
      norrerexNotificationsManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Prepare a new InboxStyle notification
    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

    // These end up holding the values of the last chat visited, so with several chats a tap opens
    // whichever chat the map yields last, with isSingleChat false.
    String chatId = null;
    String chatRoomTitle = null;
    boolean isGroup = false;

    int messageCount = 0;
    if (!NOTIFICATION_CHATS_MAP.isEmpty()) {
      // Count chat messages and add them to the notification list
      Set<Map.Entry<String, PushNotificationModel>> channelsNotifications = NOTIFICATION_CHATS_MAP.entrySet();

      for (Map.Entry<String, PushNotificationModel> pushNotificationModelEntry : channelsNotifications) {
        PushNotificationModel model = pushNotificationModelEntry.getValue();

        chatId = pushNotificationModelEntry.getKey();
        chatRoomTitle = model.getTitle();

        isGroup = model.isGroupChat();

        // Each line is prefixed with its chat's title; for example, two messages in chat Alpha and
        // one in chat Beta give three lines and a count of 3.
        for (String message : model.getMsgList()) {
          messageCount++;
          inboxStyle.addLine(model.getTitle() + ": " + message);
        }
      }
    }

    String summaryText = getSummaryText(context, messageCount);

    Logcat.d(PushNotificationUtil.class, "SummaryText: " + summaryText);

    // Once complete, build the style and issue the notification.
    inboxStyle.setSummaryText(summaryText);

    // Using the fixed id 0 for both the PendingIntent and the notification makes each rebuild
    // replace the one existing notification, and FLAG_UPDATE_CURRENT refreshes the intent's
    // extras.
    int requestId = 0;
    Intent resultIntent = new Intent(context, NorrerexMainActivity.class);
    resultIntent.putExtra("chatId", chatId);
    resultIntent.putExtra("isGroup", isGroup);
    resultIntent.putExtra("isSingleChat", NOTIFICATION_CHATS_MAP.size() == 1);
    resultIntent.putExtra("chat_room_title", chatRoomTitle);
    resultIntent.putExtra("isMessenger", true);
    resultIntent.putExtra("package_name", context.getPackageName());

    // While the recent-chats screen is showing, the existing activity is brought forward instead
    // of the task being cleared.
    if (NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE) {
      resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    } else {
      resultIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION |
          Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    // The builder below names its own channel id rather than CHANNEL_ID; channels exist only from
    // API 26, while this path runs only below API 24.
    PendingIntent resultPendingIntent = PendingIntent.getActivity(
        context, requestId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT
    );

    // Display information in the notification
    summaryNotification = new NotificationCompat.Builder(context, "channel_id_123")
        .setWhen(System.currentTimeMillis())
        .setCategory(Notification.CATEGORY_PROMO)
        .setContentTitle(context.getResources().getString(R.string.app_name))
        .setContentText(summaryText)
        .setSmallIcon(R.drawable.pm_ic_cancel_call)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setContentIntent(resultPendingIntent)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
        .setStyle(inboxStyle)
        .build();

    // Show the notification
    norrerexNotificationsManager.notify(requestId, summaryNotification);
  }

  private static void showPushNotificationsOnNougat(Context context) {
    Notification summaryNotification;

    // A shared group key that bundles every per-chat notification under the summary posted with
    // them.
    String groupKey = context.getPackageName() + "MESSENGER_PUSH_NOTIFICATION";

    // Cleared first, so a chat removed from the pending map leaves no stale notification behind.
    NOTIFICATION_MAP.clear();

    if (norrerexNotificationsManager == null) {
      norrerexNotificationsManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    int messageCount = 0;

    // Build one notification per chat
    if (!NOTIFICATION_CHATS_MAP.isEmpty()) {
      Set<Map.Entry<String, PushNotificationModel>> channelNotifications = NOTIFICATION_CHATS_MAP.entrySet();

      for (Map.Entry<String, PushNotificationModel> entry : channelNotifications) {
        Intent intent = new Intent(context, NorrerexMainActivity.class);
        intent.putExtra("is_redirected_from_push_notification", true);
        intent.putExtra("chatId", entry.getKey());

        PushNotificationModel notificationModel = entry.getValue();

        intent.putExtra("isGroup", notificationModel.isGroupChat());
        // Each per-chat tap opens exactly that chat, unlike the pre-Nougat path, where this
        // depends on how many chats are pending.
        intent.putExtra("isSingleChat", true);
        intent.putExtra("chat_room_title", notificationModel.getTitle());
        intent.putExtra("isMessenger", true);
        intent.putExtra("package_name", context.getPackageName());

        if (NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE) {
          intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
              Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
          intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION |
              Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // The request code comes from the chat id, so each chat's intent gets its own code and
        // keeps its own extras; FLAG_ONE_SHOT allows one use.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
            entry.getKey().hashCode(), intent,
            PendingIntent.FLAG_ONE_SHOT);

        String lastMessage = "";

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        List<String> msgList = notificationModel.getMsgList();

        // After the loop, lastMessage holds the newest message, shown as the collapsed text;
        // messageCount adds up across all chats for the summary.
        for (String message : msgList) {
          lastMessage = message;
          messageCount++;
          inboxStyle.addLine(lastMessage);
        }

        Notification notification;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        // Channels exist from API 26, and notifications there need one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          notificationBuilder.setChannelId(CHANNEL_ID);

          // Create channel to show notifications.
          String channelName = notificationModel.getTitle();
          // Named after this chat; because every chat and the summary share CHANNEL_ID, each
          // creation only renames the same channel.
          NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
              channelName, NotificationManager.IMPORTANCE_HIGH);

          if (norrerexNotificationsManager != null) {
            norrerexNotificationsManager.createNotificationChannel(notificationChannel);
          }
        }

        notification = notificationBuilder.setSmallIcon(R.drawable.pm_ic_cancel_call)
            .setContentTitle(notificationModel.getTitle())
            .setContentText(lastMessage)
            .setGroup(groupKey)
            .setStyle(inboxStyle)
            .setContentIntent(resultPendingIntent)
            .build();
        // Held rather than posted now, so that ids can be handed out in one pass after the summary
        // is built.
        NOTIFICATION_MAP.put(entry.getKey(), notification);
      }
    }

    // The summary's intent carries no chatId, only the redirect flag.
    Intent intent = new Intent(context, NorrerexMainActivity.class);

    if (NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE) {
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    } else {
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION |
          Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    intent.putExtra("is_redirected_from_push_notification", true);

    final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent,
        PendingIntent.FLAG_ONE_SHOT);

    // Prepare summary notification style
    NotificationCompat.InboxStyle summarizedInboxStyle = new NotificationCompat.InboxStyle();

    // Build the summary description
    String summaryText = getSummaryText(context, messageCount);

    // Once complete, build the style and issue the notification.
    summarizedInboxStyle.setSummaryText(summaryText);

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationBuilder.setChannelId(CHANNEL_ID);

      // Create channel to show notifications.
      String channelName = context.getResources().getString(R.string.app_name);
      NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
          channelName, NotificationManager.IMPORTANCE_HIGH);

      if (norrerexNotificationsManager != null) {
        norrerexNotificationsManager.createNotificationChannel(notificationChannel);
      }
    }

    summaryNotification = notificationBuilder
        .setContentTitle(context.getResources().getString(R.string.app_name))
        .setSmallIcon(R.drawable.pm_ic_cancel_call)
        .setStyle(summarizedInboxStyle)
        .setGroup(groupKey)
        .setContentText(summaryText)
        .setGroupSummary(true)
        .setContentIntent(resultPendingIntent)
        .build();

    // Show the per-chat notifications and then the summary notification
    if (!NOTIFICATION_MAP.isEmpty()) {
      // Ids start at 1 because 0 belongs to the summary: chats A and B get 1 and 2, and the
      // summary is then posted as 0. Each id is stored on the chat's model so that
      // onConversationOpen can cancel it.
      int index = 1;
      Set<Map.Entry<String, Notification>> chatNotificationsEntry = NOTIFICATION_MAP.entrySet();
      for (Map.Entry<String, Notification> chatNotificationEntry : chatNotificationsEntry) {
        PushNotificationModel model = NOTIFICATION_CHATS_MAP.get(chatNotificationEntry.getKey());
        model.setNotificationId(index);
        norrerexNotificationsManager.notify(index, chatNotificationEntry.getValue());
        index += 1;
      }
      norrerexNotificationsManager.notify(0, summaryNotification);
    } else {
      clearNorrerexPushNotification();
    }
  }

  /**
   * Joins the two plural strings with a space: for 3 messages across 2 chats it gives the
   * pm_message_count text for 3, a space, then the pm_chat_count text for 2. The chat count comes
   * from the pending map, not from an argument.
   */
  private static String getSummaryText(Context context, int messageCount) {
    // Build the summary description
    String summaryText;

    // Show message count
    String messagePluralString = context.getResources()
        .getQuantityString(R.plurals.pm_message_count, messageCount, messageCount);
    summaryText = messagePluralString;

    // Show chat count
    int channelCount = NOTIFICATION_CHATS_MAP.size();
    String channelPluralString = context.getResources()
        .getQuantityString(R.plurals.pm_chat_count, channelCount, channelCount);

    summaryText += " " + channelPluralString;

    return summaryText;
  }

  /**
   * Cancels every notification this app has posted, not only the chat ones, and drops the pending
   * chats so the next push shows only its own.
   */
  public static void clearNorrerexPushNotification() {
    if (norrerexNotificationsManager != null) {
      norrerexNotificationsManager.cancelAll();
    }
    NOTIFICATION_CHATS_MAP.clear();
    NOTIFICATION_MAP.clear();
  }

  /**
   * Does nothing until a notification has been shown and the manager fetched.
   */
  public static void cancelNotification(int notificationId) {
    if (norrerexNotificationsManager != null) {
      norrerexNotificationsManager.cancel(notificationId);
    }
  }

  /**
   * Acts only on a chat that has pending messages: it drops that chat, cancels everything shown,
   * then rebuilds the rest. If it was the last pending chat, the rebuild returns early and no
   * notifications remain.
   */
  public static void onConversationOpen(Context context, String chatId) {
    if (NOTIFICATION_CHATS_MAP.containsKey(chatId)) {
      // Only the API 24 path fills NOTIFICATION_MAP, so on older devices the cancelAll below is
      // what removes the shown notification.
      if (NOTIFICATION_MAP.containsKey(chatId)) {
        PushNotificationModel notificationModel = NOTIFICATION_CHATS_MAP.get(chatId);
        cancelNotification(notificationModel.getNotificationId());
      }

      NOTIFICATION_CHATS_MAP.remove(chatId);

      // Cancels what is shown but keeps the other chats for the rebuild below.
      if (norrerexNotificationsManager != null) norrerexNotificationsManager.cancelAll();

      generatePushNotifications(context);
    }
  }
}
