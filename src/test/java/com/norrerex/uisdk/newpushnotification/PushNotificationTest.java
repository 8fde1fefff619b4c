package com.norrerex.uisdk.newpushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.uisdk.NorrerexMainActivity;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.cache.CacheManager;
import com.norrerex.uisdk.conversation.ConversationActivity;
import com.norrerex.uisdk.conversation.ConversationUtils;
import com.norrerex.uisdk.utils.NorrerexUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Chat pushes as the host hands them to NorrerexUI: one notification per chat under a summary,
 * none for the chat on screen, cleared when a chat opens or all at once. The legacy static util
 * is driven the same way.
 */
@RunWith(RobolectricTestRunner.class)
// The utils read Robolectric's clock, which stands still as a fast device renders every chat's
// notification within one millisecond.
@Config(instrumentedPackages = {"com.norrerex.uisdk.newpushnotification", "com.norrerex.uisdk.pushnotification"})
public class PushNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    @Before
    public void signIn() throws Exception {
        ChatServer.reset();
        Norrerex.initialize(app, "u1");
        notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
        // The util keeps the first NotificationManager it meets in a static field: this test's
        // pushes go to this test's manager, with no chat left from an earlier test.
        java.lang.reflect.Field manager = PushNotificationUtil.class.getDeclaredField("messengerNotificationManager");
        manager.setAccessible(true);
        manager.set(null, null);
        NorrerexUI.getInstance().clearPushNotifications(app);
        NorrerexUtils.getInstance().getCacheManagerInstance().clear();
        NorrerexUtils.getInstance().setPushNotificationClearListener(null);
    }

    @Test
    public void showsChatNotificationsAndClearsThem() throws Exception {
        String chatA = ChatServer.get().asUser("u2").sendText("u1", "hi").getConversationId();
        String chatB = ChatServer.get().asUser("u3").sendText("u1", "hey").getConversationId();
        push(chatA, "Tomas Okafor", "hi");
        push(chatA, "Tomas Okafor", "are you there?");
        push(chatB, "Priya Raman", "hey");

        // A child per chat with its newest line, and a summary counting every line.
        assertEquals(3, notifications.size());
        assertEquals("are you there?", text(find("Tomas Okafor"), Notification.EXTRA_TEXT));
        assertEquals("hey", text(find("Priya Raman"), Notification.EXTRA_TEXT));
        assertEquals("3 messages 2 chats", text(notifications.getNotification(0), Notification.EXTRA_TEXT));

        // Opening chat A removes its notification; the summary is rebuilt for chat B alone.
        NorrerexUI.getInstance().updateNotificationOnChatOpen(app, chatA);
        assertEquals(2, notifications.size());
        assertEquals("1 message 1 chat", text(notifications.getNotification(0), Notification.EXTRA_TEXT));

        // While chat B is the open chat (as the chat screen caches it), its pushes show nothing;
        // neither do pushes without a chat id.
        CacheManager cache = NorrerexUtils.getInstance().getCacheManagerInstance();
        cache.putAsync("current_chat_room_idu1", chatB, String.class, null);
        for (int i = 0; i < 20 && !chatB.equals(cache.get("current_chat_room_idu1", String.class).getCachedObject()); i++) {
            Thread.sleep(50);
        }
        push(chatB, "Priya Raman", "seen on screen");
        push("", "Nobody", "no chat id");
        assertEquals("1 message 1 chat", text(notifications.getNotification(0), Notification.EXTRA_TEXT));

        NorrerexUI.getInstance().clearPushNotifications(app);
        assertEquals(0, notifications.size());
        // The next push shows its own chat only.
        push(chatA, "Tomas Okafor", "back again");
        assertEquals("1 message 1 chat", text(notifications.getNotification(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void tapsOpenTheirOwnChatAndTheSummaryClears() {
        String chatA = ChatServer.get().asUser("u2").sendText("u1", "hi").getConversationId();
        String chatB = ChatServer.get().asUser("u3").sendText("u1", "hey").getConversationId();
        push(chatA, "Tomas Okafor", "hi");
        push(chatB, "Priya Raman", "hey");
        assertEquals(chatA, tap(find("Tomas Okafor")).getStringExtra("chatId"));
        assertEquals(chatB, tap(find("Priya Raman")).getStringExtra("chatId"));
        // The summary names no chat: its tap clears them all.
        assertNull(tap(notifications.getNotification(0)));
        assertEquals(0, notifications.size());
    }

    @Test
    public void openingAChatAfterAPushForTheOpenChatClearsOnlyItsNotification() throws Exception {
        String chatA = ChatServer.get().asUser("u2").sendText("u1", "hi").getConversationId();
        String chatB = ChatServer.get().asUser("u3").sendText("u1", "hey").getConversationId();
        String chatC = ChatServer.get().asUser("u4").sendText("u1", "yo").getConversationId();
        push(chatA, "Tomas Okafor", "hi");
        push(chatB, "Priya Raman", "hey");
        ActivityController<ConversationActivity> open = openChat(chatC);
        push(chatC, "Leo Hartmann", "seen on screen");
        assertEquals(3, notifications.size());
        open.pause().stop().destroy();

        // Back on the recent chats, Tomas's chat is opened, then Priya's.
        openChat(chatA).pause().stop().destroy();
        assertNull(find("Tomas Okafor"));
        assertEquals("1 message 1 chat", text(notifications.getNotification(0), Notification.EXTRA_TEXT));
        openChat(chatB).pause().stop().destroy();
        assertEquals(0, notifications.size());
    }

    @Test
    public void aChatOpenedFromItsNotificationAfterARestartStaysCleared() throws Exception {
        String chatA = ChatServer.get().asUser("u2").sendText("u1", "hi").getConversationId();
        String chatB = ChatServer.get().asUser("u5").sendText("u1", "hey").getConversationId();
        String chatC = ChatServer.get().asUser("u4").sendText("u1", "yo").getConversationId();
        push(chatA, "Tomas Okafor", "hi");
        push(chatB, "Sofia Benali", "hey");

        // The process restarts: the posted notifications stay, the utils' memory is gone.
        for (String name : new String[]{"NOTIFICATION_CHATS_MAP", "NOTIFICATION_MAP"}) {
            java.lang.reflect.Field map = PushNotificationUtil.class.getDeclaredField(name);
            map.setAccessible(true);
            ((java.util.Map<?, ?>) map.get(null)).clear();
        }
        java.lang.reflect.Field manager = PushNotificationUtil.class.getDeclaredField("messengerNotificationManager");
        manager.setAccessible(true);
        manager.set(null, null);
        java.lang.reflect.Field util = NorrerexUI.class.getDeclaredField("pushNotificationUtil");
        util.setAccessible(true);
        util.set(NorrerexUI.getInstance(), null);

        Intent chat = tap(find("Tomas Okafor"));
        assertEquals(chatA, chat.getStringExtra("chatId"));
        Robolectric.buildActivity(ConversationActivity.class, chat).setup().pause().stop().destroy();
        assertNull(find("Tomas Okafor"));
        // The next push shows the unread chats only.
        push(chatC, "Leo Hartmann", "yo");
        assertNull(find("Tomas Okafor"));
        assertEquals("2 messages 2 chats", text(notifications.getNotification(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void aTapOnAnOlderDeviceOpensTheChatWithoutAnOpenScreenSetting() {
        String chatA = ChatServer.get().asUser("u2").sendText("u1", "hi").getConversationId();
        // The recent chats are not on screen.
        NorrerexMainActivity.IS_RECENT_CHAT_VISIBLE = false;
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            push(chatA, "Tomas Okafor", "hi");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // One notification lists every chat's lines.
        assertEquals("1 message 1 chat", text(notifications.getNotification(0), Notification.EXTRA_TEXT));
        assertEquals(chatA, tap(notifications.getNotification(0)).getStringExtra("chatId"));
    }

    @Test
    public void legacyUtilShowsAndClearsChatNotifications() {
        com.norrerex.uisdk.pushnotification.PushNotificationUtil.processPushNotification(message("c-legacy-1", "Tomas Okafor", "hi"));
        com.norrerex.uisdk.pushnotification.PushNotificationUtil.processPushNotification(message("c-legacy-2", "Priya Raman", "hey"));
        assertEquals(3, notifications.size());
        assertEquals("c-legacy-1", tap(find("Tomas Okafor")).getStringExtra("chatId"));
        assertEquals("c-legacy-2", tap(find("Priya Raman")).getStringExtra("chatId"));

        com.norrerex.uisdk.pushnotification.PushNotificationUtil.onConversationOpen(app, "c-legacy-1");
        assertEquals(2, notifications.size());
        assertNotNull(find("Priya Raman"));

        // A tap on a notification that opens no chat clears them through the registered listener.
        NorrerexUtils.getInstance().pushNotificationsClicked();
        assertEquals(0, notifications.size());
        // The next push shows its own chat only.
        com.norrerex.uisdk.pushnotification.PushNotificationUtil.processPushNotification(message("c-legacy-3", "Leo Hartmann", "yo"));
        assertEquals(2, notifications.size());
    }

    private void push(String chatId, String title, String body) {
        NorrerexUI.getInstance().processPushNotification(app, message(chatId, title, body));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the chat as a row of the recent chats opens it, and lets the screen settle. */
    private ActivityController<ConversationActivity> openChat(String chatId) throws InterruptedException {
        Activity recent = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConversationUtils.startConversationActivity(recent, ChatServer.get().getConversation("u1", chatId));
        ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(recent).getNextStartedActivity()).setup();
        for (int i = 0; i < 8; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return chat;
    }

    /** A tap on the notification: the launcher opens with its intent. Returns the screen it starts. */
    private Intent tap(Notification notification) {
        Robolectric.buildActivity(NorrerexMainActivity.class, shadowOf(notification.contentIntent).getSavedIntent())
                .setup().pause().stop().destroy();
        return shadowOf(app).getNextStartedActivity();
    }

    private static RemoteMessage message(String chatId, String title, String body) {
        Bundle data = new Bundle();
        data.putString("messageType", "primemessenger");
        data.putString("chatId", chatId);
        data.putString("title", title);
        data.putString("body", body);
        return new RemoteMessage(data);
    }

    private Notification find(String title) {
        for (Notification notification : notifications.getAllNotifications()) {
            if (title.equals(text(notification, Notification.EXTRA_TITLE))) return notification;
        }
        return null;
    }

    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }
}
