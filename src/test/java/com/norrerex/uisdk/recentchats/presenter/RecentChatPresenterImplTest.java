package com.norrerex.uisdk.recentchats.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.uisdk.recentchats.view.RecentChatView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The recent chat list of u1 as the presenter builds it from the chat server: pages of 30, newest
 * first, and live changes made by other users' devices and by u1.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentChatPresenterImplTest {

    private final RecordingView view = new RecordingView();

    @Before
    public void signIn() {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
    }

    @Test
    public void loadsPagesOfThirtyNewestFirst() {
        RecentChatPresenterImpl presenter = new RecentChatPresenterImpl(view);
        presenter.getRecentChat();
        idle();
        assertEquals("empty", view.events.get(0));

        // u2 makes 31 groups with u1, one after another: G30 is the newest.
        for (int i = 0; i <= 30; i++) {
            ChatServer.get().asUser("u2").createGroup("G" + i, "u1");
        }
        idle();
        view.list.clear();

        presenter.getRecentChat();
        idle();
        assertEquals(30, view.list.size());
        assertEquals("G30", title(0));
        assertEquals("G1", title(29));

        // The second page starts after the 30 listed chats; past the end there is nothing more.
        presenter.loadMoreChat(30);
        idle();
        assertEquals(31, view.list.size());
        assertEquals("G0", title(30));
        presenter.loadMoreChat(31);
        idle();
        assertEquals("no more", view.events.get(view.events.size() - 1));
    }

    @Test
    public void followsMessagesDeletesAndLeaves() {
        ChatServer.get().asUser("u2").sendText("u1", "hello");
        ChatServer.get().asUser("u3").sendText("u1", "hi");
        idle();
        RecentChatPresenterImpl presenter = new RecentChatPresenterImpl(view);
        presenter.getRecentChat();
        idle();
        assertEquals("Priya Raman", title(0));

        // A new message from u2 moves that chat to the top, with the message and its unread count.
        ChatServer.get().asUser("u2").sendText("u1", "are you there?");
        idle();
        assertEquals("Tomas Okafor", title(0));
        Conversation chat = (Conversation) view.list.get(0);
        assertEquals("are you there?", chat.getLastMessage().getBody());
        assertEquals(2, chat.getNewMessageCount());

        // u1 deletes the chat with u3: it leaves the list, and u3's next message brings it back.
        NorrerexApiClient api = new NorrerexApiClient(RuntimeEnvironment.getApplication());
        api.deleteConversation(((Conversation) view.list.get(1)).getConversationId(), null);
        idle();
        assertEquals(1, view.list.size());
        ChatServer.get().asUser("u3").sendText("u1", "back again");
        idle();
        assertEquals("Priya Raman", title(0));

        // A group u1 is added to comes in on top; once u1 leaves it, it is gone.
        Conversation group = ChatServer.get().asUser("u3").createGroup("Trip", "u1");
        idle();
        assertEquals("Trip", title(0));
        api.leaveConversation(group.getConversationId(), null);
        idle();
        assertEquals(2, view.list.size());
        assertFalse(view.list.contains(group));
    }

    private String title(int index) {
        return ((Conversation) view.list.get(index)).getTitle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps its list the way RecentConversationListFragment does and records what else it is told.
     */
    private static class RecordingView implements RecentChatView {
        final List<Object> list = new ArrayList<>();
        final List<String> events = new ArrayList<>();

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public void showNoChatExistError() {
            events.add("empty");
        }

        @Override
        public void showRecentChat(List<Conversation> conversationList) {
            list.clear();
            list.addAll(conversationList);
        }

        @Override
        public void showLoadMoreChat(List<Conversation> conversationList) {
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
            events.add("no more");
        }

        @Override
        public void onSingleChatLoad(Conversation conversation) {
            if (!list.contains(conversation)) list.add(0, conversation);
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
