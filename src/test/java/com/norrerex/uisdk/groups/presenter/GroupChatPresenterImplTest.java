package com.norrerex.uisdk.groups.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.services.query.MessageQuery;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.uisdk.groups.view.GroupChatView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The group list of u1 as the presenter builds it from the chat server: pages of 30 by last
 * activity, and the live changes other users' devices and u1 make to it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatPresenterImplTest {

    private final RecordingView view = new RecordingView();

    @Before
    public void signIn() {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
    }

    @Test
    public void pagesGroupsByThirtyAndAddsAnUnlistedOneOnItsMessage() {
        GroupChatPresenterImpl presenter = new GroupChatPresenterImpl(view);
        presenter.getGroupChat();
        idle();
        assertEquals(Arrays.asList("empty"), view.events);

        // u2 makes 31 groups with u1, one after another (G30 is the newest), and a one-to-one chat.
        List<Conversation> groups = new ArrayList<>();
        for (int i = 0; i <= 30; i++) {
            groups.add(ChatServer.get().asUser("u2").createGroup("G" + i, "u1"));
        }
        ChatServer.get().asUser("u2").sendText("u1", "hi");
        idle();

        // A full first page of groups only, newest first: more may follow.
        presenter.getGroupChat();
        idle();
        assertEquals(30, view.list.size());
        assertEquals("G30", title(0));
        assertEquals("G1", title(29));
        assertTrue(view.more);

        // A message in G0, which is not on the page, fetches it and puts it on top.
        ChatServer.get().asUser("u2").sendMessage(new MessageQuery.Builder()
                .setConversationId(groups.get(0).getConversationId()).setMessageBody("anyone?").build());
        idle();
        assertEquals(31, view.list.size());
        assertEquals("G0", title(0));

        // Reloaded, G0 leads the first page; the page after it holds one group, a short page:
        // nothing more to ask for.
        presenter.getGroupChat();
        idle();
        assertEquals("G2", title(29));
        view.list.add("load_more");
        presenter.loadMoreChat(view.list.size() - 1);
        idle();
        assertEquals(31, view.list.size());
        assertEquals("G1", title(30));
        assertFalse(view.more);
        view.list.add("load_more");
        presenter.loadMoreChat(view.list.size() - 1);
        idle();
        assertEquals("no more", view.events.get(view.events.size() - 1));
    }

    @Test
    public void keepsGroupsInActivityOrderAsTheyChange() {
        Conversation a = ChatServer.get().asUser("u2").createGroup("A", "u1", "u3");
        Conversation b = ChatServer.get().asUser("u2").createGroup("B", "u1", "u3");
        Conversation c = ChatServer.get().asUser("u2").createGroup("C", "u1", "u3");
        idle();
        GroupChatPresenterImpl presenter = new GroupChatPresenterImpl(view);
        presenter.getGroupChat();
        idle();
        assertEquals(Arrays.<Object>asList(c, b, a), view.list);

        // u3 writes in the oldest group: it moves to the top with that message.
        Message message = ChatServer.get().asUser("u3").sendMessage(new MessageQuery.Builder()
                .setConversationId(a.getConversationId()).setMessageBody("lunch?").build());
        idle();
        assertEquals(Arrays.<Object>asList(a, c, b), view.list);
        assertEquals("lunch?", ((Conversation) view.list.get(0)).getLastMessage().getBody());

        // u3 leaving B brings B up without new activity; once u1 deletes a message, the list is
        // sorted by activity again, and the "load_more" row of a page being fetched stays last.
        ChatServer.get().asUser("u3").leave(b.getConversationId());
        idle();
        assertEquals(Arrays.<Object>asList(b, a, c), view.list);
        view.list.add("load_more");
        NorrerexApiClient api = new NorrerexApiClient(RuntimeEnvironment.getApplication());
        api.deleteMessages(new JSONArray().put(message.getId()), null);
        idle();
        assertEquals(Arrays.<Object>asList(a, c, b, "load_more"), view.list);

        // u1 leaves C: it is gone from the list.
        api.leaveConversation(c.getConversationId(), null);
        idle();
        assertEquals(Arrays.<Object>asList(a, b, "load_more"), view.list);

        // A group with no time yet, listed first, goes after the dated ones on the next sort.
        Message another = ChatServer.get().asUser("u3").sendMessage(new MessageQuery.Builder()
                .setConversationId(a.getConversationId()).setMessageBody("hello").build());
        idle();
        Conversation undated = new Conversation("undated");
        view.list.add(0, undated);
        api.deleteMessages(new JSONArray().put(another.getId()), null);
        idle();
        assertEquals(Arrays.<Object>asList(a, b, undated, "load_more"), view.list);
    }

    private String title(int index) {
        return ((Conversation) view.list.get(index)).getTitle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps its list the way GroupsListFragment does (a trailing "load_more" row while a page is
     * fetched, "more" only after a full page of 30) and records what else it is told.
     */
    private static class RecordingView implements GroupChatView {
        final List<Object> list = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        boolean more;

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public void showNoChatExistError() {
            more = false;
            events.add("empty");
        }

        @Override
        public void showGroupChat(List<Conversation> conversationList) {
            more = conversationList.size() == 30;
            list.clear();
            list.addAll(conversationList);
        }

        @Override
        public void showLoadMoreChat(List<Conversation> conversationList) {
            list.remove(list.size() - 1);
            more = conversationList.size() == 30;
            list.addAll(conversationList);
        }

        @Override
        public void onConnectionComplete() {
        }

        @Override
        public void updateChatList() {
        }

        @Override
        public void removeChat(Conversation conversation) {
            list.remove(conversation);
        }

        @Override
        public void onErrorInChatResponse(String error) {
            events.add("error");
        }

        @Override
        public void noMoreResultsFound() {
            list.remove(list.size() - 1);
            more = false;
            events.add("no more");
        }

        @Override
        public void onSingleChatLoad(Conversation conversation) {
            if (conversation.isGroupChat() && !list.contains(conversation)) list.add(0, conversation);
        }

        @Override
        public List<Object> getConversationList() {
            return list;
        }

        @Override
        public void onErrorInLoadMore(String error) {
            events.add("error");
        }

        @Override
        public void updateModelInList(Conversation conversation) {
            list.remove(conversation);
            list.add(0, conversation);
        }

        @Override
        public void notifyAdapter(int position, Conversation conversation) {
            list.set(position, conversation);
        }
    }
}
