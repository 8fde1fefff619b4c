package com.norrerex.uisdk.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.callsdk.VoiceVideoCallUtils;
import com.norrerex.callsdk.model.VoiceVideoCallModel;
import com.norrerex.callsdk.pip.CallActivity;
import com.norrerex.callsdk.utils.CallPreferencesUtils;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.contacts.ContactsListFragment;
import com.norrerex.uisdk.conversation.ConversationActivity;
import com.norrerex.uisdk.groups.GroupsListFragment;
import com.norrerex.uisdk.utils.NorrerexUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The search screen as u1 uses it: searching contacts and groups, opening a result, calling from
 * the call list, and sharing a host app's text into chosen chats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SearchContactsActivityTest {

    private Activity screen;

    @Before
    public void signIn() {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
        // Nothing is left from the main screen's tabs: the search screen loads its own lists.
        ContactsListFragment.mContactsList.clear();
        ContactsListFragment.totalFriendsCount = 0;
        GroupsListFragment.mGroupsList = new ArrayList<>();
    }

    @Test
    public void searchesContactsAndGroups() {
        ChatServer.get().asUser("u2").createGroup("Book club", "u1");
        ChatServer.get().asUser("u3").createGroup("Hiking", "u1");
        // Opened as the main screen's search bar opens it.
        open(new Intent(RuntimeEnvironment.getApplication(), SearchContactsActivity.class));
        List<String> all = Arrays.asList("Leo Hartmann", "Priya Raman", "Tomas Okafor", "Book club", "Hiking");
        assertEquals(all, rows());

        // A query finds any user (Sofia is no friend) and the groups holding it.
        submit("O");
        assertEquals(Arrays.asList("Tomas Okafor", "Leo Hartmann", "Sofia Benali", "Book club"), rows());

        // Clearing the text brings the full list back; a query matching nothing shows the empty view.
        type("");
        assertEquals(all, rows());
        submit("xyz");
        assertTrue(rows().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.error_view).getVisibility());
        assertEquals("No results found", ((TextView) screen.findViewById(R.id.tv_error)).getText().toString());
    }

    @Test
    public void findsAGroupWhoseTitleChangesLengthInLowerCase() {
        // "İ" lowercases to two characters.
        ChatServer.get().asUser("u2").createGroup("İzmir trip", "u1");
        open(new Intent(RuntimeEnvironment.getApplication(), SearchContactsActivity.class));
        submit("trip");
        assertEquals(Arrays.asList("İzmir trip"), rows());
    }

    @Test
    public void contactsOnlyModeSkipsGroups() {
        ChatServer.get().asUser("u2").createGroup("Book club", "u1");
        // Opened as the main screen's "new chat" button opens it.
        open(new Intent(RuntimeEnvironment.getApplication(), SearchContactsActivity.class)
                .putExtra("show_only_contacts", true));
        assertEquals(Arrays.asList("Leo Hartmann", "Priya Raman", "Tomas Okafor"), rows());
        submit("o");
        assertEquals(Arrays.asList("Tomas Okafor", "Leo Hartmann", "Sofia Benali"), rows());
    }

    @Test
    public void opensTheTappedResult() {
        Conversation group = ChatServer.get().asUser("u2").createGroup("Book club", "u1");
        open(new Intent(RuntimeEnvironment.getApplication(), SearchContactsActivity.class));

        // A group of the full list opens its group chat.
        row("Book club").performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(group.getConversationId(), chat.getStringExtra("chatId"));
        assertTrue(chat.getBooleanExtra("isGroup", false));

        // A person found by a query opens the one-to-one chat with them.
        submit("leo");
        row("Leo Hartmann").performClick();
        chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertFalse(chat.getBooleanExtra("isGroup", true));
        assertEquals("u4", chat.getStringExtra("destination"));
        assertEquals("u4", ((User) chat.getParcelableExtra("user_model")).getId());
        assertEquals("u1", chat.getStringExtra("sender"));
    }

    @Test
    public void callsFromTheCallList() throws Exception {
        // The call helper is a process-wide singleton: a fresh one works with this test's app.
        Field helper = VoiceVideoCallUtils.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        // Opened as the main screen's call button opens it: people with call buttons.
        open(new Intent(RuntimeEnvironment.getApplication(), SearchContactsActivity.class)
                .putExtra("show_only_contacts", true).putExtra("show_call_options", true));
        View row = row("Tomas Okafor");
        assertEquals(View.VISIBLE, row.findViewById(R.id.voice_call_icon).getVisibility());

        row.findViewById(R.id.video_call_icon).performClick();
        idle();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        VoiceVideoCallModel model = CallPreferencesUtils.getVoiceVideoCallModel(RuntimeEnvironment.getApplication());
        assertEquals("video", model.getCallType());
        assertEquals("u2", model.getReceiverModel().getId());
    }

    @Test
    public void sharesTextIntoTheChosenChats() {
        // Eight groups besides u1's three friends: eleven chats to pick from.
        List<String> groupIds = new ArrayList<>();
        for (int i = 1; i <= 8; i++) {
            groupIds.add(ChatServer.get().asUser("u2").createGroup("Group " + i, "u1").getConversationId());
        }
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Without text nothing opens.
        NorrerexUtils.getInstance().shareInMessenger(host, "");
        assertNull(shadowOf(host).getNextStartedActivity());
        NorrerexUtils.getInstance().shareInMessenger(host, "Lunch at 1 & 2?");
        open(shadowOf(host).getNextStartedActivity());

        // Picking chats, people and groups, shows them as chips with the send button.
        assertEquals(View.GONE, screen.findViewById(R.id.iv_send_icon).getVisibility());
        for (String title : Arrays.asList("Tomas Okafor", "Priya Raman", "Group 1", "Group 2", "Group 3",
                "Group 4", "Group 5", "Group 6", "Group 7", "Group 8")) {
            row(title).performClick();
            idle();
        }
        RecyclerView chips = screen.findViewById(R.id.selected_recycler_view);
        chips.scrollToPosition(2);
        settle();
        View chip = chips.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Group 1", ((TextView) chip.findViewById(R.id.owner_name)).getText().toString());
        // An eleventh pick is refused with the limit message.
        row("Leo Hartmann").performClick();
        idle();
        assertEquals(10, chips.getAdapter().getItemCount());
        assertTrue(shows(screen.getWindow().getDecorView(), "Share limit reached"));

        // Sending closes the screen.
        screen.findViewById(R.id.iv_send_icon).performClick();
        idle();
        assertEquals("Sending message...", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // Both people's chats and every group now hold the text (HTML-encoded), sent by u1.
        groupIds.add(ChatServer.get().getOneToOneConversation("u2", "u1").getConversationId());
        groupIds.add(ChatServer.get().getOneToOneConversation("u3", "u1").getConversationId());
        for (String chatId : groupIds) {
            Message message = ChatServer.get().getMessages("u1", chatId, new HashMap<>()).get(0);
            assertEquals("Lunch at 1 &amp; 2?", message.getBody());
            assertEquals("u1", message.getOwnerId());
        }
    }

    /** Whether a text view under view shows the text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(SearchContactsActivity.class, intent).setup().get();
        settle();
    }

    /** Types into the search bar's field. */
    private void type(String text) {
        field(screen.findViewById(R.id.search_bar)).setText(text);
        settle();
    }

    /** Types the query and presses the keyboard's search key. */
    private void submit(String query) {
        EditText field = field(screen.findViewById(R.id.search_bar));
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Titles of the rows the list shows, top to bottom. */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.recyclerview_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.user_name);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private View row(String title) {
        RecyclerView list = screen.findViewById(R.id.recyclerview_list);
        return list.getChildAt(rows().indexOf(title));
    }

    /** Lets the server's answers, the cache threads and the layout passes run. */
    private static void settle() {
        for (int i = 0; i < 6; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
