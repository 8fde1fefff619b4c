package com.norrerex.uisdk.newpushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.cache.CacheManager;
import com.norrerex.uisdk.utils.NorrerexUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Chat pushes as the host hands them to NorrerexUI: one notification per chat under a summary,
 * none for the chat on screen, cleared when a chat opens or all at once. The legacy static util
 * is driven the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    @Before
    public void signIn() {
        ChatServer.reset();
        Norrerex.initialize(app, "u1");
        notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    // One test for N1, N3 and N4: the util keeps the first NotificationManager it meets in a
    // static field, so every push of this JVM must land in this test's manager.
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
    }

    @Test
    public void legacyUtilShowsAndClearsChatNotifications() {
        com.norrerex.uisdk.pushnotification.PushNotificationUtil.processPushNotification(message("c-legacy-1", "Tomas Okafor", "hi"));
        com.norrerex.uisdk.pushnotification.PushNotificationUtil.processPushNotification(message("c-legacy-2", "Priya Raman", "hey"));
        assertEquals(3, notifications.size());

        com.norrerex.uisdk.pushnotification.PushNotificationUtil.onConversationOpen(app, "c-legacy-1");
        assertEquals(2, notifications.size());
        assertNotNull(find("Priya Raman"));

        // A tap on a notification that opens no chat clears them through the registered listener.
        NorrerexUtils.getInstance().pushNotificationsClicked();
        assertEquals(0, notifications.size());
    }

    private void push(String chatId, String title, String body) {
        NorrerexUI.getInstance().processPushNotification(app, message(chatId, title, body));
        shadowOf(Looper.getMainLooper()).idle();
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
