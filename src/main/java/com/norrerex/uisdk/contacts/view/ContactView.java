/*
 * Declares the callbacks a contacts screen implements so another component can drive it. Through
 * these callbacks that component delivers online, full, paged and searched contact lists as User
 * lists, sends error and empty-state notices, updates or removes rows by position, and sets totals
 * for friends and blocked contacts. Implementers also return their Context, their current lists
 * and an online-contact position, so callers can read view state as well as write it.
 */
package com.norrerex.uisdk.contacts.view;

import android.content.Context;

import com.norrerex.apisdk.model.User;

import java.util.List;

public interface ContactView {

    void showOnlineContacts(List<User> userList);

    void errorInOnlineRequest(String message);

    void notifyAdapter(int position, User user);

    void notifyAdapter();

    void addFriendInList(User user);

    void errorInContactRequest(String message);

    void showNoContactExistError();

    void removeContactFromList(int position, User user);

    void showContacts(List<User> userList);

    void showLoadMoreContacts(List<User> userList);

    void errorInLoadMoreRequest(String message);

    void noMoreResultsFound();

    Context getContext();

    void setTotalFriendsContactCount(int totalFriendsContact);

    void updateListForBlockUnblock(int index, User user);

    void setTotalBlockedContactCount(int totalBlockedContact);

    void showSearchResult(String query, List<User> userList);

    void noSearchResult();

    List<Object> getContactList();

    List<Object> getFriendsContactList();

    void setListSize(int listSize);

    void addOnlineContactsIntoList();

    List<User> getOnlineContactList();

    void noOnlineContactsExist();

    int getOnlineContactPosition();

    void setOnlineContactPosition(int onlineContactPosition);

    void onSingleContactLoad(User user);

    void onConnectionComplete();
}
