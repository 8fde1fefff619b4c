/*
 * Lets the user browse and search their contacts and, unless restricted to contacts only, their
 * groups, then either opens a conversation with a tapped row or, in share mode, collects up to ten
 * targets and sends them a text message or forwarded messages. Loading and searching go through
 * the presenter, which reads and fills this activity's lists through the getters and reports back
 * through view callbacks that mostly apply their UI changes via runOnUiThread. One RecyclerView
 * switches between searchListAdapter for the full list and searchFilterAdapter for results.
 * Selection lives in selectedList, mirrored by type in selectedContacts and selectedChats, which
 * are passed into each presenter search. Finished or partial results are cached per query in a
 * static map that every onCreate replaces.
 */
package com.norrerex.uisdk.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApi;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.RequestResponse;
import com.norrerex.apisdk.network.services.query.MessageQuery;
import com.norrerex.apisdk.utils.NorrerexPreferences;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.apisdk.utils.OkHttpUtils;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.R2;
import com.norrerex.uisdk.common.adapter.OnlineContactAdapter;
import com.norrerex.uisdk.contacts.ContactsListFragment;
import com.norrerex.uisdk.conversation.ConversationUtils;
import com.norrerex.uisdk.groups.GroupsListFragment;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.interfaces.OnVoiceVideoCallClickListener;
import com.norrerex.uisdk.search.model.SearchList;
import com.norrerex.uisdk.search.presenter.SearchPresenter;
import com.norrerex.uisdk.search.presenter.SearchPresenterImpl;
import com.norrerex.uisdk.search.view.SearchScreenView;
import com.norrerex.uisdk.ui.VerticalSpaceItemDecoration;
import com.norrerex.uisdk.ui.search.MaterialSearchView;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.SnackbarUtils;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the search screen's view for the presenter, listens to the search bar's query text, and
 * receives the voice and video buttons of result rows.
 */
public class SearchContactsActivity extends AppCompatActivity implements MaterialSearchView.OnQueryTextListener, SearchScreenView, OnVoiceVideoCallClickListener {

    @BindView(R2.id.toolbar)
    Toolbar toolbar;
    @BindView(R2.id.search_bar)
    MaterialSearchView searchView;
    @BindView(R2.id.recyclerview_list)
    RecyclerView recyclerView;

    @BindView(R2.id.error_view)
    View errorView;
    @BindView(R2.id.iv_error_icon)
    ImageView ivErrorIcon;
    @BindView(R2.id.tv_error)
    TextView tvError;

    @BindView(R2.id.swipe_refresh)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R2.id.shimmer_view_container)
    ShimmerFrameLayout shimmerViewContainer;

    @BindView(R2.id.create_group_header_container)
    View toolbarContainer;
    @BindView(R2.id.selected_chat_view)
    View selectedChatView;
    @BindView(R2.id.iv_send_icon)
    ImageView ivSentIcon;
    @BindView(R2.id.selected_recycler_view)
    RecyclerView selectedRecyclerView;
    @BindView(R2.id.divider)
    View divider;

    private SearchPresenter searchPresenter;
    private SearchListAdapter searchListAdapter, searchFilterAdapter;
    private OnlineContactAdapter selectedContactAdapter;

    private Context mContext;

    /**
     * isContactsExists turns false when contacts are missing or fail to load, and noGroupExist
     * reads it. The two search-loaded flags are reset on each submit, and notifySearchAdapter
     * treats a search as finished only when both are true.
     */
    private boolean showOnlyContacts = false, isContactsExists = true,
            isSearchContactLoaded = false, isSearchGroupLoaded = false, isShareOption = false,
            isShowCallOptions = false;

    /**
     * Index of the null placeholder row appended to filteredList while the group search is still
     * running, and 0 when there is none, since a placeholder is only added at a positive index.
     * Example: 3 contact hits give a value of 3 and a 4-entry list with null at index 3.
     */
    private int progressBarPosition = 0;
    /**
     * mPeopleGroupsList and filteredList are the live lists handed to the presenter through
     * getSearchList and getFilteredList. selectedList is the same instance backing
     * selectedContactAdapter, so changes made here appear in the chip strip once the adapter is
     * notified.
     */
    private List<SearchList> mPeopleGroupsList = new ArrayList<>(), filteredList = new ArrayList<>(),
            selectedList = new ArrayList<>(), searchedSelectedList = new ArrayList<>();
    /**
     * Split of the selection by type, contacts as User and groups as Conversation, passed to
     * searchIntoContacts and searchIntoGroups.
     */
    private List<User> selectedContacts = new ArrayList<>();
    private List<Conversation> selectedChats = new ArrayList<>();

    /**
     * Raw users and conversations, either copied from the fragments' static lists or replaced by
     * onContactsLoad and onGroupsLoad, before the presenter turns them into rows.
     */
    private List<Object> contactList = new ArrayList<>(), groupList = new ArrayList<>();
    /**
     * Request tags, each "contact_search" or "group_search" followed by the query, that
     * onQueryTextChange cancels together once the search text is cleared.
     */
    private List<String> queryList = new ArrayList<>();
    /**
     * Query-to-results cache filled by notifySearchAdapter and read by onQueryTextSubmit. Because
     * onCreate assigns a new map, results never carry over from an earlier instance of the screen.
     */
    private static HashMap<String, List<SearchList>> sFilteredMap;

    // forwardMessages
    private JSONArray forwardMessagesArray;
    /**
     * Text sent to each selected target in share mode when no forwarded messages were supplied.
     */
    private String messageBody;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_search);

        mContext = this;
        ButterKnife.bind(this);

        // Recreated here so a new screen starts with an empty result cache.
        sFilteredMap = new HashMap<>();

        // Only the presence of the extra matters; its value is ignored.
        showOnlyContacts = getIntent().hasExtra("show_only_contacts");
        isShareOption = getIntent().getBooleanExtra("is_share_option", false);
        messageBody = getIntent().getStringExtra("message_body");
        // Call buttons need both the extra and video/voice calling enabled in NorrerexUI.
        isShowCallOptions = getIntent().getBooleanExtra("show_call_options", false)
                && NorrerexUI.getInstance().isVideoVoiceCallEnabled();

        // forwardMessages
        String forwardMessagesString = getIntent().getStringExtra("forward_messages");
        // Malformed JSON leaves forwardMessagesArray null, and onSendClick then takes the
        // plain-text path with messageBody instead.
        if (forwardMessagesString != null && !forwardMessagesString.isEmpty()) {
            try {
                forwardMessagesArray = new JSONArray(forwardMessagesString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Created before the adapters and the load calls below, since those calls report back into
        // this activity through the presenter.
        searchPresenter = new SearchPresenterImpl(this);

        // Initialize views
        initViews();

        // Initialize adapter
        searchListAdapter = new SearchListAdapter(mContext, isShowCallOptions,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // The boolean tells the handler which adapter's list the position indexes:
                        // false for the full list, true for search results.
                        if (isShareOption) {
                            showSelectedView(position, false);
                        } else {
                            openConversationActivity(position, false);
                        }
                    }
                });
        searchListAdapter.setOnVoiceVideoCallClickListener(this);
        recyclerView.setAdapter(searchListAdapter);

        searchFilterAdapter = new SearchListAdapter(mContext, isShowCallOptions,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        if (isShareOption) {
                            showSelectedView(position, true);
                        } else {
                            openConversationActivity(position, true);
                        }
                    }
                });
        searchFilterAdapter.setOnVoiceVideoCallClickListener(this);

        // Tapping a chip in the selected strip deselects that target.
        selectedContactAdapter = new OnlineContactAdapter(mContext, true, selectedList,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {

                        // Negative positions, such as RecyclerView's NO_POSITION of -1, are
                        // ignored.
                        if (position >= 0) {
                            SearchList item = selectedList.get(position);
                            selectedList.remove(position);
                            selectedContactAdapter.notifyItemRemoved(position);

                            int contactPosition;

                            // indexOf uses SearchList.equals, so the same target is found in the
                            // full list and in the results even if they hold different instances,
                            // and its selected flag is cleared in both.
                            contactPosition = mPeopleGroupsList.indexOf(item);
                            if (contactPosition >= 0) {
                                mPeopleGroupsList.get(contactPosition).setSelected(false);
                                searchListAdapter.notifyItemChanged(contactPosition);
                            }

                            contactPosition = filteredList.indexOf(item);
                            if (contactPosition >= 0) {
                                filteredList.get(contactPosition).setSelected(false);
                                searchFilterAdapter.notifyItemChanged(contactPosition);
                            }

                            checkForSelectedChats();
                        }
                    }
                });

        selectedRecyclerView.setAdapter(selectedContactAdapter);


        // Reuses contacts already held by ContactsListFragment when there are any, and otherwise
        // asks the presenter to fetch them; groups below follow the same rule.
        if (ContactsListFragment.mContactsList == null || ContactsListFragment.mContactsList.size() == 0) {

            searchPresenter.getContactsList();

        } else {

            contactList.addAll(ContactsListFragment.mContactsList);
            searchPresenter.addContactsToList();
        }

        // In contacts-only mode groups are never loaded.
        if (!showOnlyContacts) {
            if (GroupsListFragment.mGroupsList == null || GroupsListFragment.mGroupsList.size() == 0) {
                searchPresenter.getGroupsList();
            } else {
                groupList.addAll(GroupsListFragment.mGroupsList);
                searchPresenter.addGroupsToList();
            }
        }

        // Opens with no animation; leaving through the back key plays the slide animations set in
        // onBackPressed.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        searchPresenter.removeCallBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // From the shared create menu, only the search item is shown, and the search view is tied
        // to it so it can open and close the bar.
        getMenuInflater().inflate(R.menu.pm_menu_create, menu);

        MenuItem item = menu.findItem(R.id.submit);
        item.setVisible(false);

        item = menu.findItem(R.id.action_search);
        item.setIcon(R.drawable.pm_ic_search_black_24dp);
        item.setVisible(true);

        searchView.setMenuItem(item);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem searchItem = menu.findItem(R.id.action_search);

        if (searchItem != null) {
            Drawable drawable = searchItem.getIcon();
            // mutate gives this icon its own drawable state, so the colour filter does not tint
            // other uses of the same resource.
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow calls the superclass back handling directly, so the slide
            // animation from onBackPressed is not applied.
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Clearing the text restores the full list and cancels every tagged search call. The error
        // view is hidden only when the full list has rows, and the shimmer is always stopped.
        if (newText.equals("")) {
            if (searchListAdapter.getItemCount() != 0) {
                hideErrorMessage();
            }
            showHideShimmerEffect(false);
            recyclerView.setAdapter(searchListAdapter);
            OkHttpUtils.cancelMultipleCallWithTag(queryList);
        }

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        Logcat.d(SearchContactsActivity.class, "onQueryTextSubmit called, query: " + query);

        // Null or empty submissions do nothing.
        if (query == null || query.isEmpty()) {
            return false;
        }

        // The lowercase form is used as the cache key and sent to the presenter, while the tags
        // below are built from the query as typed.
        final String finalQuery = query.toLowerCase();

        isSearchContactLoaded = false;
        isSearchGroupLoaded = false;

        hideErrorMessage();

        // A non-empty cached result is shown at once and no request is made; an empty cached list
        // counts as a miss.
        if (sFilteredMap.get(finalQuery) != null && !sFilteredMap.get(finalQuery).isEmpty()) {
            searchFilterAdapter.update(sFilteredMap.get(finalQuery));
            recyclerView.setAdapter(searchFilterAdapter);
            return false;
        }

        // When fewer contacts are held than totalFriendsCount, contacts and groups are searched
        // with the presenter's two search calls; otherwise getAllUsers runs with the current
        // user's id. Example: 50 held of 120 takes the first branch, and 120 of 120 takes the
        // second.
        if (contactList.size() < ContactsListFragment.totalFriendsCount) {

            showHideShimmerEffect(true);

            filteredList.clear();

            recyclerView.setAdapter(searchFilterAdapter);

            queryList.add("contact_search" + query);
            searchPresenter.searchIntoContacts(finalQuery, selectedContacts);

            if (!showOnlyContacts) {
                queryList.add("group_search" + query);
                searchPresenter.searchIntoGroups(finalQuery, selectedChats);
            } else {
                // With no group search, the group half is marked done so contact results alone can
                // complete the search.
                isSearchGroupLoaded = true;
            }

        } else {

            searchPresenter.getAllUsers(finalQuery, NorrerexPreferences.getCurrentUserId(getContext()));
        }

        return false;
    }

    /**
     * Wraps each user as a row, then on the UI thread shows them in the results adapter filtered
     * against the current selection, copies the shown rows into filteredList and marks the contact
     * half done.
     */
    @Override
    public void updateSearchedContacts(List<User> userList, String finalQuery) {
        List<SearchList> searchLists = new ArrayList<>();
        for (int i = 0; i < userList.size(); i++) {
            searchLists.add(new SearchList(userList.get(i)));
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                searchFilterAdapter.update(searchLists);
                searchFilterAdapter.filter(finalQuery, selectedList);

                recyclerView.setAdapter(searchFilterAdapter);
                filteredList.clear();
                // Copied into a new list so filteredList does not become the same instance as the
                // adapter's list.
                filteredList.addAll(new ArrayList<>(searchFilterAdapter.getSearchList()));

                isSearchContactLoaded = true;

                if (!showOnlyContacts) {

                    // With at least one contact hit, a null placeholder row is appended at the end
                    // while groups are searched; with none, the shimmer shows instead. Example: 2
                    // hits give a placeholder at index 2.
                    progressBarPosition = filteredList.size();
                    if (progressBarPosition > 0) {
                        filteredList.add(null);
                        searchFilterAdapter.update(filteredList);
                    } else {
                        showHideShimmerEffect(true);
                    }

                    queryList.add("group_search" + finalQuery);
                    searchPresenter.searchIntoGroups(finalQuery, selectedChats);
                } else if (filteredList.isEmpty()) {

                    showErrorMessage();

                } else {
                    hideErrorMessage();
                }

            }
        });

    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * These getters hand out the live lists rather than copies, so the presenter's changes to them
     * are what the adapters show.
     */
    @Override
    public List<SearchList> getSearchList() {
        return mPeopleGroupsList;
    }

    @Override
    public List<SearchList> getFilteredList() {
        return filteredList;
    }

    @Override
    public List<Object> getContactList() {
        return contactList;
    }

    @Override
    public List<Object> getGroupList() {
        return groupList;
    }

    @Override
    public void updateAdapter() {
        showHideShimmerEffect(false);
        searchListAdapter.update(mPeopleGroupsList);
    }

    @Override
    public void onContactsLoad(List<User> norrerexUsers) {
        // contactList is replaced before the UI thread asks the presenter to build rows, so
        // addContactsToList sees the new users.
        contactList.clear();
        contactList.addAll(norrerexUsers);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideErrorMessage();
                searchPresenter.addContactsToList();
            }
        });
    }

    @Override
    public void noContactExist() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is later read by noGroupExist, so an empty screen shows the error only
                // when both contacts and groups are missing.
                isContactsExists = false;
                showErrorMessage();
            }
        });
    }

    @Override
    public void onErrorInContactsLoading(String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isContactsExists = false;
                showHideShimmerEffect(false);
            }
        });
    }

    @Override
    public void onGroupsLoad(List<Conversation> norrerexConversations) {

        groupList.clear();
        groupList.addAll(norrerexConversations);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideErrorMessage();
                searchPresenter.addGroupsToList();
            }
        });

    }

    @Override
    public void noGroupExist() {
        // isContactsExists is read on the calling thread, before the UI work is posted.
        if (!isContactsExists) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorMessage();
                }
            });
        }
    }

    @Override
    public void notifyAdapter(int position, SearchList item) {
        // Posted to the RecyclerView so the row at position in the full list is refreshed on the
        // UI thread.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                searchListAdapter.notifyItemChanged(position);
            }
        });
    }

    @Override
    public void removeItemFromList(int position) {
        searchListAdapter.notifyItemRemoved(position);
    }

    @Override
    public void showFilteredContacts(String query) {

        // Each flag is set before the UI update is posted, so notifySearchAdapter sees this half
        // as done.
        isSearchContactLoaded = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                notifySearchAdapter(query);
            }
        });

    }

    @Override
    public void showFilteredGroups(String query) {

        isSearchGroupLoaded = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                notifySearchAdapter(query);
            }
        });
    }

    @Override
    public void onErrorInSearch(String errorMessage) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showHideShimmerEffect(false);
            }
        });

    }

    @Override
    public void onVideoCallClick(SearchList searchList) {
        // Starts a call of the given kind with the row's user.
        GlobalFunctionsUtil.startVoiceVideoCall("video", searchList.getUser());
    }

    @Override
    public void onVoiceCallClick(SearchList searchList) {
        GlobalFunctionsUtil.startVoiceVideoCall("voice", searchList.getUser());
    }

    /**
     * Does nothing without a selection. With forwarded messages, each target's id goes into
     * conversationIds for groups or userIds for contacts. Otherwise one text message per target is
     * sent, with an HTML-escaped body, type "text" and a random UUID as message id, addressed to
     * the conversation or the user.
     */
    @OnClick(R2.id.iv_send_icon)
    protected void onSendClick() {

        if (selectedList != null && !selectedList.isEmpty()) {
            final NorrerexApi norrerexApi = new NorrerexApiClient(mContext);
            Norrerex.getInstance().getCurrentUserId();

            JSONArray userIds = new JSONArray();
            JSONArray conversationIds = new JSONArray();

            for (SearchList m : selectedList) {

                if (forwardMessagesArray != null && forwardMessagesArray.length() > 0) {
                    if (m.getConversation() != null) {
                        conversationIds.put(m.getConversation().getConversationId());
                    } else {
                        userIds.put(m.getUser().getId());
                    }
                } else {
                    MessageQuery.Builder builder = new MessageQuery.Builder();
                    String encodedMessageBody = TextUtils.htmlEncode(messageBody);
                    builder.setMessageBody(encodedMessageBody);
                    builder.setMessageAttachmentType("text");
                    builder.setMessageId(UUID.randomUUID().toString());
                    if (m.getConversation() != null) {
                        builder.setConversationId(m.getConversation().getConversationId());
                    } else {
                        builder.setUserId(m.getUser().getId());
                    }

                    norrerexApi.sendMessage(null, builder.build(), null);
                }
            }

            // All forwards go out in one request; its result is only logged.
            if (conversationIds.length() > 0 || userIds.length() > 0) {
                norrerexApi.forwardMessages(forwardMessagesArray, userIds, conversationIds,
                        new CompletionHandler<RequestResponse>() {
                            @Override
                            public void onComplete(RequestResponse result, NorrerexError error) {
                                String response = String.valueOf(result);
                                Logcat.d(SearchContactsActivity.class, "onComplete: " + response);
                                if (result != null) {
                                    boolean isSuccessful = result.isSuccessful();
                                    Logcat.d(SearchContactsActivity.class, "onComplete, isSuccessful: " + isSuccessful);
                                }
                            }
                        });
            }

            // The screen closes right after starting the requests, without waiting for them to
            // finish.
            Toast.makeText(mContext, mContext.getResources().getString(R.string.pm_sending_message) + "...",
                    Toast.LENGTH_SHORT).show();
            finish();

        }
    }

    /**
     * Also turns the shimmer on, and updateAdapter or a later callback turns it off.
     */
    private void initViews() {

        toolbarContainer.setVisibility(View.VISIBLE);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // set up search bar
        setSearchBar();

        showHideShimmerEffect(true);

        // recycler view
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(8));

        // pull-to-refresh is not used on this screen
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);

        ivErrorIcon.setImageResource(R.drawable.pm_ic_no_search_result);
        tvError.setText(getResources().getString(R.string.pm_no_data_msg));

        // Both casts assume these view backgrounds are GradientDrawables; any other drawable
        // throws ClassCastException here. mutate keeps the colour change out of other views that
        // share the resource.
        Drawable drawableSend = ivSentIcon.getBackground();
        drawableSend.mutate();
        GradientDrawable gradientDrawable = (GradientDrawable) drawableSend;
        gradientDrawable.setColor(ContextCompat.getColor(mContext, R.color.themeButtonColor));

        Drawable drawableDivider = divider.getBackground();
        drawableDivider.mutate();
        GradientDrawable gradientDividerDrawable = (GradientDrawable) drawableDivider;
        gradientDividerDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        divider.setBackground(gradientDividerDrawable);

        selectedRecyclerView.setHasFixedSize(true);
        // Turning off change animations lets notifyItemChanged on chips rebind without the
        // crossfade animation.
        RecyclerView.ItemAnimator itemAnimator = selectedRecyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // The selected targets form a horizontal strip.
        selectedRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
    }

    private void setSearchBar() {

        searchView.setVoiceSearch(false);
        searchView.setCursorDrawable(R.drawable.pm_custom_cursor);
        searchView.setEllipsize(true);

        Drawable closeDrawable = ContextCompat.getDrawable(mContext, R.drawable.pm_ic_clear_black_24dp);
        closeDrawable.mutate();
        closeDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.pm_grey),
                PorterDuff.Mode.SRC_ATOP));
        searchView.setCloseIcon(closeDrawable);

        searchView.setOnQueryTextListener(this);
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {
                // The search bar is the whole screen, so closing it closes the activity.
                finish();
            }
        });

    }

    private void showHideShimmerEffect(boolean showHide) {
        if (showHide) {
            shimmerViewContainer.setVisibility(View.VISIBLE);
            shimmerViewContainer.startShimmer();
        } else {
            shimmerViewContainer.setVisibility(View.GONE);
            shimmerViewContainer.stopShimmer();
        }
    }

    /**
     * Toggles the tapped row in share mode. The row comes from whichever adapter was tapped, and
     * the same position is then refreshed in both adapters when deselecting.
     */
    private void showSelectedView(int position, boolean isFilteredItems) {

        SearchList item;
        if (isFilteredItems) {
            item = searchFilterAdapter.getSearchList().get(position);
        } else {
            item = searchListAdapter.getSearchList().get(position);
        }

        // Raises the divider and send button above sibling views so the selection bar stays
        // visible.
        divider.bringToFront();
        ivSentIcon.bringToFront();

        int itemPosition = selectedList.indexOf(item);
        if (itemPosition >= 0) {
            item.setSelected(!item.isSelected());
            selectedList.remove(itemPosition);
            selectedContactAdapter.notifyItemRemoved(itemPosition);
            searchFilterAdapter.notifyItemChanged(position);
            searchListAdapter.notifyItemChanged(position);

            if (item.getConversation() != null) {
                selectedChats.remove(item.getConversation());
            } else {
                selectedContacts.remove(item.getUser());
            }

        } else {

            // At most 10 targets: with 10 already chosen, an eleventh tap only shows a snackbar.
            if (selectedList.size() < 10) {

                item.setSelected(!item.isSelected());
                selectedList.add(item);
                selectedContactAdapter.notifyDataSetChanged();
                searchFilterAdapter.notifyItemChanged(position);

                int contactPosition = mPeopleGroupsList.indexOf(item);
                if (contactPosition >= 0) {
                    // Stores the tapped instance in the full list at the matching index, so that
                    // list shows the new selected state.
                    mPeopleGroupsList.set(contactPosition, item);
                    searchListAdapter.notifyItemChanged(contactPosition);
                }

                // Scrolls the strip to the chip just added at its end.
                selectedRecyclerView.smoothScrollToPosition(selectedList.size() - 1);
                if (item.getConversation() != null) {
                    selectedChats.add(item.getConversation());
                } else {
                    selectedContacts.add(item.getUser());
                }

            } else {

                SnackbarUtils.displaySnackbar(recyclerView, mContext.getResources().getString(R.string.pm_max_share_limit));
            }

        }

        checkForSelectedChats();
    }

    private void checkForSelectedChats() {
        // Shows the selection bar and send button while anything is selected and hides them when
        // nothing is.
        if (selectedList.size() > 0) {
            selectedChatView.setVisibility(View.VISIBLE);
            ivSentIcon.setVisibility(View.VISIBLE);
        } else {
            selectedContactAdapter.notifyDataSetChanged();
            selectedChatView.setVisibility(View.GONE);
            ivSentIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Replaces the searched item in the user's list if it is already there,
     * otherwise keeps it for a later check.
     */
    private void selectSearchedContactInList(SearchList item) {

        int contactPosition = mPeopleGroupsList.indexOf(item);
        if (contactPosition >= 0) {
            mPeopleGroupsList.set(contactPosition, item);
        } else {
            searchedSelectedList.add(item);
        }
    }

    /**
     * Re-applies each deferred item once the full list holds an equal row, refreshing the whole
     * list for each match.
     */
    private void checkForSearchedSelectedContacts() {

        if (!searchedSelectedList.isEmpty()) {
            for (SearchList item : searchedSelectedList) {
                int contactPosition = mPeopleGroupsList.indexOf(item);
                if (contactPosition >= 0) {
                    mPeopleGroupsList.set(contactPosition, item);
                    searchListAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Opens the conversation for the row at position in the full or filtered adapter.
     */
    private void openConversationActivity(int position, boolean isFilteredList) {

        SearchList searchList;
        if (isFilteredList) {
            searchList = searchFilterAdapter.getSearchList().get(position);
        } else {
            searchList = searchListAdapter.getSearchList().get(position);
        }

        ConversationUtils.startConversationActivity(mContext, searchList);
    }

    public void showErrorMessage() {

        // The shimmer is stopped first so it never shows together with the error view.
        showHideShimmerEffect(false);
        errorView.setVisibility(View.VISIBLE);
    }

    public void hideErrorMessage() {

        errorView.setVisibility(View.GONE);

    }

    /**
     * Called after each half of a search ends. When both are done, any placeholder is removed and
     * the final results are shown. Otherwise the current rows are shown and a placeholder is
     * appended while the other half runs. Example: 3 contact hits put the placeholder at index 3;
     * when groups finish, index 3 is removed and progressBarPosition returns to 0.
     */
    private void notifySearchAdapter(String query) {

        showHideShimmerEffect(false);
        if (isSearchContactLoaded && isSearchGroupLoaded) {

            int oldProgressBarPosition = progressBarPosition;
            if (oldProgressBarPosition > 0) {
                filteredList.remove(oldProgressBarPosition);
                searchFilterAdapter.notifyItemRemoved(oldProgressBarPosition);
                progressBarPosition = 0;
            }

            searchFilterAdapter.update(filteredList);
            recyclerView.setAdapter(searchFilterAdapter);

        } else {

            searchFilterAdapter.update(filteredList);
            recyclerView.setAdapter(searchFilterAdapter);

            progressBarPosition = filteredList.size();
            if (progressBarPosition > 0) {
                filteredList.add(null);
                searchFilterAdapter.notifyItemInserted(progressBarPosition);
            }

        }

        // Stored as a copy, so later changes to filteredList do not alter the cached entry.
        List<SearchList> searchLists = new ArrayList<>();
        searchLists.addAll(filteredList);
        sFilteredMap.put(query, searchLists);

        // An empty result shows the error view only once both halves have finished.
        if (filteredList.size() > 0) {

            hideErrorMessage();
        } else if (isSearchContactLoaded && isSearchGroupLoaded) {
            showErrorMessage();
        }
    }

}
