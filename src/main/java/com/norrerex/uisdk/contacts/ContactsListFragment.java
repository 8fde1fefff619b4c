/*
 * Shows a paged contact list in one of three modes picked from the arguments: the user's friends,
 * their blocked contacts, or a picker of users for a new conversation that leaves out existing
 * group participants. A ContactPresenter fetches data and calls back through the ContactView
 * methods below, which move to the UI thread and merge each page into static lists shared by every
 * instance, so the picker can reuse friends already loaded and search results stay cached.
 * Scrolling to the last row appends a "load_more" marker and asks for the next page; a failed page
 * turns that marker into a retry row. The friends page shows a cached copy first, keeps an
 * online-users row at index 0, and rewrites the cache after each change.
 */
package com.norrerex.uisdk.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.apisdk.utils.OkHttpUtils;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.R2;
import com.norrerex.uisdk.cache.CacheManager;
import com.norrerex.uisdk.cache.GetCallback;
import com.norrerex.uisdk.cache.Result;
import com.norrerex.uisdk.contacts.presenter.ContactPresenter;
import com.norrerex.uisdk.contacts.presenter.ContactPresenterImpl;
import com.norrerex.uisdk.contacts.view.ContactView;
import com.norrerex.uisdk.conversation.ConversationUtils;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.interfaces.OnRetryClickListener;
import com.norrerex.uisdk.interfaces.OnUserSelectedListener;
import com.norrerex.uisdk.ui.VerticalSpaceItemDecoration;
import com.norrerex.uisdk.ui.WrapContentLinearLayoutManager;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ContactsListFragment extends Fragment implements ContactView {

    /**
     * Fields are bound by ButterKnife in onCreateView through the R2 ids, so they are null until
     * the first view is created.
     */
    @BindView(R2.id.mRecyclerView)
    RecyclerView mRecyclerView;

    @BindView(R2.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R2.id.tvRetry)
    TextView tvRetry;

    @BindView(R2.id.errorView)
    View errorView;

    @BindView(R2.id.ivError)
    ImageView ivError;

    @BindView(R2.id.tvErrorMessage)
    TextView tvErrorMessage;

    @BindView(R2.id.pbUpdate)
    ProgressBar pbUpdate;

    @BindView(R2.id.shimmerMainContainer)
    ShimmerFrameLayout shimmerMainContainer;

    @BindView(R2.id.shimmerTopContainer)
    ShimmerFrameLayout shimmerTopContainer;

    @BindView(R2.id.shimmerOnlineContainer)
    ShimmerFrameLayout shimmerOnlineContainer;

    @BindView(R2.id.shimmerHeaderContainer)
    ShimmerFrameLayout shimmerHeaderContainer;

    /**
     * Mirrors the UI setting read in onCreateView; the online shimmer is only shown when this is
     * on and the page is the friends page.
     */
    private boolean isShowOnlineFriends = false;
    /**
     * isFriendsPage is set only when neither argument flag is true, so exactly one of the three
     * flags ends up true after onCreateView.
     */
    private boolean isFriendsPage, isBlockedContacts, isNewConversationPage;
    /**
     * Guards against asking for the same next page twice; set before a load-more request and
     * cleared in removeProgressBar when the answer or a no-more-results reply arrives.
     */
    private boolean isLoading = false;

    private CacheManager cacheManager;
    /**
     * Set once the server has answered the first page, so a slower cache read in showCacheData no
     * longer overwrites the list.
     */
    private boolean isDataLoaded = false;

    /**
     * Number of contact rows in the current list; the online row is left out on the friends page.
     * The scroll listener compares the last visible position with it.
     */
    private int listSize = 0;
    /**
     * Zero-based page number passed to the presenter; load-more callers increase it, performRetry
     * resets it to 0.
     */
    private int mLoadingPageNo = 0;
    /**
     * receivedListSize counts every user received from the server, before participants are
     * removed; participantListSize is the number of participants passed in the arguments.
     */
    private int receivedListSize = 0, participantListSize;

    /**
     * Set by the friends page after its first page arrives; a picker created later then copies
     * mContactsList instead of starting with an empty list.
     */
    public static boolean isContactsLoaded;

    /**
     * Static, so the list outlives this instance and is read by pickers. Besides users it may hold
     * the online list at index 0 and a string marker as its last entry.
     */
    public static List<Object> mContactsList = new ArrayList<>();
    /**
     * onlineContactPosition is -1 when the friends list has no online row and 0 when it has one;
     * code adds one to it to find the first contact.
     */
    public static int totalFriendsCount, onlineContactPosition = -1;
    /**
     * Search results keyed by the lowercased query, created once and kept across instances so
     * repeating a search skips the server.
     */
    private static HashMap<String, List<Object>> mFilteredMap;
    /**
     * Created once and then only cleared and refilled, because the friends list holds this same
     * object as its online row.
     */
    public static List<User> mOnlineContactsList;
    public static List<Object> mBlockedContactsList = new ArrayList<>();
    public static List<Object> mNewConvContactsList = new ArrayList<>();
    /**
     * Collects the current server search results; cleared by filterUsers before each server search
     * and appended to by showSearchResult.
     */
    public static List<Object> filteredList = new ArrayList<>();

    private ContactAdapter contactsListAdapter, blockedContactsAdapter, newConversationPageAdapter, usersFilterAdapter;
    private ContactPresenter contactPresenter;
    private List<User> participantsList = new ArrayList<>();
    private List<User> searchedSelectedContactList = new ArrayList<>();
    private Context mContext;
    private String selfUid;
    /**
     * Total for the page type in use: blocked count on the blocked page, friends count otherwise.
     * Local adds and removes change it, and it caps paging.
     */
    private int mTotalContactCount;

    private OnUserSelectedListener<User> mOnUserSelectedListener;
    /**
     * Request tags of server searches, used to cancel them all when the search box is emptied.
     */
    private List<String> queryList = new ArrayList<>();

    /**
     * The bundle may carry "is_new_group_page", "is_blocked_contact" and a "group_participants"
     * list; onCreateView reads them, and missing flags mean the friends page.
     */
    public static ContactsListFragment newInstance(Bundle param) {
        ContactsListFragment fragment = new ContactsListFragment();
        fragment.setArguments(param);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        // The view fields stay set from an earlier onCreateView of this instance, so this scrolls
        // to the top only when the fragment is attached again; on first attach the field is still
        // null.
        if (mRecyclerView != null)
            mRecyclerView.smoothScrollToPosition(0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        mContext = getActivity();
        // The layout is inflated without a parent, so its root gets no layout parameters from the
        // container.
        view = inflater.inflate(R.layout.pm_recycler_view, null);
        ButterKnife.bind(this, view);
        initViews();

        NorrerexUtils norrerexUtils = NorrerexUtils.getInstance();
        selfUid = Norrerex.getInstance().getCurrentUserId();
        // selfUid is needed before showCacheData and setCacheData, since the cache key ends with
        // it.
        cacheManager = norrerexUtils.getCacheManagerInstance();

        if (mFilteredMap == null)
            mFilteredMap = new HashMap<>();

        if (mOnlineContactsList == null)
            mOnlineContactsList = new ArrayList<>();

        // With no arguments every flag stays false, participantsList keeps its empty list and the
        // page becomes the friends page.
        if (getArguments() != null) {
            isNewConversationPage = getArguments().getBoolean("is_new_group_page");
            isBlockedContacts = getArguments().getBoolean("is_blocked_contact");
            participantsList = getArguments().getParcelableArrayList("group_participants");
            participantListSize = participantsList != null ? participantsList.size() : 0;
        }

        isShowOnlineFriends = NorrerexUI.getInstance().isShowOnlineUsers();

        // The adapters take the page flags when they are built, so this must follow the argument
        // read; the presenter is then built with this view.
        setAdapters();
        contactPresenter = new ContactPresenterImpl(this);
        if (isBlockedContacts)
            mRecyclerView.setAdapter(blockedContactsAdapter);
        else if (isNewConversationPage)
            mRecyclerView.setAdapter(newConversationPageAdapter);
        else {
            isFriendsPage = true;
            // The cache read and online request start before the first page request, so cached
            // rows can appear while the server page is still loading.
            showCacheData();
            contactPresenter.getOnlineContacts();
            mRecyclerView.setAdapter(contactsListAdapter);
        }

        // Tells the presenter which page this is only after isFriendsPage has been decided in the
        // branch above.
        contactPresenter.setContactPageType(isFriendsPage, isBlockedContacts);

        getTotalContactsCount();

        // A picker opened after the friends page has loaded reuses those users rather than waiting
        // for the server.
        if (isNewConversationPage && isContactsLoaded && mContactsList != null && mContactsList.size() > 0) {
            mNewConvContactsList.clear();
            for (Object baseData : mContactsList) {
                if (baseData instanceof User) {
                    User user = (User) baseData;
                    // These are the same User objects held by mContactsList, so clearing the
                    // selection also clears it there.
                    user.setContactSelected(false);
                    mNewConvContactsList.add(user);
                }
            }

            receivedListSize = mNewConvContactsList.size();
            // The page counter follows the pages of 50 already received, so scrolling asks for
            // the next one: after 100 contacts the counter is 1 and page 2 comes next.
            mLoadingPageNo = (receivedListSize - 1) / 50;

            // removeAll matches by User.equals, so participants drop out of the picker;
            // receivedListSize above still counts them, as the server did.
            if (participantsList != null && participantsList.size() > 0)
                mNewConvContactsList.removeAll(participantsList);

            if (mNewConvContactsList.size() > 0 && mNewConvContactsList.get(0) instanceof ArrayList)
                mNewConvContactsList.remove(0);

            newConversationPageAdapter.update(mNewConvContactsList);
            listSize = mNewConvContactsList.size();

            // If every loaded friend is already a participant the list is empty, and the server is
            // asked for the page the counter above points at.
            if (listSize > 0) {
                showHideShimmeringEffect(false);
                hideErrorMessage();
            }
            else {
                showHideShimmeringEffect(true);
                contactPresenter.getContacts(!isBlockedContacts, mLoadingPageNo);
            }
        } else {
            showHideShimmeringEffect(true);
            contactPresenter.getContacts(!isBlockedContacts, mLoadingPageNo);
        }
        // Added last so the listener never runs before the adapter and list sizes above are set.
        addScrollListener();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Takes the presenter off the event handlers, so events stop reaching this fragment once
        // its view is gone; onCreateView makes a new presenter for a new view.
        contactPresenter.removeCallBack();
    }

    @OnClick(R2.id.tvRetry)
    protected void onRetryClick() {
        performRetry(false);
    }

    @Override
    public List<Object> getFriendsContactList() {
        // Always the friends list, whatever page this is, so the presenter can look users up among
        // friends.
        return mContactsList;
    }

    /**
     * The list the presenter reads and edits for this page; removeContactFromList only notifies
     * the adapter and recounts.
     */
    @Override
    public List<Object> getContactList() {
        if (isFriendsPage)
            return mContactsList;
        else if (isNewConversationPage)
            return mNewConvContactsList;
        else
            return mBlockedContactsList;
    }

    @Override
    public List<User> getOnlineContactList() {
        return mOnlineContactsList;
    }

    @Override
    public void setTotalBlockedContactCount(int totalBlockedCount) {
        mTotalContactCount = totalBlockedCount;
    }

    @Override
    public void setTotalFriendsContactCount(int totalFriendsContactCount) {
        // A reported zero is ignored, so an earlier nonzero count kept in the static field still
        // bounds paging.
        if (totalFriendsContactCount != 0) {
            totalFriendsCount = totalFriendsContactCount;
            mTotalContactCount = totalFriendsCount;
        }
        // The picker may now know enough to chain further page loads; see
        // checkForGroupParticipantPage.
        checkForGroupParticipantPage();
    }

    @Override
    public void setListSize(int listSize) {
        this.listSize = listSize;
    }

    @Override
    public int getOnlineContactPosition() {
        return onlineContactPosition;
    }

    @Override
    public void setOnlineContactPosition(int position) {
        onlineContactPosition = position;
    }

    @Override
    public void showOnlineContacts(final List<User> onlineUserList) {
        // Refilled in place: the friends list may already hold this object as its online row, and
        // that row then shows the new users.
        mOnlineContactsList.clear();
        mOnlineContactsList.addAll(onlineUserList);

        if (isActive())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideOnlineViewShimmeringEffect(false);
                }
            });

        // Inserts the online row when it is missing; when the row is already there the early
        // return in that method applies.
        addOnlineContactsIntoList();
    }

    @Override
    public void addOnlineContactsIntoList() {
        if (isActive()) {
            // The online contacts list is kept as a single entry at index 0. A row already there
            // stays while the online list has users; an emptied one is removed below.
            if (mContactsList.size() != 0 && mContactsList.get(0) instanceof ArrayList && !mOnlineContactsList.isEmpty())
                return;

            if (mOnlineContactsList != null && mOnlineContactsList.size() > 0) {
                // The row holds mOnlineContactsList itself, not a copy. Clearing or refilling that
                // list in showOnlineContacts or errorInOnlineRequest changes the row without
                // reinserting it. The shared list changes on the UI thread, which the adapter reads
                // it on.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mContactsList.add(0, mOnlineContactsList);
                        contactsListAdapter.update(mContactsList);
                        contactsListAdapter.notifyDataSetChanged();
                        // The online row is not a contact: one online row plus 50 users gives
                        // listSize 50.
                        listSize = mContactsList.size() - 1;
                    }
                });
                // Set at once, even when the insert is still queued for the UI thread;
                // runOnUiThread runs the insert straight away only when called on that thread.
                onlineContactPosition = 0;
            } else if (mContactsList.size() > 0 && mContactsList.get(0) instanceof ArrayList) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mContactsList.remove(mOnlineContactsList);
                        contactsListAdapter.update(mContactsList);
                        listSize = mContactsList.size() - 1;
                    }
                });
                // Marks that no online row is present, so later inserts go to index 0 and listSize
                // counts from the first entry.
                onlineContactPosition = -1;
            }
        }
    }

    @Override
    public void showContacts(final List<User> contactsList) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passing false twice stops the refresh spinner and hides the retry bar after
                    // a successful answer.
                    setSwipeRefreshing(false, false);
                    hideErrorMessage();
                    pbUpdate.setVisibility(View.GONE);

                    // Every first-page answer empties the static picker and blocked lists,
                    // whatever the page, since they are static and shared.
                    mNewConvContactsList.clear();
                    mBlockedContactsList.clear();

                    if (isFriendsPage) {
                        mContactsList.clear();
                        // Called on the UI thread here, so runOnUiThread runs its insert at once:
                        // the online row lands at index 0 before the contacts are appended below
                        // it.
                        addOnlineContactsIntoList();
                        isContactsLoaded = true;
                    }

                    addResponseIntoList(contactsList, false);
                }
            });

            // Set outside the runnable, so it is already true before the list is filled, which
            // also stops a late cache callback.
            isDataLoaded = true;
        }
    }

    @Override
    public void showLoadMoreContacts(final List<User> contactsList) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Drops the trailing "load_more" row and clears isLoading before the new page
                    // is appended after the last user.
                    removeProgressBar();
                    addResponseIntoList(contactsList, true);
                }
            });
        }
    }

    @Override
    public void onSingleContactLoad(final User user) {
        // Only the blocked page takes single contacts; the new one goes to the top without
        // sorting.
        if (isActive() && isBlockedContacts) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideErrorMessage();
                    mBlockedContactsList.add(0, user);
                    blockedContactsAdapter.update(mBlockedContactsList);
                    listSize = mBlockedContactsList.size();
                }
            });
        }
    }

    @Override
    public void noOnlineContactsExist() {
        mOnlineContactsList.clear();
        // Drops an online row that an earlier answer put in the list.
        addOnlineContactsIntoList();
        onlineContactPosition = -1;
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideOnlineViewShimmeringEffect(false);
                }
            });
        }
    }

    @Override
    public void showNoContactExistError() {
        // Marks data as loaded so a late cache read cannot show stale contacts over the empty
        // view.
        isDataLoaded = true;
        showErrorMessage();
    }

    @Override
    public void noMoreResultsFound() {
        if (isActive())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removes the marker and clears isLoading; listSize is unchanged, so the
                    // scroll check only fires again if the lists grow.
                    removeProgressBar();
                }
            });
    }

    @Override
    public void errorInOnlineRequest(String errorMessage) {
        // Treated like an empty online answer: the online row is dropped and the position reset.
        mOnlineContactsList.clear();
        addOnlineContactsIntoList();
        onlineContactPosition = -1;
    }

    @Override
    public void errorInContactRequest(String errorMessage) {
        if (isActive())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The lists are left as they are, so cached rows may stay visible under the
                    // retry bar that setSwipeRefreshing shows through its second argument.
                    showHideShimmeringEffect(false);
                    pbUpdate.setVisibility(View.GONE);
                    tvRetry.setBackgroundResource(R.color.pm_black_translucent);
                    tvRetry.setText(mContext.getResources().getString(R.string.pm_tap_retry));
                    tvRetry.bringToFront();
                    // Tapping the bar calls onRetryClick, which reloads page 0 when the network is
                    // up.
                    tvRetry.setClickable(true);
                    setSwipeRefreshing(false, true);
                }
            });
    }

    @Override
    public void errorInLoadMoreRequest(String errorMessage) {
        if (isActive())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Replaces the trailing "load_more" marker with a "retry_request" row; tapping
                    // it goes through loadMoreFromRetry and asks for the same page again.
                    showRetryOption("retry_request");
                }
            });
    }

    @Override
    public void notifyAdapter() {
        if (isActive())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contactsListAdapter.notifyDataSetChanged();
                }
            });
    }

    @Override
    public void notifyAdapter(final int index, final User user) {
        // Posted to the list view rather than sent through runOnUiThread, so it runs after pending
        // layout; there is no isActive check.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (isNewConversationPage)
                    newConversationPageAdapter.notifyItemChanged(index);
                else if (isBlockedContacts)
                    blockedContactsAdapter.notifyItemChanged(index);
                else {
                    contactsListAdapter.notifyItemChanged(index);
                    // Only the friends page is cached, so only its changes rewrite the cache.
                    setCacheData();
                }
            }
        });
    }

    @Override
    public void addFriendInList(final User user) {
        if (isActive())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isNewConversationPage) {
                        // onlineContactPosition + 1 is 0 when there is no online row (-1) and 1
                        // when the row is at index 0, so a new friend goes below it; the sort then
                        // moves it to its place by name.
                        mNewConvContactsList.add(onlineContactPosition + 1, user);
                        sortContactsList(mNewConvContactsList);
                        newConversationPageAdapter.update(mNewConvContactsList);
                        listSize = mNewConvContactsList.size();
                        hideErrorMessage();
                        mTotalContactCount++;
                    } else {
                        mContactsList.add(onlineContactPosition + 1, user);
                        sortContactsList(mContactsList);
                        contactsListAdapter.update(mContactsList);
                        listSize = mContactsList.size();
                        hideErrorMessage();
                        // Lets the presenter check whether the new friend belongs in the online
                        // row.
                        contactPresenter.checkForOnlineContact(false, user);
                        mTotalContactCount++;
                        totalFriendsCount++;
                        setCacheData();
                    }
                }
            });
    }

    @Override
    public void removeContactFromList(int position, User user) {
        // The list entry has already been taken out by the caller; here the adapter is told of the
        // removed position and the counters drop by one.
        if (isNewConversationPage) {
            newConversationPageAdapter.notifyItemRemoved(position);
            listSize = mNewConvContactsList.size();
            mTotalContactCount--;
        } else if (isBlockedContacts) {
            blockedContactsAdapter.notifyItemRemoved(position);
            listSize = mBlockedContactsList.size();
            mTotalContactCount--;
        } else {
            contactsListAdapter.notifyItemRemoved(position);
            listSize = mContactsList.size();
            mTotalContactCount--;
            totalFriendsCount--;
            setCacheData();

            // Matched by User.equals; when the user was online, the presenter rechecks the online
            // list size, which can lead to the online row being dropped.
            int index = mOnlineContactsList.indexOf(user);
            if (index >= 0) {
                mOnlineContactsList.remove(user);
                contactPresenter.checkOnlineContactSize();
            }
        }
        // Switches between the list and the empty view from the new listSize.
        updateErrorViewOnContactAddRemove();
    }

    @Override
    public void updateListForBlockUnblock(final int index, final User user) {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isNewConversationPage)
                        newConversationPageAdapter.notifyItemChanged(index);
                    else if (isBlockedContacts) {
                        // On the blocked page an unblocked user leaves the list; other pages only
                        // redraw the row with its new state.
                        mBlockedContactsList.remove(index);
                        blockedContactsAdapter.notifyItemRemoved(index);
                        listSize = mBlockedContactsList.size();
                        mTotalContactCount--;
                        updateErrorViewOnContactAddRemove();
                    } else {
                        contactsListAdapter.notifyItemChanged(index);
                        setCacheData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void showSearchResult(final String query, final List<User> userList) {
        if (isActive()) {
            Logcat.d(ContactsListFragment.class, "userList: " + userList.size());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideShimmeringEffect(false);
                    // Appends, relying on filterUsers having cleared filteredList before the
                    // request; the filter adapter then replaces whatever adapter was shown.
                    filteredList.addAll(userList);
                    usersFilterAdapter.update(filteredList);
                    mRecyclerView.setAdapter(usersFilterAdapter);
                }
            });
        }

        List<Object> objects = new ArrayList<>();
        // The results are stored as a copy: filteredList may not have them yet (it is filled on
        // the UI thread) and is cleared by later searches. mFilteredMap is static, so cached
        // searches persist across instances.
        objects.addAll(userList);
        mFilteredMap.put(query, objects);
    }

    @Override
    public void noSearchResult() {
        if (isActive())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideShimmeringEffect(false);
                    // true selects the search variant of the empty view, with its own image and
                    // message.
                    setErrorView(true);
                }
            });
    }

    @Override
    public void onConnectionComplete() {
        try {
            // The bar is only visible after a failed first-page request, so a restored connection
            // retries only then.
            if (isActive() && tvRetry.getVisibility() == View.VISIBLE) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The bar turns into a connecting notice; performRetry below keeps it
                        // visible by passing true.
                        tvRetry.setText(mContext.getResources().getString(R.string.pm_connecting) + "...");
                        tvRetry.setBackgroundResource(R.color.pm_connected);
                        // Shimmer only when nothing is listed, so cached or loaded rows stay on
                        // screen during the retry.
                        if (getContactList().size() == 0)
                            showHideShimmeringEffect(true);
                    }
                });

                performRetry(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        // Each adapter update replaces the whole list, so a fixed size lets the view skip resizing
        // itself.
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        // Without change animations notifyItemChanged redraws a row in place instead of
        // cross-fading it, which keeps selection toggles quick.
        if (animator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext));
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(8));

        tvRetry.setText(mContext.getResources().getString(R.string.pm_tap_retry));

        swipeRefreshLayout.setColorSchemeResources(R.color.themeButtonColor);
        // Starts with the spinner off, pull-to-refresh disabled and the retry bar hidden.
        setSwipeRefreshing(false, false);

        ivError.setImageResource(R.drawable.pm_ic_no_contact);
    }

    private void performRetry(boolean isConnectionCompleted) {
        // Nothing happens without a network, so the bar stays clickable and can be tapped again.
        if (GlobalFunctionsUtil.isNetworkAvailable(mContext)) {
            tvRetry.setClickable(false);
            setSwipeRefreshing(true, isConnectionCompleted);
            getTotalContactsCount();
            if (isFriendsPage)
                contactPresenter.getOnlineContacts();
            // A retry reloads from page 0; showContacts then clears the lists rather than
            // appending.
            mLoadingPageNo = 0;
            contactPresenter.getContacts(!isBlockedContacts, mLoadingPageNo);
        }
    }

    private void setSwipeRefreshing(final boolean isRefreshing, final boolean isConnectionCompleted) {
        // The second argument alone decides the retry bar's visibility, so callers pass true to
        // keep it on screen.
        tvRetry.setVisibility(isConnectionCompleted ? View.VISIBLE : View.GONE);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(isRefreshing);
                // Pull-to-refresh is enabled only while refreshing, so the user cannot start a
                // refresh by pulling; reloads come from retries.
                swipeRefreshLayout.setEnabled(isRefreshing);
            }
        });
    }

    private void setAdapters() {
        // All four adapters are built with the same page flags; they differ in the list they are
        // given and in what a tap does.
        contactsListAdapter = new ContactAdapter(mContext, isNewConversationPage, isBlockedContacts, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Each tap handler reads from its own adapter's list, so the position matches the
                // row the user sees, including in search results.
                User user = (User) contactsListAdapter.getAdapterList().get(position);
                ConversationUtils.startConversationActivity(mContext, user);
            }
        }, new OnRetryClickListener() {
            @Override
            public void onRetryClicked(int position) {
                // Every retry row leads to loadMoreFromRetry, whichever list it is in.
                loadMoreFromRetry();
            }
        });

        blockedContactsAdapter = new ContactAdapter(mContext, isNewConversationPage, isBlockedContacts, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                User user = (User) blockedContactsAdapter.getAdapterList().get(position);
                if (mOnUserSelectedListener != null)
                    mOnUserSelectedListener.onUserSelected(user);
            }
        }, new OnRetryClickListener() {
            @Override
            public void onRetryClicked(int position) {
                loadMoreFromRetry();
            }
        });

        newConversationPageAdapter = new ContactAdapter(mContext, isNewConversationPage, isBlockedContacts, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                User user = (User) newConversationPageAdapter.getAdapterList().get(position);
                if (mOnUserSelectedListener != null)
                    mOnUserSelectedListener.onUserSelected(user);
            }
        }, new OnRetryClickListener() {
            @Override
            public void onRetryClicked(int position) {
                loadMoreFromRetry();
            }
        });

        // No retry handler is passed: search results are never paged by load-more in the shown
        // code.
        usersFilterAdapter = new ContactAdapter(mContext, isNewConversationPage, isBlockedContacts, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                User user = (User) usersFilterAdapter.getAdapterList().get(position);
                // Search taps only select users on the picker; on other pages they are ignored.
                if (isNewConversationPage && mOnUserSelectedListener != null) {
                    mOnUserSelectedListener.onUserSelected(user);
                    selectSearchedContactInList(user);
                }
            }
        }, null);
    }

    private void addScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast holds because initViews installs a WrapContentLinearLayoutManager and
                // nothing here replaces it.
                int lastVisibleItemPosition = ((WrapContentLinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // Example: 50 rows shown, 120 in total and no participants; when position 49
                // becomes visible and no load is running, page mLoadingPageNo + 1 is requested.
                // Once 120 are listed the check stops.
                if (listSize > 0 && listSize < (mTotalContactCount - participantListSize) && !isLoading && lastVisibleItemPosition == listSize - 1) {
                    Logcat.d(ContactsListFragment.class, "Scroll Condition True");
                    // isLoading is set before the request so further scroll events cannot ask for
                    // the same page again.
                    isLoading = true;
                    mLoadingPageNo++;
                    loadMoreContacts(true);
                }
            }
        });
    }

    /**
     * Receives taps on the blocked page, the picker, and search results on the picker; with no
     * listener those taps do nothing.
     */
    public void setOnUserSelectedListener(OnUserSelectedListener<User> mOnUserSelectedListener) {
        this.mOnUserSelectedListener = mOnUserSelectedListener;
    }

    private void showHideShimmeringEffect(boolean isShowing) {
        // Covers the main placeholder and then the online strip, which has its own conditions.
        if (isShowing) {
            shimmerMainContainer.setVisibility(View.VISIBLE);
            shimmerMainContainer.startShimmer();
        } else {
            shimmerMainContainer.setVisibility(View.GONE);
            shimmerMainContainer.stopShimmer();
        }

        showHideOnlineViewShimmeringEffect(isShowing);
    }

    private void showHideOnlineViewShimmeringEffect(boolean isShowing) {
        // The online placeholder only shows on the friends page with online users enabled.
        if (isShowing && isShowOnlineFriends && isFriendsPage) {
            shimmerTopContainer.setVisibility(View.VISIBLE);
            shimmerOnlineContainer.setVisibility(View.VISIBLE);
            shimmerHeaderContainer.setVisibility(View.VISIBLE);
            shimmerTopContainer.startShimmer();
            shimmerOnlineContainer.startShimmer();
            shimmerHeaderContainer.startShimmer();
        } else {
            // GONE frees the space when there is no online row to make room for; otherwise
            // INVISIBLE keeps the space while hiding the placeholder.
            if (mOnlineContactsList.size() == 0 || !isFriendsPage) {
                shimmerTopContainer.setVisibility(View.GONE);
                shimmerOnlineContainer.setVisibility(View.GONE);
                shimmerHeaderContainer.setVisibility(View.GONE);
            } else {
                shimmerTopContainer.setVisibility(View.INVISIBLE);
                shimmerOnlineContainer.setVisibility(View.INVISIBLE);
                shimmerHeaderContainer.setVisibility(View.INVISIBLE);
            }
            shimmerTopContainer.stopShimmer();
            shimmerOnlineContainer.stopShimmer();
            shimmerHeaderContainer.stopShimmer();
        }
    }

    /**
     * Undoes a selection: the user object is deselected, both picker adapters redraw, and the user
     * is no longer applied to later pages.
     */
    public void notifyAdapter(final User user) {
        user.setContactSelected(false);
        newConversationPageAdapter.notifyDataSetChanged();
        usersFilterAdapter.notifyDataSetChanged();
        searchedSelectedContactList.remove(user);
    }

    private void getTotalContactsCount() {
        if (isBlockedContacts)
            contactPresenter.getBlockedContactCount();
        else {
            // A count kept from an earlier instance bounds paging at once, before the fresh count
            // arrives through setTotalFriendsContactCount.
            if (totalFriendsCount != 0)
                mTotalContactCount = totalFriendsCount;

            contactPresenter.getTotalFriendsCount();
        }
    }

    private void setCacheData() {
        try {
            if (isFriendsPage) {
                List<User> userList = new ArrayList<>();
                // Only users are cached; the online row and any marker are skipped, so a cache
                // read gives a plain contact list.
                for (Object baseData : mContactsList) {
                    if (baseData instanceof User)
                        userList.add((User) baseData);
                }

                // An empty list is not written, so a previously cached list stays.
                if (userList.size() > 0) {
                    // The cache stores a single User holding the list; showCacheData reads it back
                    // through getUserList.
                    User user = new User(userList);
                    cacheManager.putAsync("contacts_cache" + selfUid, user, User.class, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCacheData() {
        try {
            cacheManager.getAsync("contacts_cache" + selfUid, User.class, new GetCallback<User>() {
                @Override
                public void onSuccess(Result<User> result) {
                    if (result.getCachedObject() != null) {
                        List<User> cachedContactList = result.getCachedObject().getUserList();
                        // A server answer already shown wins, and an empty cache changes nothing,
                        // so the shimmer keeps running.
                        if (cachedContactList != null && cachedContactList.size() > 0 && !isDataLoaded) {
                            showHideShimmeringEffect(false);
                            pbUpdate.bringToFront();
                            // The small progress bar marks the rows as cached while the server
                            // answer is pending; it stays hidden when the retry bar is visible.
                            pbUpdate.setVisibility(tvRetry.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
                            mContactsList.clear();
                            mContactsList.addAll(cachedContactList);
                            contactsListAdapter.update(mContactsList);
                        }
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadMoreFromRetry() {
        if (GlobalFunctionsUtil.isNetworkAvailable(mContext))
            loadMoreContacts(false);
    }

    private void loadMoreContacts(boolean addProgressBar) {
        if (addProgressBar)
            addProgressBar();
        else
            showRetryOption("load_more");
        // Asks for mLoadingPageNo. Scroll loads increase it first; a retry leaves it as is, so the
        // failed page is requested again.
        contactPresenter.loadMoreContacts(!isBlockedContacts, mLoadingPageNo);
    }

    private boolean isActive() {
        return isAdded() && getActivity() != null;
    }

    private void showRetryOption(String marker) {
        if (isBlockedContacts) {
            // Assumes the last entry is the load-more row addProgressBar added, and changes it
            // into the given marker in place.
            mBlockedContactsList.set(mBlockedContactsList.size() - 1, marker);
            blockedContactsAdapter.notifyItemChanged(mBlockedContactsList.size() - 1);
        } else if (isNewConversationPage || (participantsList != null && participantsList.size() != 0)) {
            mNewConvContactsList.set(mNewConvContactsList.size() - 1, marker);
            newConversationPageAdapter.notifyItemChanged(mNewConvContactsList.size() - 1);
        } else {
            mContactsList.set(mContactsList.size() - 1, marker);
            contactsListAdapter.notifyItemChanged(mContactsList.size() - 1);
        }
    }

    private void addResponseIntoList(List<User> contactsList, boolean isLoadMore) {
        showHideShimmeringEffect(false);
        // Counted before participants are removed, so it follows the server's paging: two full
        // pages give 100 even if some were dropped.
        receivedListSize += contactsList.size();

        if (isBlockedContacts) {
            mBlockedContactsList.addAll(contactsList);
            if (isLoadMore)
                sortContactsList(mBlockedContactsList);
            blockedContactsAdapter.update(mBlockedContactsList);
            listSize = mBlockedContactsList.size();
        } else if (isNewConversationPage) {
            if (participantsList != null && participantsList.size() > 0)
                contactsList.removeAll(participantsList);
            mNewConvContactsList.addAll(contactsList);
            if (isLoadMore) {
                sortContactsList(mNewConvContactsList);
                // Selections made in search apply again to users that arrive with this page.
                checkForSearchedSelectedContacts();
            }
            newConversationPageAdapter.update(mNewConvContactsList);
            listSize = mNewConvContactsList.size();
            // May chain another page load at once, without the user scrolling.
            checkForGroupParticipantPage();
        } else {
            mContactsList.addAll(contactsList);
            if (isLoadMore)
                sortContactsList(mContactsList);
            contactsListAdapter.update(mContactsList);
            // Example: with the online row at index 0 and 51 entries, listSize is 51 - 1 = 50;
            // without it the position is -1 and all entries count.
            listSize = mContactsList.size() - (onlineContactPosition + 1);
            contactsListAdapter.notifyDataSetChanged();
            setCacheData();
        }
    }

    private void checkForGroupParticipantPage() {
        // Example: total 120, participants present. After page 0 receivedListSize is 50, so page 1
        // is asked for; after 100, page 2; at 120 the chain stops. !isLoading holds because
        // removeProgressBar cleared it before the page was appended.
        if (isNewConversationPage && participantsList != null && participantsList.size() > 0 && receivedListSize > 0 && !isLoading && receivedListSize < mTotalContactCount) {
            isLoading = true;
            mLoadingPageNo++;
            loadMoreContacts(true);
        }
    }

    private void selectSearchedContactInList(User user) {
        // A user found by User.equals is replaced with the tapped object, so its selection shows;
        // a user not yet loaded is remembered for later pages.
        int index = mNewConvContactsList.indexOf(user);
        if (index >= 0)
            mNewConvContactsList.set(index, user);
        else
            searchedSelectedContactList.add(user);
    }

    private void checkForSearchedSelectedContacts() {
        if (!searchedSelectedContactList.isEmpty()) {
            for (User user : searchedSelectedContactList) {
                // Each remembered user already in the list is swapped for the selected object,
                // then the adapter redraws.
                int index = mNewConvContactsList.indexOf(user);
                if (index >= 0) {
                    mNewConvContactsList.set(index, user);
                    newConversationPageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void filterUsers(String query, List<User> participantsList) {
        // An empty query restores the picker list and cancels every server search still tagged in
        // queryList.
        if (query.equals("")) {
            hideErrorMessage();
            mRecyclerView.setAdapter(newConversationPageAdapter);
            showHideShimmeringEffect(false);
            OkHttpUtils.cancelMultipleCallWithTag(queryList);
        } else {
            String lowerCaseQuery = query.toLowerCase();
            hideErrorMessage();
            // Cached results are used only when the stored list is non-empty; an empty cached
            // answer leads to a new search.
            if (mFilteredMap.get(lowerCaseQuery) != null && !mFilteredMap.get(lowerCaseQuery).isEmpty()) {
                usersFilterAdapter.update(mFilteredMap.get(lowerCaseQuery));
                mRecyclerView.setAdapter(usersFilterAdapter);
            } else if ((listSize + participantListSize) < totalFriendsCount) {
                filteredList.clear();
                mRecyclerView.setAdapter(usersFilterAdapter);
                showHideShimmeringEffect(true);
                // The tag uses the query as typed, while the search uses the lowercased query.
                queryList.add("contact_search" + query);
                // Both the arguments' participants and the caller's list are passed, so the
                // presenter can leave them out of the results.
                contactPresenter.searchIntoContacts(lowerCaseQuery, this.participantsList, participantsList);
            } else {
                // Filtering works on a new list, so the picker adapter's own list is not the
                // object being filtered.
                usersFilterAdapter.update(new ArrayList<>(newConversationPageAdapter.getAdapterList()));
                usersFilterAdapter.filter(lowerCaseQuery, participantsList);
                mRecyclerView.setAdapter(usersFilterAdapter);

                if (usersFilterAdapter.getAdapterList().isEmpty())
                    setErrorView(true);
                else
                    hideErrorMessage();
            }
        }
    }

    private void hideErrorMessage() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void showErrorMessage() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isBlockedContacts) {
                        // The page's list is emptied so the adapter has nothing to show behind the
                        // error view.
                        mBlockedContactsList.clear();
                        blockedContactsAdapter.update(mBlockedContactsList);
                    } else if (isNewConversationPage || (participantsList != null && participantsList.size() != 0)) {
                        mNewConvContactsList.clear();
                        newConversationPageAdapter.update(mNewConvContactsList);
                    } else {
                        mContactsList.clear();
                        contactsListAdapter.update(mContactsList);
                    }

                    // false selects the plain no-contacts message rather than the search one.
                    setErrorView(false);
                }
            });
        }
    }

    private void setErrorView(final boolean noContact) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    errorView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                    showHideShimmeringEffect(false);
                    pbUpdate.setVisibility(View.GONE);
                    // The blocked page always shows its own message, whatever the argument;
                    // otherwise noContact picks the search or no-contacts variant.
                    if (isBlockedContacts)
                        tvErrorMessage.setText(mContext.getResources().getString(R.string.pm_no_blocked_contacts));
                    else if (noContact) {
                        ivError.setImageResource(R.drawable.pm_ic_no_search_result);
                        tvErrorMessage.setText(mContext.getResources().getString(R.string.pm_no_data_msg));
                    } else
                        tvErrorMessage.setText(mContext.getResources().getString(R.string.pm_no_contacts));
                }
            });
        }
    }

    private void addProgressBar() {
        // Posted, so the marker is added on a later UI pass after the request has started;
        // removeProgressBar takes it off the end again.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (isBlockedContacts) {
                    mBlockedContactsList.add("load_more");
                    blockedContactsAdapter.notifyItemInserted(mBlockedContactsList.size() - 1);
                } else if (isNewConversationPage || (participantsList != null && participantsList.size() != 0)) {
                    mNewConvContactsList.add("load_more");
                    newConversationPageAdapter.notifyItemInserted(mNewConvContactsList.size() - 1);
                } else {
                    mContactsList.add("load_more");
                    contactsListAdapter.notifyItemInserted(mContactsList.size() - 1);
                }
            }
        });
    }

    private void removeProgressBar() {
        isLoading = false;
        if (isBlockedContacts) {
            // The last entry is taken as the marker. Example: 51 entries, the marker at index 50
            // is removed, size becomes 50 and position 50 is reported removed.
            mBlockedContactsList.remove(mBlockedContactsList.size() - 1);
            blockedContactsAdapter.notifyItemRemoved(mBlockedContactsList.size());
        } else if (isNewConversationPage || (participantsList != null && participantsList.size() != 0)) {
            // Only the picker branch checks for an empty list; the other branches expect a marker
            // to be present.
            if (mNewConvContactsList.size() > 0) {
                mNewConvContactsList.remove(mNewConvContactsList.size() - 1);
                newConversationPageAdapter.notifyItemRemoved(mNewConvContactsList.size());
            }
        } else {
            mContactsList.remove(mContactsList.size() - 1);
            contactsListAdapter.notifyItemRemoved(mContactsList.size());
        }
    }

    private void updateErrorViewOnContactAddRemove() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The empty view appears once no contact rows remain, for example after the
                    // last blocked user is unblocked.
                    if (listSize > 0)
                        hideErrorMessage();
                    else
                        setErrorView(false);
                }
            });
        }
    }

    /**
     * Sorts the list's users by display name, ignoring case. The other entries (the online strip,
     * the load-more and retry rows) keep their places.
     */
    private void sortContactsList(List<Object> contactList) {
        List<User> users = new ArrayList<>();
        for (Object item : contactList) {
            if (item instanceof User) users.add((User) item);
        }
        Collections.sort(users, (u1, u2) -> u1.getDisplayName().compareToIgnoreCase(u2.getDisplayName()));
        // Example: [online row, "Bo", "al", "load_more"] gives sorted users [al, Bo], written to
        // indexes 1 and 2 while indexes 0 and 3 stay put.
        for (int i = 0, next = 0; i < contactList.size(); i++) {
            if (contactList.get(i) instanceof User) contactList.set(i, users.get(next++));
        }
    }
}
