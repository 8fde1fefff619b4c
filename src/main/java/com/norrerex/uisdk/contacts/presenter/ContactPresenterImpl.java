/*
 * Fetches friend, blocked and online contact lists, counts, single users and search results
 * through the API client and hands each outcome to a ContactView. It also receives connection,
 * user and conversation events from Norrerex and edits the lists the view owns in place: the
 * contact list, the online list, and the friends list, whose first item may be the online list
 * itself. The view's online contact position is 0 while that row is present and -1 while it is
 * absent. Handlers are registered in the constructor and stay until removeCallBack.
 * setContactPageType decides how later events update the view.
 */
package com.norrerex.uisdk.contacts.presenter;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApi;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.mqtt.NorrerexConnectionHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexConversationEventHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexUserEventHandler;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.ListUserResponse;
import com.norrerex.apisdk.network.response.TotalCountResponse;
import com.norrerex.apisdk.network.services.query.UserQuery;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.contacts.view.ContactView;

import java.util.List;

public class ContactPresenterImpl implements ContactPresenter, NorrerexConnectionHandler,
        NorrerexUserEventHandler, NorrerexConversationEventHandler {
    private NorrerexApi norrerexApi;
    private ContactView contactView;
    private String selfUid;
    /**
     * Set by setContactPageType. When true, a user the current user blocks who is not yet in the
     * contact list is fetched and passed to onSingleContactLoad.
     */
    private boolean isBlockedContacts = false;
    /**
     * When true, checkOnlineContactSize also sets the view's list size; it defaults to the friends
     * page.
     */
    private boolean isFriendsPage = true;

    /**
     * Registers as a handler for all three event kinds on construction, until removeCallBack is
     * called. selfUid is read once here, so later checks use the user current at that time.
     */
    public ContactPresenterImpl(ContactView contactView) {
        selfUid = Norrerex.getInstance().getCurrentUserId();
        this.contactView = contactView;
        norrerexApi = new NorrerexApiClient(contactView.getContext());
        Norrerex.addConnectionHandler(this);
        Norrerex.addUserEventHandler(this);
        Norrerex.addConversationEventHandler(this);
    }

    @Override
    public void removeCallBack() {
        Norrerex.removeConnectionHandler(this);
        Norrerex.removeUserEventHandler(this);
        Norrerex.removeConversationEventHandler(this);
    }

    @Override
    public void setContactPageType(boolean isFriendsPage, boolean blockedContacts) {
        this.isFriendsPage = isFriendsPage;
        this.isBlockedContacts = blockedContacts;
    }

    @Override
    public void getBlockedContactCount() {
        // The builder is given no filters. A null response is dropped without reporting the error,
        // and the same holds for the friends count below.
        UserQuery userQuery = new UserQuery.Builder().build();
        norrerexApi.getBlocksCount(userQuery, new CompletionHandler<TotalCountResponse>() {
            @Override
            public void onComplete(TotalCountResponse responseObject, NorrerexError error) {
                if (responseObject != null)
                    contactView.setTotalBlockedContactCount(responseObject.getCount());
            }
        });
    }

    @Override
    public void getTotalFriendsCount() {
        UserQuery userQuery = new UserQuery.Builder().build();
        norrerexApi.getFriendsCount(userQuery, new CompletionHandler<TotalCountResponse>() {
            @Override
            public void onComplete(TotalCountResponse responseObject, NorrerexError error) {
                if (responseObject != null)
                    contactView.setTotalFriendsContactCount(responseObject.getCount());
            }
        });
    }

    @Override
    public void getOnlineContacts() {
        // With online users turned off, the view is told that none exist and no request is made.
        if (NorrerexUI.getInstance().isShowOnlineUsers()) {
            // Only the first 50 online friends are fetched; there is no later paging for this
            // list.
            int limit = 50;
            int offset = 0;
            UserQuery query = new UserQuery.Builder()
                    .isOnline(true)
                    .includeBlocked(false)
                    .setLimit(limit)
                    .setOffset(offset)
                    .build();
            norrerexApi.getFriendsList(query, new CompletionHandler<ListUserResponse>() {
                @Override
                public void onComplete(ListUserResponse responseObject, NorrerexError error) {
                    if (responseObject != null) {
                        List<User> userList = responseObject.getUsers();
                        if (userList != null && !userList.isEmpty()) {
                            // Users are passed to addSubscriberOnUser before they are shown, the
                            // same step the contact responses take.
                            Norrerex.getInstance().addSubscriberOnUser(userList);
                            contactView.showOnlineContacts(userList);
                        } else {
                            contactView.noOnlineContactsExist();
                        }
                    } else {
                        // A null response that also has a null error leaves the view unchanged.
                        if (error != null) {
                            contactView.errorInOnlineRequest(error.getMessage());
                        }
                    }
                }
            });
        } else {
            contactView.noOnlineContactsExist();
        }
    }

    @Override
    public void getContacts(boolean isFriendsContacts, int pageNo) {
        int limit = 50;
        // Always asks for the first 50 users at offset 0, blocked users included. The flag chooses
        // between the friends list and the blocked list, and both results go to
        // checkContactResponse.
        UserQuery query = new UserQuery.Builder()
                .setLimit(limit)
                .includeBlocked(true)
                .setOffset(0)
                .build();
        if (isFriendsContacts) {

            norrerexApi.getFriendsList(query, new CompletionHandler<ListUserResponse>() {
                @Override
                public void onComplete(ListUserResponse responseObject, NorrerexError error) {
                    checkContactResponse(responseObject, error);
                }
            });
        } else {
            norrerexApi.getBlockedUsersList(query, new CompletionHandler<ListUserResponse>() {
                @Override
                public void onComplete(ListUserResponse responseObject, NorrerexError error) {
                    checkContactResponse(responseObject, error);
                }
            });
        }
    }

    @Override
    public void loadMoreContacts(boolean isFriendsContacts, int pageNo) {
        int limit = 50;
        // pageNo is a page index: pageNo 2 with limit 50 gives offset 100, the third page.
        UserQuery query = new UserQuery.Builder()
                .includeBlocked(true)
                .setLimit(limit)
                .setOffset(pageNo * limit)
                .build();
        // The same flag choice as in getContacts, but results go to checkLoadMoreContactResponse
        // so they are appended instead of replacing the list.
        if (isFriendsContacts) {
            norrerexApi.getFriendsList(query, new CompletionHandler<ListUserResponse>() {
                @Override
                public void onComplete(ListUserResponse responseObject, NorrerexError error) {
                    checkLoadMoreContactResponse(responseObject, error);
                }
            });
        } else {
            norrerexApi.getBlockedUsersList(query, new CompletionHandler<ListUserResponse>() {
                @Override
                public void onComplete(ListUserResponse responseObject, NorrerexError error) {
                    checkLoadMoreContactResponse(responseObject, error);
                }
            });
        }
    }

    @Override
    public void findSingleCustomer(String uid) {
        // Only a successful lookup reaches the view; checkForUserBlockUnBlock uses this to fetch a
        // newly blocked user that is missing from the list.
        norrerexApi.getUser(uid, new CompletionHandler<User>() {
            @Override
            public void onComplete(User responseObject, NorrerexError error) {
                if (responseObject != null) {
                    contactView.onSingleContactLoad(responseObject);
                }
            }
        });
    }

    @Override
    public void onConnected() {
        // The view is told about a connection; disconnection leaves the view unchanged.
        contactView.onConnectionComplete();
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onFriendAdded(User friend) {
        contactView.addFriendInList(friend);
    }

    @Override
    public void onFriendRemoved(String uid) {
        // A removed friend is taken out of the contact list only. The online list changes later
        // only through presence events.
        removeContactFromList(uid);
    }

    @Override
    public void onUserBlocked(boolean blockedByReceiver, String uid) {
        checkForUserBlockUnBlock(true, blockedByReceiver, uid);
        // The blocked user is removed from the online list through a User built from its id alone,
        // so the match depends on how User equality treats a bare id.
        checkForOnlineContact(true, new User(uid));
    }

    @Override
    public void onUserUnblocked(boolean unblockedByReceiver, String uid) {
        checkForUserBlockUnBlock(false, unblockedByReceiver, uid);
    }

    @Override
    public void onOnline(User user) {
        // The stored entry is refreshed first. The user is then added to, or updated in, the
        // online list if it still qualifies there.
        updateContactList(user);
        checkForOnlineContact(false, user);
    }

    @Override
    public void onOffline(User user) {
        updateContactList(user);
        // Going offline removes the user from the online list whatever its flags say.
        checkForOnlineContact(true, user);
    }

    @Override
    public void onUserUpdated(User user) {
        updateContactList(user);
        checkForOnlineContact(false, user);
    }

    @Override
    public void checkForOnlineContact(boolean isRemove, User user) {
        // With isRemove the user is removed if present. Otherwise it is kept only if it is online,
        // is not the current user, is not blocked either way and is a friend. A present entry is
        // replaced at its index, and a new one is inserted at index 0: a qualifying friend not yet
        // listed, with index -1, goes to the front. A user who no longer qualifies is left where
        // it is when isRemove is false. Both paths end in checkOnlineContactSize.
        int onlineContactPosition = contactView.getOnlineContactList().indexOf(user);
        if (isRemove) {
            if (onlineContactPosition >= 0)
                contactView.getOnlineContactList().remove(onlineContactPosition);
        } else {
            if (user.isOnline() && !user.getId().equals(selfUid)
                    && !user.isBlockedBySender() && !user.isBlockedByReceiver() && user.isFriend()) {
                if (onlineContactPosition >= 0) {
                    contactView.getOnlineContactList().set(onlineContactPosition, user);
                } else if (!user.getId().equals(selfUid)) {
                    contactView.getOnlineContactList().add(0, user);
                }

            }
        }
        checkOnlineContactSize();
    }

    @Override
    public void checkOnlineContactSize() {
        // An empty online list whose row is still shown at position 0 has that row removed from
        // the friends list by identity. It is marked absent, and on the friends page the list size
        // becomes the plain friends count.
        if (contactView.getOnlineContactList().size() == 0
                && contactView.getOnlineContactPosition() == 0) {
            contactView.getFriendsContactList().remove(contactView.getOnlineContactList());
            contactView.setOnlineContactPosition(-1);
            if (isFriendsPage)
                contactView.setListSize(contactView.getFriendsContactList().size());

            contactView.notifyAdapter();
        } else {
            // If the row is absent the view inserts it; otherwise item 0 is replaced with the
            // current online list, provided the friends list has any item. On the friends page the
            // size then excludes that row: 21 items give a size of 20.
            if (contactView.getOnlineContactPosition() == -1) {
                contactView.addOnlineContactsIntoList();
            } else if (!contactView.getFriendsContactList().isEmpty()) {
                contactView.getFriendsContactList().set(0, contactView.getOnlineContactList());
            }

            // The online contacts row occupies the first item of the friends list
            if (isFriendsPage)
                contactView.setListSize(contactView.getFriendsContactList().size() - 1);

            contactView.setOnlineContactPosition(0);
        }

        // Undoes the 0 set just above when the list is still empty. For example, an empty online
        // list at position -1 makes the view add the row and sets 0, and this resets it to -1.
        if (contactView.getOnlineContactList().size() == 0) {
            contactView.setOnlineContactPosition(-1);
        }
        // Item 0, the online row, is refreshed in every case.
        contactView.notifyAdapter(0, null);
    }

    @Override
    public void searchIntoContacts(final String query, final List<User> participantsList, final List<User> selectedMembersList) {
        // Only the search text is set, with no limit or offset.
        UserQuery searchQuery = new UserQuery.Builder()
                .setSearchQuery(query)
                .build();

        norrerexApi.getFriendsList(searchQuery, new CompletionHandler<ListUserResponse>() {
            @Override
            public void onComplete(ListUserResponse resultData, NorrerexError error) {
                if (resultData != null) {
                    List<User> searchResultList = resultData.getUsers();
                    if (participantsList != null && participantsList.size() > 0) {
                        // Users already in the conversation or already selected are removed by
                        // equality, so only new candidates are shown. A list left empty by this
                        // filtering counts as no result.
                        searchResultList.removeAll(participantsList);
                    }

                    if (selectedMembersList != null && selectedMembersList.size() > 0) {
                        searchResultList.removeAll(selectedMembersList);
                    }

                    if (searchResultList.size() > 0) {
                        contactView.showSearchResult(query, searchResultList);
                    } else {
                        contactView.noSearchResult();
                    }

                } else {
                    contactView.noSearchResult();
                }
            }
        });
    }

    /**
     * A null or empty user list shows the empty-state error. A null response shows the error
     * message only if an error was given; if both are null, nothing happens.
     */
    private void checkContactResponse(ListUserResponse responseObject, NorrerexError error) {
        if (responseObject != null) {
            List<User> userList = responseObject.getUsers();
            if (userList != null && userList.size() > 0) {
                Norrerex.getInstance().addSubscriberOnUser(userList);
                contactView.showContacts(userList);
            } else {
                contactView.showNoContactExistError();
            }
        } else {
            if (error != null) {
                contactView.errorInContactRequest(error.getMessage());
            }
        }
    }

    /**
     * An empty page tells the view there are no more results, which ends paging; users are
     * subscribed before being appended.
     */
    private void checkLoadMoreContactResponse(ListUserResponse responseObject, NorrerexError error) {
        if (responseObject != null) {
            List<User> userList = responseObject.getUsers();
            if (userList.size() > 0) {
                Norrerex.getInstance().addSubscriberOnUser(userList);
                contactView.showLoadMoreContacts(userList);
            } else {
                contactView.noMoreResultsFound();
            }
        } else {
            if (error != null) {
                contactView.errorInLoadMoreRequest(error.getMessage());
            }
        }
    }

    private void removeContactFromList(String uid) {
        User user = new User(uid);
        // The index is taken before removal, so the view is told the position the user held.
        int position = contactView.getContactList().indexOf(user);
        if (position >= 0) {
            contactView.getContactList().remove(position);
            contactView.removeContactFromList(position, user);
        }
    }

    /**
     * blockedByReceiver chooses which flag isBlocked is written to: with isBlocked true and
     * blockedByReceiver false, setBlockedBySender(true) is called. The stored entry is fetched and
     * edited, so its other fields are kept; the bare User is used only for the lookup. Any
     * exception is printed and swallowed.
     */
    private void checkForUserBlockUnBlock(boolean isBlocked, boolean blockedByReceiver, String uid) {
        try {
            User user = new User(uid);
            int position = contactView.getContactList().indexOf(user);
            if (position >= 0) {
                user = (User) contactView.getContactList().get(position);
                if (blockedByReceiver) {
                    user.setBlockedByReceiver(isBlocked);
                } else {
                    user.setBlockedBySender(isBlocked);
                }
                contactView.getContactList().set(position, user);
                contactView.updateListForBlockUnblock(position, user);
            }
            else if(isBlockedContacts && isBlocked && !blockedByReceiver)
                findSingleCustomer(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateContactList(User user) {
        try {
            // The incoming user replaces the stored entry and only that position is refreshed.
            // Users not in the list are ignored, and exceptions are printed and swallowed.
            int position = contactView.getContactList().indexOf(user);
            if (position >= 0) {
                contactView.getContactList().set(position, user);
                contactView.notifyAdapter(position, user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
