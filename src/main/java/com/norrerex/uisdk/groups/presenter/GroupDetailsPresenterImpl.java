/*
 * Fills a group details screen with the members of one conversation and keeps their rows current
 * from live events. setConversationId must run first: fetchChatMembersDetails queries by that id,
 * and conversation events are acted on only when their id matches it. Handlers for connection,
 * user and conversation events are registered at construction and stay until removeCallBack. User
 * events update single rows found by position in the view's member list. Conversation events for
 * this id replace the member list from the event's conversation.
 */
package com.norrerex.uisdk.groups.presenter;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Member;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApi;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.mqtt.NorrerexConnectionHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexConversationEventHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexUserEventHandler;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.services.query.ConversationQuery;
import com.norrerex.uisdk.groups.view.GroupDetailsView;

import java.util.Map;

public class GroupDetailsPresenterImpl implements GroupDetailsPresenter, NorrerexConnectionHandler, NorrerexConversationEventHandler, NorrerexUserEventHandler {

    private GroupDetailsView groupDetailsView;
    private NorrerexApi norrerexApi;
    private String conversationId = "";
    /**
     * Captured once at construction; an admin change to this user also updates the screen's own
     * admin state.
     */
    private String selfUid = Norrerex.getInstance().getCurrentUserId();

    public GroupDetailsPresenterImpl(GroupDetailsView groupDetailsView) {
        this.groupDetailsView = groupDetailsView;
        this.norrerexApi = new NorrerexApiClient(this.groupDetailsView.getContext());
        Norrerex.addConnectionHandler(this);
        Norrerex.addUserEventHandler(this);
        Norrerex.addConversationEventHandler(this);
    }

    @Override
    public void fetchChatMembersDetails() {
        ConversationQuery conversationQuery = new ConversationQuery.Builder()
                .setInclude("membersList")
                .build();

        norrerexApi.getConversation(conversationId, conversationQuery, new CompletionHandler<Conversation>() {
            @Override
            public void onComplete(Conversation conversation, NorrerexError norrerexError) {
                // Only a non-null result is shown, with the group views made visible before the
                // members are set; errors are dropped.
                if (conversation != null) {
                    groupDetailsView.setGroupViewsVisible(true);
                    groupDetailsView.setGroupMemberList(conversation);
                }
            }
        });
    }

    @Override
    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public void setSubscribersOnUserId(String userId) {
        // A null or empty id is skipped rather than passed to the SDK subscription.
        if (userId != null && !userId.isEmpty()) {
            Norrerex.getInstance().addSubscriberOnUser(userId);
        }
    }

    @Override
    public void removeCallBack() {
        // Removes all three handlers registered in the constructor.
        Norrerex.removeConnectionHandler(this);
        Norrerex.removeUserEventHandler(this);
        Norrerex.removeConversationEventHandler(this);
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onUserBlocked(boolean byReceiver, String userId) {
        // byReceiver decides which block flag changes; true here marks the user as blocked, and
        // onUserUnblocked passes false through the same path.
        checkForUserBlockUnBlock(true, byReceiver, userId);
    }

    @Override
    public void onUserUnblocked(boolean byReceiver, String userId) {
        checkForUserBlockUnBlock(false, byReceiver, userId);
    }

    @Override
    public void onOnline(User user) {
        updateParticipantList(user);
    }

    @Override
    public void onOffline(User user) {
        updateParticipantList(user);
    }

    @Override
    public void onUserUpdated(User user) {
        updateParticipantList(user);
    }

    @Override
    public void onConversationUpdated(Conversation conversation) {
        // Events for other conversations are ignored; a match replaces the whole member list from
        // the event's conversation rather than patching one row.
        if (conversation.getConversationId().equals(conversationId)) {
            groupDetailsView.setGroupMemberList(conversation);
        }
    }

    @Override
    public void onUserJoined(Conversation conversation) {
        if (conversation.getConversationId().equals(conversationId)) {
            groupDetailsView.setGroupMemberList(conversation);
        }
    }

    @Override
    public void onUserLeft(Conversation conversation) {
        if (conversation.getConversationId().equals(conversationId)) {
            groupDetailsView.setGroupMemberList(conversation);
        }
    }

    @Override
    public void onConversationAdminAdded(String convId, String userId, boolean admin) {
        // Until setConversationId has stored an id, admin events are ignored.
        if (conversationId == null || conversationId.isEmpty()) {
            return;
        }
        if (conversationId.equals(convId)) {
            // The member is located by a User built from the id alone; a user not in the displayed
            // list is skipped, and neither the map nor the count changes.
            int index = groupDetailsView.getGroupMembersList().indexOf(new User(userId));
            if (index < 0) return;

            // The event either grants (admin true) or revokes (admin false) the rights.
            User user = (User) groupDetailsView.getGroupMembersList().get(index);
            user.setAdmin(admin);
            groupDetailsView.getGroupMembersList().set(index, user);
            groupDetailsView.notifyAdapter(index, user);

            // Keeps the conversation's member map in step with the displayed list before the admin
            // count is bumped for a grant.
            Map<String, Member> membersMap = groupDetailsView.getConversation().getMembersListMap();
            // The map entry for the same id is updated in place and then written back to the
            // conversation.
            Member member = membersMap.get(user.getId());
            member.setAdmin(admin);
            membersMap.put(user.getId(), member);
            groupDetailsView.getConversation().setMembersListMap(membersMap);

            if (admin) groupDetailsView.incrementAdminCount();

            // When the changed user is the current user, the screen's own admin state follows.
            if (user.getId().equals(selfUid)) {
                groupDetailsView.setIsAdmin(user.isAdmin());
            }
        }
    }

    /**
     * Any exception during the lookup or update is caught and printed, so it does not escape the
     * event callback.
     */
    private void checkForUserBlockUnBlock(boolean blocked, boolean byReceiver, String userId) {
        try {
            int index = groupDetailsView.getGroupMembersList().indexOf(new User(userId));
            if (index < 0) return;

            User user = (User) groupDetailsView.getGroupMembersList().get(index);
            // Example: blocked true with byReceiver false sets only the blocked-by-sender flag;
            // the other flag keeps its value.
            if (byReceiver) {
                user.setBlockedByReceiver(blocked);
            } else {
                user.setBlockedBySender(blocked);
            }

            groupDetailsView.notifyAdapter(index, user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateParticipantList(User user) {
        // Online, offline and update events replace the list entry with the event's user, which
        // keeps the entry's admin flag (the event carries none). Users not in the list are ignored.
        int index = groupDetailsView.getGroupMembersList().indexOf(user);
        if (index < 0) return;

        user.setAdmin(((User) groupDetailsView.getGroupMembersList().get(index)).isAdmin());
        groupDetailsView.getGroupMembersList().set(index, user);
        groupDetailsView.notifyAdapter(index, user);
    }
}
