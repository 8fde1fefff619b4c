/*
 * Drives the settings, video resolution, profile and blocked-users screens under Robolectric
 * against ChatServer, checking what each screen shows and what the server, cache or preferences
 * end up holding. Before each test the server is reset and u1 is signed in. open builds an
 * activity from an intent and settles it. rows and row find list entries by their text. settle
 * mixes real sleeps with main looper steps so that work done off the main thread can post its
 * answers back.
 */
package com.norrerex.uisdk.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.contacts.ContactsListFragment;
import com.norrerex.uisdk.conversation.ConversationActivity;
import com.norrerex.uisdk.utils.NorrerexUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * u1's settings, video call resolution, other users' profiles and the blocked users list, as the
 * screens show them and as they reach the chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void signIn() {
        // Reset comes before initialize so u1 signs in against the server's starting state, not
        // against blocks or settings an earlier test changed.
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
    }

    @Test
    public void changesNotificationsAndOnlineStatus() {
        // Opened as the main screen's "settings" menu item opens it.
        Activity screen = open(UserSettings.class, new Intent());
        // rows reads only the children the list has laid out, so this checks both the order and
        // that exactly four rows are shown.
        assertEquals(Arrays.asList("English", "Notifications", "Online status", "Video call resolution"), rows(screen, R.id.setting_title));
        SwitchCompat notifications = row(screen, R.id.setting_title, "Notifications").findViewById(R.id.notification_setting_switch);
        // Notifications start switched on for u1.
        assertTrue(notifications.isChecked());

        // The switch turns notifications off on the server.
        notifications.performClick();
        // The switch change goes through the server, so the check has to wait for its answer and
        // the rebind that follows.
        settle();
        // The row is looked up again instead of reusing the switch from before, so the check sees
        // the view as it is after the update.
        assertFalse(((SwitchCompat) row(screen, R.id.setting_title, "Notifications").findViewById(R.id.notification_setting_switch)).isChecked());
        assertFalse(ChatServer.get().getUser("u1", "u1").isNotification());

        // The status row offers Online / Offline; picking Offline is stored and shown.
        row(screen, R.id.setting_title, "Online status").performClick();
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        // Index 1 is the second choice in the dialog's list, Offline.
        shadowOf(status).clickOnItem(1);
        settle();
        // isVisibility false is how the server records Offline.
        assertFalse(ChatServer.get().getUser("u1", "u1").isVisibility());
        assertEquals("Offline", ((TextView) row(screen, R.id.setting_title, "Online status").findViewById(R.id.setting_value)).getText().toString());

        // Both settings are kept in the cache for the next opening.
        User cached = NorrerexUtils.getInstance().getCacheManagerInstance().get("logged_in_user_cache" + "u1", User.class).getCachedObject();
        assertFalse(cached.isNotification());
        assertFalse(cached.isVisibility());
    }

    @Test
    public void ownUpdateBeforeTheRowsAreShownWaitsForThem() {
        // The update reaches the screen before the cache or the server has answered.
        NorrerexUtils.getInstance().getCacheManagerInstance().clear();
        ActivityController<UserSettings> controller = Robolectric.buildActivity(UserSettings.class,
                new Intent(RuntimeEnvironment.getApplication(), UserSettings.class)).create();
        // Only create has run, so the update arrives before start and resume and before any rows
        // are built.
        controller.get().onUserUpdated(ChatServer.get().getUser("u1", "u1"));
        Activity screen = controller.start().resume().visible().get();
        settle();
        // Exact list equality also fails if the early update added the rows a second time.
        assertEquals(Arrays.asList("English", "Notifications", "Online status", "Video call resolution"), rows(screen, R.id.setting_title));
    }

    @Test
    public void storesTheChosenVideoResolution() {
        Activity settings = open(UserSettings.class, new Intent());
        // 960 x 720 is shown before any choice has been stored.
        assertEquals("960 x 720", ((TextView) row(settings, R.id.setting_title, "Video call resolution").findViewById(R.id.setting_value)).getText().toString());
        row(settings, R.id.setting_title, "Video call resolution").performClick();
        // The click starts the resolutions screen and finishes settings, so the test opens the
        // captured intent itself.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertTrue(settings.isFinishing());

        Activity screen = open(VideoResolutionsActivity.class, next);
        // The list offers 13 resolutions.
        assertEquals(13, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        row(screen, R.id.resolution_value, "640 x 480").performClick();
        settle();
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("norrerex_pref_video_resolution", 0);
        assertEquals("640 x 480", prefs.getString("norrerex_video_resolution", null));
        // For the label "640 x 480", the stored width is 480 and the height is 640.
        assertEquals(480, prefs.getInt("norrerex_video_resolution_width", -1));
        assertEquals(640, prefs.getInt("norrerex_video_resolution_height", -1));
        // Position 3 is the row's zero-based index in the list of 13.
        assertEquals(3, prefs.getInt("norrerex_video_resolution_pos", -1));
        assertEquals(View.VISIBLE, row(screen, R.id.resolution_value, "640 x 480").findViewById(R.id.selected_resolution).getVisibility());
        assertEquals(View.GONE, row(screen, R.id.resolution_value, "960 x 720").findViewById(R.id.selected_resolution).getVisibility());

        // Going back opens the settings again, showing the choice.
        screen.onBackPressed();
        // Pressing back starts settings again; that captured intent is opened to see the stored
        // choice.
        settings = open(UserSettings.class, shadowOf(screen).getNextStartedActivity());
        assertEquals("640 x 480", ((TextView) row(settings, R.id.setting_title, "Video call resolution").findViewById(R.id.setting_value)).getText().toString());
    }

    @Test
    public void showsAProfileAndOpensAChat() {
        // u4 went offline: the profile, given the user, shows when.
        ChatServer.get().asUser("u4").setOnline(false);
        // The user is fetched as u1 sees it, after u4 went offline, so it carries a last-seen
        // text.
        User leo = ChatServer.get().getUser("u1", "u4");
        Activity screen = open(UserProfile.class, new Intent().putExtra("user_model", leo).putExtra("user_id", "u4"));
        assertEquals("Leo Hartmann", text(screen, R.id.user_name_view));
        assertEquals(leo.getLastSeen(), text(screen, R.id.user_status));
        // This guards the equality above from passing on two empty texts.
        assertFalse(leo.getLastSeen().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.voice_call_view).getVisibility());

        screen.findViewById(R.id.send_message).performClick();
        // The chat is started on the main thread, so running the due tasks is enough and no sleep
        // is needed.
        idle();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u4", chat.getStringExtra("destination"));

        // Given only the id, the profile is fetched: u2 is online.
        screen = open(UserProfile.class, new Intent().putExtra("user_id", "u2"));
        assertEquals("Tomas Okafor", text(screen, R.id.user_name_view));
        assertEquals("Online", text(screen, R.id.user_status));

        // An id the server does not know keeps the screen loading.
        screen = open(UserProfile.class, new Intent().putExtra("user_id", "gone"));
        // No user comes back for "gone", so the progress bar is never hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void hidesStatusAndCallsWhenBlocked() {
        // u1 blocked u3; u5 blocked u1.
        new NorrerexApiClient(RuntimeEnvironment.getApplication()).blockUser("u3", null);
        // The opposite direction: u5 blocks u1 through the server directly.
        ChatServer.get().asUser("u5").block("u1");
        // The same views are hidden whichever side did the blocking, while sending a message stays
        // possible.
        for (String userId : Arrays.asList("u3", "u5")) {
            Activity screen = open(UserProfile.class, new Intent().putExtra("user_id", userId));
            assertEquals(View.GONE, screen.findViewById(R.id.user_status).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.voice_call_view).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.video_call_view).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.send_message).getVisibility());
        }
    }

    @Test
    public void listsBlockedUsersAndUnblocks() {
        // The list is static, so entries from an earlier test would otherwise still be in it.
        ContactsListFragment.mBlockedContactsList.clear();
        new NorrerexApiClient(RuntimeEnvironment.getApplication()).blockUser("u4", null);
        idle();
        // Opened as the main screen's "blocked users" menu item opens it.
        Activity screen = open(BlockedContactsActivity.class, new Intent());
        assertEquals(Arrays.asList("Leo Hartmann"), rows(screen, R.id.user_name));

        // The row offers "Unblock Leo Hartmann", which unblocks at once on the server.
        row(screen, R.id.user_name, "Leo Hartmann").performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unblock Leo Hartmann", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        settle();
        // Element 0 of the status array for u1 and u4 is false once the unblock has reached the
        // server.
        assertFalse(ChatServer.get().getBlockStatus("u1", "u4")[0]);
        assertTrue(rows(screen, R.id.user_name).isEmpty());
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) {
        // setClass fills in the component, so a bare intent or one captured from a started
        // activity can be opened. setup runs create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        settle();
        return activity;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Texts of the view with the given id in each shown row of the screen's list. */
    private static List<String> rows(Activity screen, int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Only laid-out children are read; rows scrolled out of view are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    private static View row(Activity screen, int id, String text) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // indexOf lines up with getChildAt only when every laid-out child has a view with this id.
        // A missing text gives -1, and getChildAt returns null for it.
        return list.getChildAt(rows(screen, id).indexOf(text));
    }

    /** Lets the server's answers, the cache threads and the layout passes run. */
    private static void settle() {
        // Six rounds of a 50 ms sleep plus 20 ms of looper time: about 300 ms of wall time and 120
        // ms of main looper clock.
        for (int i = 0; i < 6; i++) {
            try {
                // The real sleep lets background threads finish. idleFor then advances the paused
                // main looper so their posted results and delayed tasks run.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The helper declares no checked exception, so the interrupt is wrapped.
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void idle() {
        // This runs only the tasks already due on the main looper and does not move its clock or
        // wait for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
