/*
 * Tests the NorrerexMainActivity home as u1 against a freshly reset ChatServer. Data is seeded as
 * other users before the home opens or while it is open. openHome keeps the ActivityController so
 * that close() can destroy the home after each test, and settle lets server answers, cache work
 * and layout run before checks. Results come from views, from the intents recorded by the
 * application shadow, from the cache manager, and through reflection from the SDK's static handler
 * lists and the window manager. The view helpers walk trees in layout order, so asserted lists
 * follow the order rows are drawn.
 */
package com.norrerex.uisdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.uisdk.common.adapter.FragmentAdapter;
import com.norrerex.uisdk.contacts.ContactsListFragment;
import com.norrerex.uisdk.conversation.ConversationActivity;
import com.norrerex.uisdk.groups.GroupDetails;
import com.norrerex.uisdk.groups.GroupsListFragment;
import com.norrerex.uisdk.groups.NewGroupActivity;
import com.norrerex.uisdk.search.SearchContactsActivity;
import com.norrerex.uisdk.settings.BlockedContactsActivity;
import com.norrerex.uisdk.settings.UserSettings;
import com.norrerex.uisdk.utils.NorrerexUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The messenger home as u1 sees it: its tabs, floating buttons and menus, a push notification's
 * tap, and the recent chats, contacts and groups pages filled from the chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class NorrerexMainActivityTest {

    /**
     * Set by openHome; a test that destroys the home itself either opens a new one, which replaces
     * it, or sets it to null so close() skips it.
     */
    private ActivityController<NorrerexMainActivity> controller;

    @Before
    public void signIn() {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
        // A cache of this test's own, empty.
        NorrerexUtils.getInstance().prepareDefaultCache(0);
        NorrerexUtils.getInstance().getCacheManagerInstance().clear();
    }

    @After
    public void close() {
        // Destroying the home drops its event handlers (checked by
        // closedHomeLeavesNoEventHandlersBehind), so they never see the next test's events.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void bottomTabsSwitchThePages() throws Exception {
        NorrerexMainActivity home = openHome();
        ViewGroup bar = home.findViewById(R.id.bottom_navigation);
        ViewPager pager = home.findViewById(R.id.view_pager);
        // Calls are enabled in the manifest, so a fourth tab is there; search is on by default.
        assertEquals(4, bar.getChildCount());
        assertEquals("Search", ((TextView) home.findViewById(R.id.search)).getText().toString());
        // The home opens on page 0.
        assertEquals(0, pager.getCurrentItem());

        // Child 2 is the third tab; pages count from 0, so the pager moves to 2.
        bar.getChildAt(2).performClick();
        settle();
        assertEquals(2, pager.getCurrentItem());
        // getItem returns the adapter's fragment for that position; u1 has no group, so its view
        // shows only the empty-groups message.
        Fragment shown = ((FragmentAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(shown instanceof GroupsListFragment);
        assertEquals(Collections.singletonList(home.getString(R.string.pm_no_group)), texts(shown.getView(), R.id.error_message));
    }

    @Test
    public void floatingButtonsAndHeaderOpenTheirScreens() throws Exception {
        NorrerexMainActivity home = openHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.call).getVisibility());

        home.findViewById(R.id.newChat).performClick();
        // next checks the class and takes the intent off the queue, so each click's intent is
        // checked in turn.
        Intent search = next(SearchContactsActivity.class);
        assertTrue(search.getBooleanExtra("show_only_contacts", false));
        // The new-chat button asks for contacts only, without call options; the call button asks
        // for both.
        assertFalse(search.hasExtra("show_call_options"));

        home.findViewById(R.id.call).performClick();
        search = next(SearchContactsActivity.class);
        assertTrue(search.getBooleanExtra("show_only_contacts", false));
        assertTrue(search.getBooleanExtra("show_call_options", false));

        home.findViewById(R.id.createGroup).performClick();
        next(NewGroupActivity.class);

        // The header searches contacts and groups alike.
        home.findViewById(R.id.searchViewLayout).performClick();
        // No extras at all: the header sets neither the contacts-only flag nor the call flag.
        assertNull(next(SearchContactsActivity.class).getExtras());
    }

    @Test
    public void ownAvatarMenuOpensSettingsAndBlockedUsers() throws Exception {
        NorrerexMainActivity home = openHome();
        home.findViewById(R.id.userProfile).performClick();
        settle();
        // The popup menu lives in a window of its own, not under the activity's views, so
        // shownList finds it through the window manager.
        ListView menu = shownList();
        assertEquals("Settings", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        assertEquals("Blocked users", ((MenuItem) menu.getAdapter().getItem(1)).getTitle().toString());
        // The list is clicked with a null view; positions 0 and 1 are the two items asserted
        // above.
        menu.performItemClick(null, 0, 0);
        next(UserSettings.class);

        // Picking an item closes the menu, so it is opened again for the second item.
        home.findViewById(R.id.userProfile).performClick();
        settle();
        shownList().performItemClick(null, 1, 1);
        next(BlockedContactsActivity.class);
    }

    @Test
    public void notificationTapOpensItsChat() throws Exception {
        // Sent as u2, which gives the id of u2's chat with u1.
        String chatId = ChatServer.get().asUser("u2").sendText("u1", "hello").getConversationId();
        // The tap on a one-chat notification, with the extras the notification puts in.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), NorrerexMainActivity.class)
                .putExtra("chatId", chatId).putExtra("isGroup", false).putExtra("isSingleChat", true)
                .putExtra("chat_room_title", "Tomas Okafor").putExtra("is_redirected_from_push_notification", true);
        // The chat opens from the launch intent alone, with no tap on the home.
        openHome(tap);
        Intent chat = next(ConversationActivity.class);
        assertEquals(chatId, chat.getStringExtra("chatId"));
        assertEquals("Tomas Okafor", chat.getStringExtra("chat_room_title"));
        // The tap carried no sender; the home adds the signed-in user's id.
        assertEquals("u1", chat.getStringExtra("sender"));
        assertTrue(chat.getBooleanExtra("is_redirected_from_push_notification", false));

        // Push data carries its flags as text; a tap while the home is open turns them into flags.
        controller.newIntent(new Intent().putExtra("chatId", chatId).putExtra("isGroup", "false")
                .putExtra("isSingleChat", "true"));
        // newIntent reaches the home that is already open; the text values "false" and "true" are
        // read as the flags.
        assertEquals(chatId, next(ConversationActivity.class).getStringExtra("chatId"));

        // The summary's tap names no chat: the host is told to clear its notifications instead.
        List<String> cleared = new ArrayList<>();
        // The listener is set just around this tap and removed right after, so it cannot fire in
        // another test.
        NorrerexUtils.getInstance().setPushNotificationClearListener(() -> cleared.add("cleared"));
        controller.newIntent(new Intent().putExtra("is_redirected_from_push_notification", true));
        NorrerexUtils.getInstance().setPushNotificationClearListener(null);
        assertEquals(1, cleared.size());
        // A tap with no chatId starts no screen at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A tap that starts the app with the text flags opens its chat too.
        controller.pause().stop().destroy();
        // A new chat with u3, so the check cannot pass on the id of the earlier chat.
        String other = ChatServer.get().asUser("u3").sendText("u1", "hi").getConversationId();
        openHome(new Intent(RuntimeEnvironment.getApplication(), NorrerexMainActivity.class).putExtra("chatId", other)
                .putExtra("isGroup", "false").putExtra("isSingleChat", "true"));
        assertEquals(other, next(ConversationActivity.class).getStringExtra("chatId"));
    }

    @Test
    public void recentChatsFollowNewMessagesAndOpenOnTap() throws Exception {
        ChatServer.get().asUser("u2").sendText("u1", "hello");
        ChatServer.get().asUser("u3").sendText("u1", "hi");
        View recent = page(openHome(), 0);
        // u3 wrote after u2, so u3's chat is on top.
        assertEquals(Arrays.asList("Priya Raman", "Tomas Okafor"), texts(recent, R.id.user_name));

        // Tomas writes again: his chat moves to the top with the new message.
        String chatId = ChatServer.get().asUser("u2").sendText("u1", "are you there?").getConversationId();
        // The new message arrives as a live event; settle lets the list reorder.
        settle();
        assertEquals(Arrays.asList("Tomas Okafor", "Priya Raman"), texts(recent, R.id.user_name));
        // Entry 0 belongs to the top chat, now u2's.
        assertEquals("are you there?", texts(recent, R.id.chatMessage).get(0));

        row(recent, R.id.user_name, "Tomas Okafor").performClick();
        Intent chat = next(ConversationActivity.class);
        assertEquals(chatId, chat.getStringExtra("chatId"));
        // destination is the other user's id, u2.
        assertEquals("u2", chat.getStringExtra("destination"));
        assertFalse(chat.getBooleanExtra("isGroup", true));
        // The whole conversation also travels as a Parcelable extra.
        assertEquals(chatId, ((Conversation) chat.getParcelableExtra("conversation_model")).getConversationId());
    }

    @Test
    public void readingChatsClearsTheirUnreadCounts() throws Exception {
        // Three unread messages from u2 and two from u3.
        for (int i = 0; i < 3; i++) ChatServer.get().asUser("u2").sendText("u1", "m" + i);
        for (int i = 0; i < 2; i++) ChatServer.get().asUser("u3").sendText("u1", "p" + i);
        View recent = page(openHome(), 0);
        // The badges read 2 then 3 because u3's chat, the newest, is on top.
        assertEquals(Arrays.asList("2", "3"), texts(recent, R.id.callStatus));

        // u1 reads each chat and comes back to the list.
        for (String name : new String[]{"Tomas Okafor", "Priya Raman"}) {
            row(recent, R.id.user_name, name).performClick();
            // The recorded intent is used to build a real ConversationActivity, so opening and
            // closing it counts as reading the chat.
            ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class,
                    next(ConversationActivity.class)).setup();
            settle();
            chat.pause().stop().destroy();
            // Settling after destroy lets the home refresh its counts before the next row is
            // tapped.
            settle();
        }
        // Empty, not blank strings: texts skips hidden views, so each badge is hidden once its
        // chat is read.
        assertEquals(Collections.emptyList(), texts(recent, R.id.callStatus));
    }

    @Test
    public void recentChatsAreKeptInTheCacheAsTheyChange() throws Exception {
        ChatServer.get().asUser("u2").sendText("u1", "hello");
        openHome();
        // The cache holds the chat right after the first load, newest first.
        assertEquals(Collections.singletonList("Tomas Okafor"), cachedChats());

        ChatServer.get().asUser("u3").sendText("u1", "hi");
        settle();
        // The cache follows a live message without the home being reopened.
        assertEquals(Arrays.asList("Priya Raman", "Tomas Okafor"), cachedChats());
    }

    @Test
    public void deletingAChatFromItsOptionsReachesTheServer() throws Exception {
        ChatServer.get().asUser("u2").sendText("u1", "hello");
        View recent = page(openHome(), 0);
        row(recent, R.id.user_name, "Tomas Okafor").performLongClick();
        // The options list is an android.app AlertDialog, with Delete at item 1.
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", options.getListView().getAdapter().getItem(1));
        shadowOf(options).clickOnItem(1);
        settle();

        // Nothing is deleted until the user confirms.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // With the confirm dialog open, the server still has the one conversation.
        assertEquals(1, ChatServer.get().getConversations("u1", new HashMap<>()).size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(ChatServer.get().getConversations("u1", new HashMap<>()).isEmpty());
        assertEquals(Collections.emptyList(), texts(recent, R.id.user_name));
        // With no chats left, the page shows only its empty message.
        assertEquals(Collections.singletonList(recent.getContext().getString(R.string.pm_no_recent_chats)),
                texts(recent, R.id.error_message));

        // The next start believes the server's empty answer over the chat still in the cache.
        controller.pause().stop().destroy();
        assertEquals(Collections.emptyList(), texts(page(openHome(), 0), R.id.user_name));
    }

    @Test
    public void contactsShowWhoIsOnlineAndOpenAChat() throws Exception {
        NorrerexMainActivity home = openHome();
        ((ViewGroup) home.findViewById(R.id.bottom_navigation)).getChildAt(1).performClick();
        settle();
        View contacts = page(home, 1);
        // The strip of first names holds only online contacts, while the full list has all three,
        // sorted by name.
        assertEquals(Arrays.asList("Priya", "Tomas"), texts(contacts, R.id.owner_name));
        assertEquals(Arrays.asList("Leo Hartmann", "Priya Raman", "Tomas Okafor"), texts(contacts, R.id.user_name));

        // Leo comes online: he joins the strip.
        ChatServer.get().asUser("u4").setOnline(true);
        settle();
        // Coming online adds a contact to the strip while the home is open.
        assertTrue(texts(contacts, R.id.owner_name).contains("Leo"));

        row(contacts, R.id.user_name, "Leo Hartmann").performClick();
        Intent chat = next(ConversationActivity.class);
        // Tapping a contact starts a one-to-one chat with that user.
        assertEquals("u4", chat.getStringExtra("destination"));
        assertFalse(chat.getBooleanExtra("isGroup", true));
    }

    @Test
    public void contactsFollowFriendshipsInNameOrderAndPage() throws Exception {
        // 51 friends: Leo, Pen Pal 01 to 48, Priya and Tomas, who are online; a page holds 50.
        for (int i = 1; i <= 48; i++) ChatServer.get().asUser(String.format("p%02d", i)).addFriend("u1");
        settle();
        NorrerexMainActivity home = openHome();
        ((ViewGroup) home.findViewById(R.id.bottom_navigation)).getChildAt(1).performClick();
        settle();
        // The first page holds 50.
        assertEquals(50, contactNames().size());

        // Scrolling down to the end, a finger's step at a time, brings the second page.
        RecyclerView list = page(home, 1).findViewById(R.id.recycler_view);
        // 250 steps of 20 px scroll 5000 px in all, enough to reach the end of the list.
        for (int i = 0; i < 250; i++) list.scrollBy(0, 20);
        settle();
        List<String> all = contactNames();
        // The 51st contact, last by name, arrives alone on the second page.
        assertEquals(Arrays.asList("Tomas Okafor"), all.subList(50, all.size()));

        // Friendships ended and made again on the other side leave and rejoin the list in name order.
        ChatServer.get().asUser("u4").removeFriend("u1");
        ChatServer.get().asUser("p48").removeFriend("u1");
        settle();
        // Friendships ended from the other side drop both contacts from the list.
        assertFalse(contactNames().contains("Leo Hartmann") || contactNames().contains("Pen Pal 48"));
        ChatServer.get().asUser("p48").addFriend("u1");
        ChatServer.get().asUser("u4").addFriend("u1");
        settle();
        // They are re-added in the opposite order, yet the list matches the earlier one exactly,
        // so each returns to its place by name rather than at the end.
        assertEquals(all, contactNames());
    }

    @Test
    public void groupsShowMyGroupsAndTheirQuickProfile() throws Exception {
        // u2 creates the group with u1 in it, which gives the 2 members asserted below.
        Conversation trip = ChatServer.get().asUser("u2").createGroup("Trip", "u1");
        View groups = page(openHome(), 2);
        assertEquals(Collections.singletonList("Trip"), texts(groups, R.id.group_title));
        assertEquals(Collections.singletonList("2 members"), texts(groups, R.id.groupMembers));

        // A group u1 is added to comes in on top.
        ChatServer.get().asUser("u3").createGroup("Book club", "u1", "u2");
        settle();
        // The newer group is listed first.
        assertEquals(Arrays.asList("Book club", "Trip"), texts(groups, R.id.group_title));

        // Each group's popup shows its initials on the group's own opaque colour.
        Dialog popup = null;
        // After the loop, popup is the dialog of Trip, the last group opened.
        for (String title : Arrays.asList("Book club", "Trip")) {
            row(groups, R.id.group_title, title).findViewById(R.id.group_image).performClick();
            // The popup is laid out before its icon is tapped, as on a device.
            settle();
            popup = ShadowDialog.getLatestDialog();
            // Alpha 255 means a fully opaque colour.
            assertEquals(255, Color.alpha(((ColorDrawable) popup.findViewById(R.id.placeholder).getBackground()).getColor()));
        }
        // The initials are checked on Trip's popup, the one still held.
        assertEquals("TR", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        popup.findViewById(R.id.info_icon).performClick();
        settle();
        Intent details = next(GroupDetails.class);
        assertEquals(trip.getConversationId(), details.getStringExtra("chatId"));
        assertEquals("Trip", details.getStringExtra("chat_room_title"));
        assertTrue(details.getBooleanExtra("isGroup", false));
        // Opening the details also dismisses the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void volumeKeysLeaveTheHomeOpen() throws Exception {
        NorrerexMainActivity home = openHome();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // A full press, key down then key up, reaches the home.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        settle();
        // The home must not begin finishing because of a volume key.
        assertFalse(home.isFinishing());
    }

    @Test
    public void closedHomeLeavesNoEventHandlersBehind() throws Exception {
        // A snapshot of every handler in the three lists taken before the home opens; addAll
        // copies the elements, so later changes to the lists do not touch it.
        List<Object> before = handlers();
        openHome();
        controller.pause().stop().destroy();
        // Cleared so that close() does not destroy the home a second time.
        controller = null;
        // Equal lists mean the home removed every handler it had added.
        assertEquals(before, handlers());
    }

    @Test
    public void tapsOnGroupsBeingRedrawnAreIgnored() throws Exception {
        ChatServer.get().asUser("u2").createGroup("Trip", "u1");
        View trip = row(page(openHome(), 2), R.id.group_title, "Trip");
        // A new group redraws the list; the row is tapped before the next layout.
        ChatServer.get().asUser("u3").createGroup("Book club", "u1", "u2");
        // Runs just the next main-thread task instead of draining the queue as settle does, so the
        // work that follows, such as layout, is still pending when the row is tapped.
        shadowOf(getMainLooper()).runOneTask();
        trip.findViewById(R.id.group_image).performClick();
        trip.performClick();
        settle();
        // Neither the icon tap nor the row tap on the row being redrawn starts a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private NorrerexMainActivity openHome() throws InterruptedException {
        // A plain launch with no extras.
        return openHome(new Intent(RuntimeEnvironment.getApplication(), NorrerexMainActivity.class));
    }

    private NorrerexMainActivity openHome(Intent intent) throws InterruptedException {
        // The controller is kept so tests and close() can drive the rest of the lifecycle.
        controller = Robolectric.buildActivity(NorrerexMainActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** Lets the server's answers, the cache thread and layout passes run. */
    private static void settle() throws InterruptedException {
        // Ten rounds of a 50 ms sleep and an idle, about half a second in all; the sleeps let
        // other threads post their work back before each idle.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The people of the contacts list, top to bottom. */
    private static List<String> contactNames() {
        List<String> names = new ArrayList<>();
        // Reads the fragment's static list directly, rows off screen included; items that are not
        // a User are skipped.
        for (Object item : ContactsListFragment.mContactsList) {
            if (item instanceof User) names.add(((User) item).getDisplayName());
        }
        return names;
    }

    private static Intent next(Class<?> screen) {
        // Takes the next recorded intent off the queue; if no screen was started it is null and
        // the test fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View page(NorrerexMainActivity home, int position) {
        ViewPager pager = home.findViewById(R.id.view_pager);
        // The fragment comes from the adapter by position; its view is null if the fragment has
        // not been created yet.
        return ((FragmentAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private static List<String> cachedChats() {
        List<String> titles = new ArrayList<>();
        // The key is the recent-chat prefix followed by the user id, so this reads u1's entry.
        for (Conversation chat : NorrerexUtils.getInstance().getCacheManagerInstance()
                .get("recent_chat_cacheu1", Conversation.class).getCachedObject().getConversationList()) {
            titles.add(chat.getTitle());
        }
        return titles;
    }

    /** The texts of the shown views with that id under root, in layout order. */
    private static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        // A hidden view skips its whole subtree.
        if (root.getVisibility() != View.VISIBLE) return texts;
        // Only TextViews whose id matches count, each with its current text.
        if (root.getId() == id && root instanceof TextView) texts.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return texts;
    }

    /** The list row whose view with that id shows the text. */
    private static View row(View page, int id, String text) {
        // Only rows currently laid out as children of the RecyclerView are searched, so a row
        // scrolled off screen is not found.
        ViewGroup list = page.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            // contentEquals compares characters whatever CharSequence type the view holds.
            if (view != null && text.contentEquals(view.getText())) return list.getChildAt(i);
        }
        // No matching row fails the test.
        throw new AssertionError("no row " + text);
    }

    /** The list of the popup window shown last (a popup menu's items). */
    private static ListView shownList() throws Exception {
        // WindowManagerGlobal is not public API, so it is reached through reflection.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        String[] names = (String[]) windows.getClass().getMethod("getViewRootNames").invoke(windows);
        // The last root name is taken as the window added last, which is the popup.
        View root = (View) windows.getClass().getMethod("getRootView", String.class).invoke(windows, names[names.length - 1]);
        return find(root);
    }

    /** The core SDK's registered event handlers of every kind. */
    private static List<Object> handlers() throws Exception {
        List<Object> handlers = new ArrayList<>();
        for (String kind : new String[]{"connectionHandlers", "userEventHandlers", "conversationEventHandlers"}) {
            // Private static fields of Norrerex; renaming one makes this throw
            // NoSuchFieldException.
            Field field = Norrerex.class.getDeclaredField(kind);
            field.setAccessible(true);
            // Copies the current elements into the snapshot.
            handlers.addAll((List<?>) field.get(null));
        }
        return handlers;
    }

    private static ListView find(View view) {
        // A depth-first search that returns the first ListView it meets.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = find(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        // No ListView anywhere in the tree gives null.
        return null;
    }
}
