/*
 * Robolectric tests that drive the group screens as user u1 against the in-process chat server,
 * then check the outcome both in the server's stored conversation and in the views. Each test
 * starts from a reset server and builds the screens it needs from the intents the previous screen
 * started, because Robolectric does not launch them. Results coming back from a screen are fed in
 * by hand with receiveResult. The helpers lay out RecyclerViews to read row texts, read and tap
 * the items of the latest alert dialog, and reach GroupDetails through the group popup. settle
 * pairs short sleeps with main looper drains so that server answers arriving on other threads
 * reach the views.
 */
package com.norrerex.uisdk.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Member;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.uisdk.NorrerexMainActivity;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.contacts.ContactsListFragment;
import com.norrerex.uisdk.conversation.ConversationActivity;
import com.norrerex.uisdk.mediaPicker.MediaPickerActivity;
import com.norrerex.uisdk.mediaPicker.MediaPickerTest;
import com.norrerex.uisdk.ui.ProfileDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The group screens as u1 uses them: NewGroupActivity creating a group or adding members, and
 * GroupDetails showing a group live and renaming it, changing its photo and acting on members.
 * What they do is checked on the chat server and on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    /**
     * Runs before every test: the server is reset first so initialize signs u1 into an empty,
     * freshly seeded server.
     */
    @Before
    public void signIn() {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
        // Nothing is left from an earlier contacts list: the member picker loads its own.
        ContactsListFragment.mContactsList.clear();
        // The count is zeroed together with the list so the fragment does not read a stale total
        // against an empty list.
        ContactsListFragment.totalFriendsCount = 0;
    }

    @Test
    public void createsAGroupFromTheMainScreen() throws Exception {
        // The create group button of the main screen opens the new group screen.
        NorrerexMainActivity main = Robolectric.buildActivity(NorrerexMainActivity.class).setup().get();
        // Lets the main screen finish its own server loads before the button is tapped.
        settle();
        main.findViewById(R.id.createGroup).performClick();
        idle();
        // getNextStartedActivity consumes the intent; building the next screen from it keeps
        // whatever extras the button put in.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewGroupActivity.class.getName(), next.getComponent().getClassName());
        NewGroupActivity screen = Robolectric.buildActivity(NewGroupActivity.class, next).setup().get();
        settle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals("New group", toolbar.getTitle().toString());
        // Submit stays hidden until at least one contact is selected, as the next check shows.
        assertFalse(toolbar.getMenu().findItem(R.id.submit).isVisible());

        // u1's friends are offered; two taps pick Tomas and Priya, shown as chips, and Done appears.
        RecyclerView contacts = screen.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Leo Hartmann", "Priya Raman", "Tomas Okafor"), names(contacts));
        row(contacts, "Tomas Okafor").performClick();
        row(contacts, "Priya Raman").performClick();
        settle();
        // The selected chips show only first names, read from owner_name rather than user_name.
        assertEquals(Arrays.asList("Tomas", "Priya"), texts(screen.findViewById(R.id.selected_recycler_view), R.id.owner_name));
        assertTrue(toolbar.getMenu().findItem(R.id.submit).isVisible());

        // Done without a name asks for one and stores nothing.
        toolbar.getMenu().performIdentifierAction(R.id.submit, 0);
        settle();
        EditText name = screen.findViewById(R.id.group_name);
        assertEquals("Enter group name", name.getError().toString());
        // Null means no activity was started, so no chat opened for the nameless attempt.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // With a name the group is stored with the three of them, and its chat opens.
        name.setText(" Hiking ");
        toolbar.getMenu().performIdentifierAction(R.id.submit, 0);
        settle();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        Conversation group = ChatServer.get().getConversation("u1", chat.getStringExtra("chatId"));
        assertEquals("Hiking", group.getTitle());
        // Set equality ignores order, so the TreeSet matches whatever set type the members map
        // returns.
        assertEquals(new TreeSet<>(Arrays.asList("u1", "u2", "u3")), group.getMembersListMap().keySet());
        assertTrue(group.getMembersListMap().get("u1").isAdmin());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsMembersLiveAndOffersAPlainMemberNoAdminActions() throws Exception {
        // u2 creates the group, so u2 is its admin and u1 is a plain member.
        String id = ChatServer.get().asUser("u2").createGroup("Team", "u1", "u3").getConversationId();
        GroupDetails screen = openDetails(id);
        RecyclerView members = screen.findViewById(R.id.membersRecyclerView);
        assertEquals("Team", text(screen, R.id.group_title));
        assertEquals("3 members", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Tomas Okafor", "Maya Lindqvist", "Priya Raman"), names(members));
        // Only the creator is marked admin.
        assertEquals(View.VISIBLE, row(members, "Tomas Okafor").findViewById(R.id.conversationTime).getVisibility());
        assertEquals(View.GONE, row(members, "Priya Raman").findViewById(R.id.conversationTime).getVisibility());

        // The admin keeps his mark as he goes offline and online again; Priya stays unmarked.
        for (boolean online : new boolean[]{false, true}) {
            ChatServer.get().asUser("u2").setOnline(online);
            ChatServer.get().asUser("u3").setOnline(online);
            settle();
            assertEquals(View.VISIBLE, row(members, "Tomas Okafor").findViewById(R.id.conversationTime).getVisibility());
            assertEquals(View.GONE, row(members, "Priya Raman").findViewById(R.id.conversationTime).getVisibility());
        }

        // u3 leaves and u2 adds u5: the list follows.
        ChatServer.get().asUser("u3").leave(id);
        settle();
        assertEquals(Arrays.asList("Tomas Okafor", "Maya Lindqvist"), names(members));
        ChatServer.get().asUser("u2").addMembers(id, "u5");
        settle();
        assertEquals(Arrays.asList("Tomas Okafor", "Maya Lindqvist", "Sofia Benali"), names(members));

        // u1 is no admin: no add members row, and another member offers only profile and message.
        assertEquals(View.GONE, screen.findViewById(R.id.add_members).getVisibility());
        row(members, "Sofia Benali").performClick();
        idle();
        // Only two options appear for a non-admin viewer; compare the four an admin gets later.
        assertEquals(Arrays.asList("View profile", "Send message"), options());
    }

    @Test
    public void renamesTheGroup() throws Exception {
        String id = ChatServer.get().asUser("u2").createGroup("Team", "u1").getConversationId();
        GroupDetails screen = openDetails(id);
        // Tapping the header opens a rename dialog whose input is prefilled with the current
        // title.
        screen.findViewById(R.id.groupDetails).performClick();
        idle();
        // The screen uses the appcompat dialog, so the latest dialog is cast to that type.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("Team", input.getText().toString());
        input.setText("Team 2020");
        // The platform's BUTTON_POSITIVE constant is used to look up the appcompat dialog's
        // button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Team 2020", ChatServer.get().getConversation("u1", id).getTitle());
        assertEquals("Team 2020", text(screen, R.id.group_title));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changesTheGroupPhotoWithThePickedImage() throws Exception {
        String id = ChatServer.get().asUser("u2").createGroup("Team", "u1").getConversationId();
        GroupDetails screen = openDetails(id);
        screen.findViewById(R.id.group_image).performClick();
        idle();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaPickerActivity.class.getName(), picker.getComponent().getClassName());

        // A photo of the device's media store is tapped in the single-pick picker, the preview
        // confirms it; the server stores a copy of it as the group's image.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Registers the test provider under the media store authority, so the picker's queries are
        // answered from it.
        Robolectric.setupContentProvider(MediaPickerTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Adds the file to the provider as an image/jpeg item of 3 bytes.
        MediaPickerTest.addFile(photo.getPath(), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "image/jpeg", 3, 100);
        MediaPickerActivity pick = Robolectric.buildActivity(MediaPickerActivity.class, picker).setup().get();
        RecyclerView grid = pick.findViewById(R.id.recycler_view);
        // Polls at most 100 settles (about 25 seconds) until the grid holds two children; the
        // photo is then tapped at adapter position 1.
        for (int i = 0; i < 100 && grid.getChildCount() < 2; i++) settle();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // A bounded wait for the picker to finish: 40 settles of 250 ms each, about 10 seconds.
        for (int i = 0; i < 40 && !pick.isFinishing(); i++) settle();
        // Hands the picker's result code and data to the details screen, just as onActivityResult
        // would receive them.
        shadowOf(screen).receiveResult(picker, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(Arrays.asList(photo.getPath()), preview.getStringArrayListExtra("image"));
        // The preview's confirmation is fed in as result code 11 with the photo path under
        // imageUri; after it, the server must hold a served .jpg image.
        shadowOf(screen).receiveResult(preview, 11, new Intent().putExtra("imageUri", photo.getPath()));
        settle();
        String image = ChatServer.get().getConversation("u1", id).getProfileImage();
        // The image URL is passed as the failure message, so a wrong URL shows up in the report.
        assertTrue(image, image.startsWith("http://") && image.endsWith(".jpg"));
        // Reading the URL proves the server really serves the stored copy over HTTP.
        try (InputStream served = new URL(image).openStream()) {
            assertEquals(3, served.readAllBytes().length);
        }
    }

    @Test
    public void adminAddsMembersLeavingOutThoseInTheGroup() throws Exception {
        // u1 creates the group here, so u1 is admin and gets the add members row and the admin
        // actions.
        String id = ChatServer.get().asUser("u1").createGroup("Team", "u2", "u3").getConversationId();
        GroupDetails screen = openDetails(id);
        screen.findViewById(R.id.add_members).performClick();
        idle();
        Intent addMembers = shadowOf(screen).getNextStartedActivity();

        // Only u4 is a friend not yet in the group; picking and confirming adds u4.
        NewGroupActivity picker = Robolectric.buildActivity(NewGroupActivity.class, addMembers).setup().get();
        settle();
        Toolbar toolbar = picker.findViewById(R.id.toolbar);
        assertEquals("Add members", toolbar.getTitle().toString());
        // In add members mode the group name and image header is hidden.
        assertEquals(View.GONE, picker.findViewById(R.id.imageTitleView).getVisibility());
        RecyclerView contacts = picker.findViewById(R.id.recycler_view);
        // u2 and u3 are already in the group and are left out, so only one friend remains to pick.
        assertEquals(Arrays.asList("Leo Hartmann"), names(contacts));
        row(contacts, "Leo Hartmann").performClick();
        settle();
        toolbar.getMenu().performIdentifierAction(R.id.submit, 0);
        settle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The server is updated before the details screen gets any result; the picker itself adds
        // u4.
        assertTrue(ChatServer.get().getConversation("u1", id).getMembersListMap().get("u4").isActive());

        // The result carries no data, so the screen only learns that members changed and reloads
        // them.
        shadowOf(screen).receiveResult(addMembers, Activity.RESULT_OK, null);
        settle();
        assertEquals(Arrays.asList("Maya Lindqvist", "Tomas Okafor", "Priya Raman", "Leo Hartmann"),
                names((RecyclerView) screen.findViewById(R.id.membersRecyclerView)));
    }

    @Test
    public void adminPromotesAndRemovesMembersThenLeaves() throws Exception {
        String id = ChatServer.get().asUser("u1").createGroup("Team", "u2", "u3").getConversationId();
        GroupDetails screen = openDetails(id);
        RecyclerView members = screen.findViewById(R.id.membersRecyclerView);

        // Make Tomas admin: stored, and his row gets the admin mark.
        row(members, "Tomas Okafor").performClick();
        idle();
        // An admin viewing another member gets four options, two more than a plain member.
        assertEquals(Arrays.asList("View profile", "Send message", "Make group admin", "Remove from group"), options());
        pick("Make group admin");
        assertTrue(member(id, "u2").isAdmin());
        assertEquals(View.VISIBLE, row(members, "Tomas Okafor").findViewById(R.id.conversationTime).getVisibility());

        // Remove Priya: she is no active member and her row goes.
        row(members, "Priya Raman").performClick();
        idle();
        pick("Remove from group");
        // A removed member stays in the members map but is marked inactive.
        assertFalse(member(id, "u3").isActive());
        assertEquals(Arrays.asList("Maya Lindqvist", "Tomas Okafor"), names(members));

        // Own row: leave, once confirmed; the screen then says u1 is no member.
        row(members, "Maya Lindqvist").performClick();
        idle();
        // On one's own row the option is Leave group, and it opens a confirmation dialog.
        pick("Leave group");
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(member(id, "u1").isActive());
        // After leaving, the screen shows the not_member view.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.not_member).getVisibility());
    }

    /**
     * Opens the group's details the way the group popup does: its info icon.
     */
    private static GroupDetails openDetails(String groupId) throws InterruptedException {
        // Settles first, so that events from the group just created have landed before the
        // conversation is read.
        settle();
        // A bare activity only hosts the popup; the details intent is taken from it below.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Conversation group = ChatServer.get().getConversation("u1", groupId);
        ProfileDialog popup = new ProfileDialog(host);
        popup.displayProfileDialog(group.getTitle(), group.getProfileColor(), group, null);
        idle();
        popup.findViewById(R.id.info_icon).performClick();
        idle();
        Intent details = shadowOf(host).getNextStartedActivity();
        GroupDetails screen = Robolectric.buildActivity(GroupDetails.class, details).setup().get();
        settle();
        return screen;
    }

    /**
     * Reads membership as u1's copy of the conversation shows it.
     */
    private static Member member(String groupId, String userId) {
        return ChatServer.get().getConversation("u1", groupId).getMembersListMap().get(userId);
    }

    /**
     * Each adapter item is cast to String, so the dialog's items must be plain labels.
     */
    private static List<String> options() {
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add((String) items.getItem(i));
        }
        return labels;
    }

    /**
     * Taps the item by its label's position, then settles so the action's server call and redraw
     * complete.
     */
    private static void pick(String option) throws InterruptedException {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(options().indexOf(option));
        settle();
    }

    private static List<String> names(RecyclerView list) {
        return texts(list, R.id.user_name);
    }

    /**
     * Measures at 720 px exactly and at most 2000 px high, then lays out, so the RecyclerView
     * binds its rows; only rows that fit are read, and rows without textId are skipped.
     */
    private static List<String> texts(RecyclerView list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, list.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    /**
     * Calls names, which lays the list out again, so the row reflects the latest data before it is
     * returned.
     */
    private static View row(RecyclerView list, String name) {
        int index = names(list).indexOf(name);
        assertTrue(name + " not listed", index >= 0);
        return list.getChildAt(index);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first view of the type in pre-order, or null if the tree
     * holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Lets the chat server's answers, the events and the layouts they cause run.
     */
    private static void settle() throws InterruptedException {
        // Five rounds of a 50 ms sleep and a drain, about 250 ms in all, give server threads time
        // to post their results and then run them on the main looper.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * Runs the tasks already queued on the main looper, including any that those tasks post.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
