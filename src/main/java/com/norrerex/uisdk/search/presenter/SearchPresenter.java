package com.norrerex.uisdk.search.presenter;

import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.User;

import java.util.List;

/**
 * <p>The {@code SearchPresenter} handles all the work related to search
 * activity screen.</p>
 *
 * <p>Interacting with {@code SearchScreenView} to update the visual changes in searchActivity
 * screen. Due to this we can ignore all the logical work over here</p>
 */
public interface SearchPresenter {

    /**
     * fetches the contacts list
     */
    void getContactsList();

    /**
     * Adds the fetched contacts to search list
     */
    void addContactsToList();

    /**
     * fetches the groups list
     */
    void getGroupsList();

    /**
     * Adds the fetched groups to search list
     */
    void addGroupsToList();


    /**
     * search particular text in contacts list and update the views
     * accordingly
     */
    void searchIntoContacts(String searchQuery, List<User> contactList);

    /**
     * search particular text among all users and update the views
     * accordingly
     */
    void getAllUsers(String query, String currentUserId);

    /**
     * search particular text in group list and update the views
     * accordingly
     */
    void searchIntoGroups(String searchQuery, List<Conversation> groupList);

    /**
     * Should remove all the subscribers and custom call backs for this presenter
     */
    void removeCallBack();
}
