package com.norrerex.uisdk.contacts.presenter;

import com.norrerex.apisdk.model.User;

import java.util.List;

/*
This interface is used for getting contacts from server
 */

public interface ContactPresenter {

    /**
     * Flags are stored by the implementation and later decide how live events change the lists.
     */
    void setContactPageType(boolean isFriendsPage, boolean blockedContacts);
    void getBlockedContactCount();
    void getTotalFriendsCount();
    void getOnlineContacts();
    void getContacts(boolean isFriendsContacts, int pageNo); // To get contacts from server (Current User's complete contact list)
    void loadMoreContacts(boolean isFriendsContacts, int pageNo); // To load more contacts from server at page pageNo
    /**
     * isRemove true drops the user from the online row; false adds or replaces them when eligible.
     */
    void checkForOnlineContact(boolean isRemove, User user);
    void checkOnlineContactSize();
    void searchIntoContacts(String searchQuery, List<User> participantsList, List<User> selectedMembersList);
    void findSingleCustomer(String uid);
    void removeCallBack(); // Stops the events registered on construction from reaching the view
}
