package com.norrerex.uisdk.search.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.uisdk.search.model.SearchList;
import com.norrerex.uisdk.search.view.SearchScreenView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The search screen's list of u1 as the presenter builds it from the chat server: the first list
 * (contacts, then groups by title), server searches for a query, and rows kept up to date by
 * events from other users' devices and from u1.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPresenterImplTest {

    private final RecordingView view = new RecordingView();
    private NorrerexApiClient api;
    private SearchPresenterImpl presenter;

    @Before
    public void signIn() {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
        // u1's own actions (block, leave, delete), on the server just reset.
        api = new NorrerexApiClient(RuntimeEnvironment.getApplication());
        presenter = new SearchPresenterImpl(view);
        view.presenter = presenter;
    }

    @After
    public void release() {
        presenter.removeCallBack();
    }

    @Test
    public void firstListHoldsContactsThenGroupsByTitle() {
        // u1 blocked u4: blocked contacts stay listed, with the flag.
        api.blockUser("u4", null);
        // Contacts-only mode (a new chat, a call) asks for the contacts alone: u1's friends.
        presenter.getContactsList();
        idle();
        assertEquals(Arrays.asList("u4", "u3", "u2"), ids());
        assertTrue(view.searchList.get(0).isBlockedBySender());

        // With groups, u1 having none yet only tells the view so.
        presenter.getGroupsList();
        idle();
        assertEquals(Collections.singletonList("no groups"), view.events);
        assertEquals(3, view.searchList.size());

        // Groups come after the contacts, sorted by title whatever the letter case (the server
        // hands them out newest first: Mango, zebra, alpha).
        ChatServer.get().asUser("u2").createGroup("alpha", "u1");
        ChatServer.get().asUser("u3").createGroup("zebra", "u1");
        ChatServer.get().asUser("u2").createGroup("Mango", "u1");
        presenter.getGroupsList();
        idle();
        assertEquals(Arrays.asList("u4", "u3", "u2", "alpha", "Mango", "zebra"), titlesOrIds());

        // The contacts the contacts tab already holds are reused: its leading online-contacts
        // entry and any row that is not a user are left out.
        RecordingView reused = new RecordingView();
        SearchPresenterImpl reusing = new SearchPresenterImpl(reused);
        User u2 = ChatServer.get().getUser("u1", "u2");
        reused.contactList.addAll(Arrays.asList(new ArrayList<>(Collections.singletonList(u2)), u2, "load_more"));
        reusing.addContactsToList();
        reusing.removeCallBack();
        assertEquals(1, reused.searchList.size());
        assertEquals("u2", reused.searchList.get(0).getUserId());

        // Contacts get presence: u4 coming online replaces its row.
        ChatServer.get().asUser("u4").setOnline(true);
        idle();
        assertTrue(view.searchList.get(0).isOnline());
    }

    @Test
    public void searchesTheServerForAQuery() {
        Conversation photos = ChatServer.get().asUser("u3").createGroup("Photos", "u1");
        ChatServer.get().asUser("u3").createGroup("Book club", "u1");
        ChatServer.get().asUser("u3").createGroup("Hiking", "u1");
        // u2 goes online, so it is the most recently updated user.
        ChatServer.get().asUser("u2").setOnline(true);

        // Friends whose name holds the query, without the users already picked (u2); u5 matches
        // but is no friend.
        presenter.searchIntoContacts("o", Collections.singletonList(new User("u2")));
        idle();
        assertEquals(1, view.filteredList.size());
        assertEquals("u4", view.filteredList.get(0).getUserId());
        assertTrue(view.filteredList.get(0).getTitle().contains(">o</font>"));

        // Groups whose title holds the query, without the chats already picked (Photos).
        presenter.searchIntoGroups("o", Collections.singletonList(photos));
        idle();
        assertEquals(2, view.filteredList.size());
        assertEquals("B<font", view.filteredList.get(1).getTitle().substring(0, 6));
        assertEquals(Arrays.asList("contacts o", "groups o"), view.events);

        // All users (not only friends) matching the query, least recently updated first.
        presenter.getAllUsers("o", "u1");
        idle();
        assertEquals("o", view.searchedQuery);
        List<String> found = new ArrayList<>();
        for (User user : view.searchedUsers) found.add(user.getId());
        assertEquals(Arrays.asList("u4", "u5", "u2"), found);
    }

    @Test
    public void keepsRowsUpToDateWithEvents() {
        Conversation trip = ChatServer.get().asUser("u2").createGroup("Trip", "u1");
        Conversation work = ChatServer.get().asUser("u3").createGroup("Work", "u1");
        presenter.getContactsList();
        presenter.getGroupsList();
        idle();
        view.events.clear();

        // u2 blocks u1: u2's row (and its user) is marked blocked by the receiver; u1 blocking u3
        // marks u3's row blocked by the sender.
        ChatServer.get().asUser("u2").block("u1");
        api.blockUser("u3", null);
        idle();
        SearchList u2Row = view.searchList.get(2);
        assertTrue(u2Row.isBlockedByReceiver() && u2Row.getUser().isBlockedByReceiver());
        assertFalse(u2Row.isBlockedBySender());
        assertTrue(view.searchList.get(1).isBlockedBySender());
        assertEquals(Arrays.asList("changed 2", "changed 1"), view.events);
        ChatServer.get().asUser("u2").unblock("u1");
        idle();
        assertFalse(view.searchList.get(2).isBlockedByReceiver());

        // u1 leaves Trip and deletes Work: both rows go; a friend removed goes too.
        api.leaveConversation(trip.getConversationId(), null);
        idle();
        api.deleteConversation(work.getConversationId(), null);
        idle();
        Norrerex.fireUserEvent(handler -> handler.onFriendRemoved("u4"));
        idle();
        assertEquals(Arrays.asList("u3", "u2"), titlesOrIds());
        assertEquals(Arrays.asList("removed 3", "removed 3", "removed 0"),
                view.events.subList(view.events.size() - 3, view.events.size()));

        // Once the callbacks are removed, events no longer reach the list.
        presenter.removeCallBack();
        ChatServer.get().asUser("u2").block("u1");
        idle();
        assertFalse(view.searchList.get(1).isBlockedByReceiver());
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (SearchList row : view.searchList) ids.add(row.getUserId());
        return ids;
    }

    private List<String> titlesOrIds() {
        List<String> titles = new ArrayList<>();
        for (SearchList row : view.searchList) titles.add(row.getUserId() != null ? row.getUserId() : row.getTitle());
        return titles;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps its lists the way SearchContactsActivity does (loaded contacts and groups are handed
     * back to the presenter to become rows) and records what else it is told.
     */
    private static class RecordingView implements SearchScreenView {
        final List<Object> contactList = new ArrayList<>();
        final List<Object> groupList = new ArrayList<>();
        final List<SearchList> searchList = new ArrayList<>();
        final List<SearchList> filteredList = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        List<User> searchedUsers;
        String searchedQuery;
        SearchPresenter presenter;

        public Context getContext() { return RuntimeEnvironment.getApplication(); }
        public List<Object> getContactList() { return contactList; }
        public List<SearchList> getSearchList() { return searchList; }
        public List<Object> getGroupList() { return groupList; }
        public List<SearchList> getFilteredList() { return filteredList; }
        public void noContactExist() { events.add("no contacts"); }
        public void noGroupExist() { events.add("no groups"); }
        public void updateAdapter() { }
        public void notifyAdapter(int position, SearchList item) { events.add("changed " + position); }
        public void removeItemFromList(int position) { events.add("removed " + position); }

        public void onContactsLoad(List<User> userList) {
            contactList.clear();
            contactList.addAll(userList);
            presenter.addContactsToList();
        }

        public void showFilteredContacts(String searchedText) { events.add("contacts " + searchedText); }

        public void onGroupsLoad(List<Conversation> conversations) {
            groupList.clear();
            groupList.addAll(conversations);
            presenter.addGroupsToList();
        }

        public void showFilteredGroups(String searchedText) { events.add("groups " + searchedText); }

        public void updateSearchedContacts(List<User> userList, String query) {
            searchedUsers = userList;
            searchedQuery = query;
        }

        public void onErrorInContactsLoading(String error) { events.add("error " + error); }
        public void onErrorInSearch(String error) { events.add("error " + error); }
    }
}
