/*
 * Drives the search screen. It loads the first page of friends and group conversations through the
 * API client, turns them into SearchList rows in the view's lists, and runs query searches whose
 * results go to the view's filtered list. It registers itself for user and conversation events
 * when constructed and keeps existing rows in step with them, finding a row by building a probe
 * SearchList from an id, since SearchList equality compares only ids. The view owns every list;
 * this class reads and changes them, then calls the matching update, notify or remove method.
 * removeCallBack undoes the registrations made in the constructor.
 */
package com.norrerex.uisdk.search.presenter;

import android.util.Log;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Member;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApi;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.mqtt.NorrerexConversationEventHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexUserEventHandler;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.ListConversationResponse;
import com.norrerex.apisdk.network.response.ListUserResponse;
import com.norrerex.apisdk.network.services.query.ConversationQuery;
import com.norrerex.apisdk.network.services.query.UserQuery;
import com.norrerex.uisdk.search.model.SearchList;
import com.norrerex.uisdk.search.view.SearchScreenView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * <p>The {@code SearchPresenterImpl} handles all the work related to SearchActivity
 * related network calls and custom call backs.</p>
 *
 * <p>Interacting with {@code SearchScreenView} to update the visual changes in SearchActivity
 * screen. Due to this we can ignore all the session logical work over here</p>
 */
public class SearchPresenterImpl implements SearchPresenter,
        NorrerexUserEventHandler,NorrerexConversationEventHandler {

    /**
     * Read once when the presenter is created; used to ignore the current user's own typing
     * events.
     */
    private String selfUid = Norrerex.getInstance().getCurrentUserId();

    private SearchScreenView searchScreenView;
    private NorrerexApi norrerexApi;


    public SearchPresenterImpl(SearchScreenView searchScreenView) {
        this.searchScreenView = searchScreenView;
        norrerexApi = new NorrerexApiClient(searchScreenView.getContext());

        // From here the presenter receives user and conversation events until removeCallBack is
        // called.
        Norrerex.addUserEventHandler(this);
        Norrerex.addConversationEventHandler(this);
    }

    /**
     * fetches the contacts list
     */
    @Override
    public void getContactsList() {


        // Only the first 50 friends are fetched, blocked users included.
        final UserQuery contactsQuery = new UserQuery.Builder()
                .setLimit(50)
                .includeBlocked(true)
                .setOffset(0)
                .build();

        norrerexApi.getFriendsList(contactsQuery, new CompletionHandler<ListUserResponse>() {
            @Override
            public void onComplete(ListUserResponse listUserResponse, NorrerexError norrerexError) {

                // An error is reported only when there is no response; when both arguments are
                // null, nothing is called on the view.
                if (listUserResponse != null) {

                    List<User> contactList = listUserResponse.getUsers();
                    if (contactList != null && contactList.size() > 0) {
                        searchScreenView.onContactsLoad(contactList);
                    } else {
                        searchScreenView.noContactExist();
                    }
                } else if (norrerexError != null) {
                    searchScreenView.onErrorInContactsLoading(norrerexError.getMessage());
                }
            }
        });
    }

    /**
     * Adds the fetched contacts to search list
     */
    @Override
    public void addContactsToList() {
        // The view's contact list holds plain Objects, and a leading ArrayList entry is dropped
        // before the loop. The list must not be empty, because get(0) is called without a check.
        if (searchScreenView.getContactList().get(0) instanceof ArrayList) {
            searchScreenView.getContactList().remove(0);
        }

        for (Object contactObj : searchScreenView.getContactList()) {

            // Entries that are not User objects are skipped.
            if (contactObj instanceof User) {
                User checkUser = (User) contactObj;

                // setting the subscriber on each user
                setSubscriberOnUserId(checkUser.getId());
                // Rows are appended after whatever the search list already holds, and the adapter
                // is refreshed once after the loop.
                searchScreenView.getSearchList().add(new SearchList(checkUser));
            }
        }
        searchScreenView.updateAdapter();
    }

    /**
     * fetches the groups list
     */
    @Override
    public void getGroupsList() {

        // Fetches the first 30 active group conversations with their member maps, which the typing
        // and admin handlers read later.
        final ConversationQuery groupQuery = new ConversationQuery.Builder()
                .isGroup(true)
                .includeActiveConversations(true)
                .setInclude("membersList")
                .setLimit(30)
                .setOffset(0)
                .build();

        norrerexApi.getConversationsList(groupQuery, new CompletionHandler<ListConversationResponse>() {
            @Override
            public void onComplete(ListConversationResponse listConversationResponse, NorrerexError norrerexError) {

                // Only a non-null response is handled; errors are not passed to the view here.
                if (listConversationResponse != null) {

                    List<Conversation> conversationList = listConversationResponse.getConversation();

                    if (conversationList != null && conversationList.size() > 0) {
                        searchScreenView.onGroupsLoad(conversationList);
                    } else {
                        searchScreenView.noGroupExist();
                    }
                }
            }
        });
    }

    /**
     * Adds the fetched groups to search list
     */
    @Override
    public void addGroupsToList() {
        // The view's group list is sorted in place by title before rows are added, so rows follow
        // that order. Every element must be a Conversation with a non-null title.
        sortGroupList();

        // The raw cast lets the view's Object list be read as Conversations.
        for (Conversation groupConversation : (List<Conversation>) (List) searchScreenView.getGroupList()) {
            searchScreenView.getSearchList().add(new SearchList(groupConversation));
        }
        searchScreenView.updateAdapter();
    }

    /**
     * sets the subscriber for specific user id
     */
    private void setSubscriberOnUserId(String userId) {
        Norrerex.getInstance().addSubscriberOnUser(userId);
    }

    /*** Sorts the groups list according to group names */
    private void sortGroupList() {
        Collections.sort(searchScreenView.getGroupList(), new Comparator<Object>() {
            @Override
            public int compare(Object obj1, Object obj2) {

                Conversation firstConversation = (Conversation) obj1;
                Conversation secondConversation = (Conversation) obj2;
                return firstConversation.getTitle().compareToIgnoreCase(secondConversation.getTitle());
            }
        });
    }

    /*** UserBlockEvent handlers*** */

    @Override
    public void onFriendRemoved(String userId) {
        // A probe holding only the id is enough to find the row, because SearchList equality
        // compares only userId.
        SearchList searchList = new SearchList(new User(userId));
        removeSearchItemFromList(searchList);
    }

    @Override
    public void onUserBlocked(boolean isByReceiver, String blockedId) {
        checkForUserBlockUnBlock(true, isByReceiver, blockedId);
    }

    @Override
    public void onUserUnblocked(boolean isByReceiver, String unBlockedId) {
        checkForUserBlockUnBlock(false, isByReceiver, unBlockedId);
    }

    /**
     * Updates the block status of the user in the search list and notifies the adapter
     */
    private void checkForUserBlockUnBlock(boolean isBlocked, boolean isByReceiver, String userId) {

        try {

            // The probe only locates the index; the row already stored there is the one that
            // changes.
            SearchList searchList = new SearchList(new User(userId));
            int index = searchScreenView.getSearchList().indexOf(searchList);
            if (index >= 0) {

                searchList = searchScreenView.getSearchList().get(index);

                // isByReceiver picks which of the two flags changes, so a row can be blocked in
                // both directions at once.
                if (isByReceiver) {
                    searchList.setBlockedByReceiver(isBlocked);
                } else {
                    searchList.setBlockedBySender(isBlocked);
                }

                Conversation conversation = searchList.getConversation();
                User user = searchList.getUser();

                // Both flags are copied onto the wrapped conversation or user, so rows rebuilt
                // later from that object keep the block state.
                if (conversation != null) {
                    conversation.setBlockedByReceiver(searchList.isBlockedByReceiver());
                    conversation.setBlockedBySender(searchList.isBlockedBySender());
                }

                if (user != null) {
                    user.setBlockedByReceiver(searchList.isBlockedByReceiver());
                    user.setBlockedBySender(searchList.isBlockedBySender());
                }

                searchScreenView.notifyAdapter(index, searchList);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /* OnlineEvent handlers */
    @Override
    public void onOnline(User user) {
        // The event's user becomes a fresh row that replaces the matching one, so the row shows
        // the new state. Because it is built without a query, its title carries no highlight.
        SearchList searchList = new SearchList(user);
        updateSearchList(searchList);
    }

    @Override
    public void onOffline(User user) {
        SearchList searchList = new SearchList(user);
        updateSearchList(searchList);
    }

    @Override
    public void onUserUpdated(User user) {
        SearchList searchList = new SearchList(user);
        updateSearchList(searchList);
    }

    @Override
    public void onConversationUpdated(Conversation conversation) {
        // Conversation rows are rebuilt with the one-argument constructor, so they lose any
        // participant text and highlighting from a search.
        SearchList searchList = new SearchList(conversation);
        updateSearchList(searchList);
    }

    @Override
    public void onConversationDeleted(Conversation conversation) {
        // Deleted conversations, and ones the user left, are removed by conversationId.
        SearchList searchList = new SearchList(conversation);
        removeSearchItemFromList(searchList);
    }

    @Override
    public void onUserLeft(Conversation conversation) {
        SearchList searchList = new SearchList(conversation);
        removeSearchItemFromList(searchList);
    }

    /**
     * Removes the searchItem from the search-contacts list
     * and updates the contacts adapter
     */
    private void removeSearchItemFromList(SearchList searchList) {

        // Nothing happens when the item is absent. Otherwise the data list is changed before the
        // view is told, so the view sees the list without the item.
        int searchIndex = searchScreenView.getSearchList().indexOf(searchList);

        if (searchIndex >= 0) {
            searchScreenView.getSearchList().remove(searchIndex);
            searchScreenView.removeItemFromList(searchIndex);
        }
    }

    /**
     * Update the SearchList on user and conversation actions
     * and notifies the adapter
     */
    private void updateSearchList(SearchList searchList) {

        // Only rows already in the list are replaced; events for other users or conversations are
        // ignored.
        if (searchScreenView.getSearchList().contains(searchList)) {
            int recentIndex = searchScreenView.getSearchList().indexOf(searchList);
            searchScreenView.getSearchList().set(recentIndex, searchList);
            searchScreenView.notifyAdapter(recentIndex,searchList);
        }
    }

    /*** ConversationEventHandlers*** */
    @Override
    public void onConversationAdminAdded(String conversationId, String adminId, boolean isAdmin) {
        checkForAdmin(adminId, conversationId, isAdmin);
    }

    @Override
    public void onTypingStatusUpdated(String conversationId, String userId, boolean isTyping) {
        checkForTyping(userId, conversationId, isTyping);
    }

    /**
     * Updates the typing status of a group member and refreshes the list
     */
    private void checkForTyping(String userId, String conversationId, boolean isTyping) {

        // checks if the activeTypingConvo is present or not
        SearchList searchList = new SearchList(new Conversation(conversationId));
        int index = searchScreenView.getSearchList().indexOf(searchList);

        // The current user's own typing events are ignored.
        if (index >= 0 && !userId.equals(selfUid)) {

            Conversation conversation = searchScreenView.getSearchList().get(index).getConversation();
            // The conversation must have a member map that contains userId, since both the map and
            // the member are dereferenced.
            Map<String, Member> membersMap = conversation.getMembersListMap();
            Member member = membersMap.get(userId);

            // Updating the UserTyping Status
            member.setTyping(isTyping);
            membersMap.put(userId, member);
            conversation.setMembersListMap(membersMap);
            // fetchTypingText is called after the updated map is stored on the conversation. The
            // row is then rebuilt from the changed conversation so it shows the new state.
            conversation.fetchTypingText();

            searchList = new SearchList(conversation);
            searchScreenView.getSearchList().set(index, searchList);
            searchScreenView.notifyAdapter(index,searchList);
        }
    }

    /**
     * Updates the admin status of a group member and refreshes
     * the list accordingly
     */
    private void checkForAdmin(String adminId, String conversationId, boolean isMadeAdmin) {

        // checks if the recentConvo is present or not
        SearchList searchList = new SearchList(new Conversation(conversationId));
        // Unlike typing events, admin changes are applied even when they concern the current user.
        int index = searchScreenView.getSearchList().indexOf(searchList);

        if (index >= 0) {
            Conversation conversation = searchScreenView.getSearchList().get(index).getConversation();
            Map<String, Member> membersMap = conversation.getMembersListMap();
            // The member for adminId must be present in the map.
            Member member = membersMap.get(adminId);

            // Updating the admin Status
            member.setAdmin(isMadeAdmin);
            membersMap.put(adminId, member);
            conversation.setMembersListMap(membersMap);

            searchList = new SearchList(conversation);
            searchScreenView.getSearchList().set(index, searchList);
            searchScreenView.notifyAdapter(index,searchList);
        }
    }

    @Override
    public void searchIntoContacts(final String searchQuery, final List<User> contactList) {
        // Server-side search over the first 50 friends, blocked users included.
        final UserQuery contactsQuery = new UserQuery.Builder()
                .setLimit(50)
                .includeBlocked(true)
                .setSearchQuery(searchQuery)
                .setOffset(0)
                .build();

        norrerexApi.getFriendsList(contactsQuery, new CompletionHandler<ListUserResponse>() {
            @Override
            public void onComplete(ListUserResponse listUserResponse, NorrerexError norrerexError) {

                if (listUserResponse != null) {

                    // A response without a user list counts as no matches, as in getContactsList.
                    List<User> filteredList = listUserResponse.getUsers() != null ? listUserResponse.getUsers() : new ArrayList<User>();
                    if (!filteredList.isEmpty()) {

                        // Removes the selected users from the filtered list
                        if (contactList != null && contactList.size() > 0) {
                            // removeAll relies on User equality and changes the list taken from
                            // the response.
                            filteredList.removeAll(contactList);
                        }
                    }

                    for (User filterUser : filteredList) {
                        // Each result becomes a row with its display name highlighted for the
                        // query. Rows are appended to the view's filtered list, which is not
                        // cleared here.
                        searchScreenView.getFilteredList().add(new SearchList(filterUser, searchQuery));
                    }
                    // Called even when nothing matched, so the view can show an empty result for
                    // this query; errors are not passed on.
                    searchScreenView.showFilteredContacts(searchQuery);
                }
            }
        });
    }

    @Override
    public void getAllUsers(final String query, String currentUserId) {

        // Searches all users, not only friends: the first 20 results, blocked users included,
        // ordered by updatedAt ascending.
        final UserQuery usersQuery = new UserQuery.Builder()
                .setSearchQuery(query)
                .includeBlocked(true)
                .setSorting("updatedAt ASC")
                .setLimit(20)
                .setOffset(0)
                .build();

        norrerexApi.getAllUsers(usersQuery, new CompletionHandler<ListUserResponse>() {
            @Override
            public void onComplete(ListUserResponse listUserResponse, NorrerexError norrerexError) {

                if (listUserResponse != null) {

                    final List<User> userList = listUserResponse.getUsers() != null ? listUserResponse.getUsers() : new ArrayList<User>();
                    Log.e("UserList", userList.toString());
                    // The raw users go to the view, which builds its own rows; an error response
                    // is ignored.
                    searchScreenView.updateSearchedContacts(userList, query);
                }
            }
        });
    }

    @Override
    public void searchIntoGroups(final String searchQuery, final List<Conversation> groupList) {

        // Same group query as getGroupsList, with the search string added.
        final ConversationQuery groupQuery = new ConversationQuery.Builder()
                .isGroup(true)
                .includeActiveConversations(true)
                .setInclude("membersList")
                .setLimit(30)
                .setSearchQuery(searchQuery)
                .setOffset(0)
                .build();

        norrerexApi.getConversationsList(groupQuery, new CompletionHandler<ListConversationResponse>() {
            @Override
            public void onComplete(ListConversationResponse listConversationResponse, NorrerexError norrerexError) {

                if (listConversationResponse != null) {

                    // A response without a conversation list counts as no matches, as in getGroupsList.
                    List<Conversation> filteredList = listConversationResponse.getConversation() != null ? listConversationResponse.getConversation() : new ArrayList<Conversation>();
                    if (!filteredList.isEmpty()) {

                        if (groupList != null && groupList.size() > 0) {
                            // Groups passed in are removed from the results; removeAll relies on
                            // Conversation equality.
                            filteredList.removeAll(groupList);
                        }
                    }

                    for (Conversation filterConversation : filteredList) {
                        // Rows carry the highlighted title and the participant summary built by
                        // the query constructor.
                        searchScreenView.getFilteredList().add(new SearchList(filterConversation, searchQuery));
                    }
                    searchScreenView.showFilteredGroups(searchQuery);
                } else if (norrerexError != null) {
                    // Unlike contact search, a failed group search is reported to the view.
                    searchScreenView.onErrorInSearch(norrerexError.getMessage());
                }
            }
        });
    }

    @Override
    public void removeCallBack() {
        // Removes both event handlers registered in the constructor.
        Norrerex.removeUserEventHandler(this);
        Norrerex.removeConversationEventHandler(this);
    }
}
