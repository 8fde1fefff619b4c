package com.norrerex.uisdk.groups.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Member;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.uisdk.groups.view.GroupDetailsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The member list of a group u2 made with u1, u3 and u4, as the details presenter fetches it and
 * keeps it current from presence, block and admin events.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailsPresenterImplTest {

    private final RecordingView view = new RecordingView();
    private GroupDetailsPresenterImpl presenter;
    private String groupId;

    @Before
    public void openGroup() {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
        groupId = ChatServer.get().asUser("u2").createGroup("Team", "u1", "u3", "u4").getConversationId();
        idle();
        presenter = new GroupDetailsPresenterImpl(view);
        presenter.setConversationId(groupId);
        presenter.fetchChatMembersDetails();
        idle();
    }

    @Test
    public void listsMembersAndFollowsTheirPresenceAndBlocks() {
        assertTrue(view.groupViewsVisible);
        assertEquals(Arrays.<Object>asList(new User("u2"), new User("u1"), new User("u3"), new User("u4")), view.members);

        // u3 goes offline once u1 is subscribed on u3: the row shows it.
        presenter.setSubscribersOnUserId("u3");
        ChatServer.get().asUser("u3").setOnline(false);
        idle();
        assertFalse(member(2).isOnline());

        // u1 blocks u4 (blocked by sender); u3 blocks u1 (blocked by receiver), then unblocks.
        new NorrerexApiClient(RuntimeEnvironment.getApplication()).blockUser("u4", null);
        ChatServer.get().asUser("u3").block("u1");
        idle();
        assertTrue(member(3).isBlockedBySender());
        assertTrue(member(2).isBlockedByReceiver());
        ChatServer.get().asUser("u3").unblock("u1");
        idle();
        assertFalse(member(2).isBlockedByReceiver());
    }

    @Test
    public void adminAddedMarksTheMemberAndSelf() {
        // The server tells of u3 made admin: the row, the member map and the admin count follow.
        adminAdded("u3");
        assertTrue(member(2).isAdmin());
        assertTrue(view.conversation.getMembersListMap().get("u3").isAdmin());
        assertEquals(1, view.adminCount);
        assertNull(view.isAdmin);

        // Made admin itself, u1 gets the admin state of the screen.
        adminAdded("u1");
        assertEquals(Boolean.TRUE, view.isAdmin);

        // The same event with the flag off takes the rights away again; the count does not rise.
        adminChanged("u3", false);
        adminChanged("u1", false);
        assertFalse(member(2).isAdmin());
        assertFalse(view.conversation.getMembersListMap().get("u3").isAdmin());
        assertEquals(2, view.adminCount);
        assertEquals(Boolean.FALSE, view.isAdmin);
    }

    private void adminAdded(String userId) {
        adminChanged(userId, true);
    }

    /**
     * ChatServer has no action that changes a member's admin rights, so the event it would send is
     * sent here.
     */
    private void adminChanged(final String userId, final boolean admin) {
        Norrerex.fireConversationEvent(h -> h.onConversationAdminAdded(groupId, userId, admin));
        idle();
    }

    private User member(int index) {
        return (User) view.members.get(index);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the conversation and a row per active member, and records what else it is told.
     */
    private static class RecordingView implements GroupDetailsView {
        final List<Object> members = new ArrayList<>();
        Conversation conversation;
        boolean groupViewsVisible;
        Boolean isAdmin;
        int adminCount;

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public void setGroupMemberList(Conversation conversation) {
            this.conversation = conversation;
            members.clear();
            for (Member member : conversation.getMembersListMap().values()) {
                if (member.isActive()) members.add(member.getUser());
            }
        }

        @Override
        public void setIsAdmin(boolean admin) {
            isAdmin = admin;
        }

        @Override
        public Conversation getConversation() {
            return conversation;
        }

        @Override
        public List<Object> getGroupMembersList() {
            return members;
        }

        @Override
        public void notifyAdapter(int position, User user) {
        }

        @Override
        public void setGroupViewsVisible(boolean visible) {
            groupViewsVisible = visible;
        }

        @Override
        public void incrementAdminCount() {
            adminCount++;
        }
    }
}
