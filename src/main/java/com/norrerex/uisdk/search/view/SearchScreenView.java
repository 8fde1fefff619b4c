package com.norrerex.uisdk.search.view;

import android.content.Context;

import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.User;
import com.norrerex.uisdk.search.model.SearchList;

import java.util.List;

/**
 * Contract for the search screen: callers read the contact, group, search and filtered lists
 * through the getters, and report loading, filtering and errors back through the callbacks.
 */
public interface SearchScreenView {
    /**
     * Context of the screen behind this view, used by whoever drives the search.
     */
    Context getContext();

    /**
     * Get contact list to search
     */
    List<Object> getContactList();

    /**
     * Get search list
     */
    List<SearchList> getSearchList();

    /**
     * Get Group list to search
     */
    List<Object> getGroupList();

    /**
     * Get Filtered Contact/Group List
     */
    List<SearchList> getFilteredList();

    /**
     * When there is no contacts to display set this method
     */
    void noContactExist();

    /**
     * When there is no groups to display set this method
     */
    void noGroupExist();

    /**
     * Updates adapter with latest contact
     */
    void updateAdapter();

    /**
     * Add new item in the list and notify adapter
     */
    void notifyAdapter(int position, SearchList item);

    /**
     * Removes item from the list and notify adapter
     */
    void removeItemFromList(int position);

    /**
     * Loads contacts
     */
    void onContactsLoad(List<User> userList);

    /**
     * Add contact list to filter
     */
    void showFilteredContacts(String searchedText);

    /**
     * Loads Groups
     */
    void onGroupsLoad(List<Conversation> conversations);

    /**
     * Add Group list to filter
     */
    void showFilteredGroups(String searchedText);

    /**
     * Adds contacts to the list
     */
    void updateSearchedContacts(List<User> userList, String searchedText);

    /**
     * Shows error when no contacts exists
     */
    void onErrorInContactsLoading(String error);

    /**
     * Shows error message
     */
    void onErrorInSearch(String error);
}
