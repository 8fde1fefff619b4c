/*
 * Shows the current user's recent conversations in a RecyclerView. onCreateView binds the views,
 * fills the list from the per-user cache and then asks the presenter for the first page. The
 * presenter's RecentChatView callbacks replace, extend, reorder or trim the shared
 * mConversationList that the adapter renders. That list holds Conversation objects plus, during
 * paging, a String marker ("load_more" or "retry_request") as its last element standing for a
 * loading or retry row. Paging adds the marker when the user scrolls to the end, and the page
 * result removes it. Most callbacks switch to the UI thread, do nothing while the fragment is not
 * attached, and afterwards write the chats back to the cache.
 */
package com.norrerex.uisdk.recentchats;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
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
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.Constants;
import com.norrerex.uisdk.DraftObject;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.R2;
import com.norrerex.uisdk.cache.CacheManager;
import com.norrerex.uisdk.cache.GetCallback;
import com.norrerex.uisdk.cache.Result;
import com.norrerex.uisdk.conversation.ConversationUtils;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.interfaces.OnLongClickListener;
import com.norrerex.uisdk.interfaces.OnOptionClickListener;
import com.norrerex.uisdk.interfaces.OnRetryClickListener;
import com.norrerex.uisdk.recentchats.presenter.RecentChatPresenter;
import com.norrerex.uisdk.recentchats.presenter.RecentChatPresenterImpl;
import com.norrerex.uisdk.recentchats.view.RecentChatView;
import com.norrerex.uisdk.utils.AlertDialogWithAction;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.OptionMenuUtils;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Receives presenter results through RecentChatView and the choice from the long-press option menu
 * through OnOptionClickListener.
 */
public class RecentConversationListFragment extends Fragment implements OnOptionClickListener, RecentChatView {
    /**
     * The bound view fields are filled by ButterKnife.bind in onCreateView and are null before
     * that and after the binding is undone.
     */
    @BindView(R2.id.recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R2.id.update_progress)
    ProgressBar pbUpdate;

    @BindView(R2.id.retry)
    TextView tvRetry;

    @BindView(R2.id.error_icon)
    ImageView ivError;

    @BindView(R2.id.error_message)
    TextView tvErrorMessage;

    @BindView(R2.id.shimmer_view_container)
    ShimmerFrameLayout shimmerViewContainer;

    @BindView(R2.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Container for the no-recent-chats icon and text set in initViews; it is shown when the list
     * ends up empty.
     */
    @BindView(R2.id.message_layout)
    View noChatErrorView;

    /**
     * Rows the adapter renders, holding Conversation items and, as the last element while paging,
     * a String marker; setCacheData filters the markers out.
     */
    private List<Object> mConversationList;
    private RecentChatAdapter mRecentChatAdapter;
    private RecentChatPresenter recentChatPresenter;
    private Context mContext;
    private OptionMenuUtils mOptionMenuUtils;
    private AlertDialogWithAction mAlertDialogWithAction;
    public final static HashMap<String, DraftObject> mDraftMap = new HashMap<>();
    /**
     * isLoading blocks a second page request while one is pending and is cleared in
     * removeLoadingProgressBar; isDataLoaded tells the cache callback that server data has already
     * arrived, so cached rows must not replace it.
     */
    private boolean isLoading = false, isDataLoaded = false;
    private String selfUid;
    private CacheManager cacheManager;
    /**
     * True only when the last page held exactly 30 chats; the scroll listener requests another
     * page only while it is set.
     */
    private boolean isMoreChatExist = false;


    public RecentConversationListFragment() {
    }

    /**
     * The Bundle is stored with setArguments so the system can recreate the fragment with the same
     * arguments through the empty constructor.
     */
    public static RecentConversationListFragment newInstance(Bundle args) {
        RecentConversationListFragment fragment = new RecentConversationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // On a later attach, once the view is bound, scrolls back to the first chat; on the first
        // attach the view does not exist yet.
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row when the fragment returns to the foreground.
        mRecentChatAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();
        View rootView = inflater.inflate(R.layout.pm_recycler_view, null);
        // Binding must come before initViews and the adapter setup, which both use the bound
        // views.
        ButterKnife.bind(this, rootView);
        // A fresh list for each view; the adapter below gets this same instance, so all later
        // in-place edits are what it shows.
        mConversationList = new ArrayList<>();
        cacheManager = NorrerexUtils.getInstance().getCacheManagerInstance();
        selfUid = Norrerex.getInstance().getCurrentUserId();
        mOptionMenuUtils = new OptionMenuUtils(mContext);
        mOptionMenuUtils.setOnOptionClickListener(this);
        mOptionMenuUtils.setTitle(mContext.getResources().getString(R.string.pm_conversation));
        mAlertDialogWithAction = new AlertDialogWithAction(mContext, true);
        initViews();
        mRecentChatAdapter = new RecentChatAdapter(mContext, mConversationList,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // A negative position means no valid row, so the click is ignored.
                        if (position < 0)
                            return;
                        openConversationActivity(position);
                    }
                },
                new OnLongClickListener() {
                    @Override
                    public void onLongClick(int position) {
                        showOptionsOnChat(position);
                    }
                }, new OnRetryClickListener() {
            @Override
            public void onRetryClicked(int position) {
                if (GlobalFunctionsUtil.isNetworkAvailable(mContext)) {
                    // false takes the retry path: the tail marker turns back into a loading row
                    // and the page is requested again.
                    loadMoreChats(false);
                }
            }
        });
        mRecyclerView.setAdapter(mRecentChatAdapter);
        recentChatPresenter = new RecentChatPresenterImpl(this);
        // The cache is read first so stored chats can appear while the request runs; the shimmer
        // is shown until the cache or the server result hides it, and the scroll listener is added
        // last, once the adapter and presenter exist.
        showCacheData();
        showHideShimmerEffect(true);
        recentChatPresenter.getRecentChat();
        setScrollListener();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Takes the presenter off the event handlers, so events stop reaching this fragment once
        // its view is gone; onCreateView makes a new presenter for a new view.
        recentChatPresenter.removeCallBack();
    }

    @OnClick(R2.id.retry)
    protected void onRetryClick() {
        // false keeps the retry banner hidden while the reload runs.
        performRetry(false);
    }

    @Override
    public List<Object> getConversationList() {
        return mConversationList;
    }

    @Override
    public void showRecentChat(final List<Conversation> conversationList) {
        // A full page of 30 chats means more may be available.
        isMoreChatExist = (conversationList.size() == 30);
        hideErrorMessage();
        // Set before the UI runnable so a cache read that finishes later does not replace these
        // server rows.
        isDataLoaded = true;
        // The list the adapter reads is replaced and cached on the UI thread. When detached,
        // nothing is shown, so the list is left as it is.
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConversationList.clear();
                    mConversationList.addAll(conversationList);
                    showHideShimmerEffect(false);
                    pbUpdate.setVisibility(View.GONE);
                    setSwipeRefreshing(false, false);
                    mRecentChatAdapter.notifyDataSetChanged();
                    setCacheData();
                }
            });
        }
    }

    @Override
    public void showLoadMoreChat(final List<Conversation> chatModelList) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Must run before addAll, since it deletes the last element, which is the
                    // loading marker; after addAll the last element would be a real chat.
                    removeLoadingProgressBar();
                    isMoreChatExist = (chatModelList.size() == 30);
                    mConversationList.addAll(chatModelList);
                    mRecentChatAdapter.notifyDataSetChanged();
                    setCacheData();
                }
            });
        }
    }

    @Override
    public void onSingleChatLoad(final Conversation chatModel) {
        if (isActive()) {
            // contains relies on Conversation equality; a chat already in the list is left where
            // it is.
            if (!mConversationList.contains(chatModel)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Added on the UI thread, which the adapter reads the list on.
                        mConversationList.add(0, chatModel);
                        hideErrorMessage();
                        mRecentChatAdapter.notifyDataSetChanged();
                        setCacheData();
                    }
                });
            }
        }
    }

    @Override
    public void showNoChatExistError() {
        // Stops paging and marks data as loaded, so a late cache read cannot put stored chats over
        // the empty-state view.
        isMoreChatExist = false;
        isDataLoaded = true;
        showErrorMessage();
    }

    @Override
    public void noMoreResultsFound() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Drops the tail loading marker; isMoreChatExist false stops the scroll
                    // listener from requesting more.
                    removeLoadingProgressBar();
                    isMoreChatExist = false;
                }
            });
        }
    }

    @Override
    public void onErrorInChatResponse(String error) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Turns tvRetry into a tap-to-retry banner on top of the list with
                    // pull-to-refresh disabled; clearing isMoreChatExist stops paging until a
                    // reload succeeds.
                    pbUpdate.setVisibility(View.GONE);
                    showHideShimmerEffect(false);
                    tvRetry.setBackgroundResource(R.color.pm_black_translucent);
                    tvRetry.setText(mContext.getResources().getString(R.string.pm_tap_retry));
                    tvRetry.bringToFront();
                    tvRetry.setClickable(true);
                    isMoreChatExist = false;
                    setSwipeRefreshing(false, true);
                }
            });
        }
    }

    @Override
    public void onErrorInLoadMore(String error) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The tail loading marker is swapped for the retry marker, whose row click
                    // calls loadMoreChats(false).
                    showRetryOption("retry_request");
                }
            });
        }
    }

    @Override
    public void notifyAdapter(final int index, final Conversation chatModel) {
        // The list is changed on the UI thread, at once when called there, while the row refresh
        // is posted to the view's thread.
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConversationList.set(index, chatModel);
                }
            });
        }
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecentChatAdapter.notifyItemChanged(index);
            }
        });
        setCacheData();
    }

    @Override
    public void updateModelInList(final Conversation chatModel) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Moves the chat to the top: removing it by equality first means a chat
                    // already listed is not duplicated, and a new one is simply inserted.
                    mConversationList.remove(chatModel);
                    mConversationList.add(0, chatModel);
                    mRecentChatAdapter.notifyDataSetChanged();
                    hideErrorMessage();
                    setCacheData();
                }
            });
        }
    }

    @Override
    public void updateChatList() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                // For changes made to the listed objects in place elsewhere, so the list itself is
                // not edited, only redrawn and cached.
                mRecentChatAdapter.notifyDataSetChanged();
                setCacheData();
                }
            });
        }
    }

    @Override
    public void removeChat(final Conversation chatModel) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConversationList.remove(chatModel);
                    mRecentChatAdapter.notifyDataSetChanged();
                    // With no chats left the empty-state view is shown.
                    if (mConversationList.size()==0){
                        showErrorMessage();
                    }
                    setCacheData();
                }
            });
        }
    }

    @Override
    public void onConnectionComplete() {
        try {
            if (isActive()) {
                // Acts only while the retry banner is visible, that is after a failed load: the
                // banner switches to a connecting state, the shimmer returns if no rows are shown,
                // and the list is reloaded with the banner kept visible.
                if (tvRetry.getVisibility() == View.VISIBLE) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvRetry.setText(mContext.getResources().getString(R.string
                                    .pm_connecting) + "...");
                            tvRetry.setBackgroundResource(R.color.pm_connected);
                            if (mConversationList.size() == 0) {
                                showHideShimmerEffect(true);
                            }
                        }
                    });
                    performRetry(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOptionClick(int position, String option) {
        // position is the one showOptionsOnChat passed to showOptionMenu, so it indexes this same
        // list; the dialog carries out the chosen option on that chat.
        Conversation chatModel = (Conversation) mConversationList.get(position);
        mAlertDialogWithAction.showDialogForChatOptions(option, chatModel, null);
    }

    private void setScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The GridLayoutManager set in initViews extends LinearLayoutManager, so this cast
                // holds.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                // Requests a page only when the last visible row is the last list element, more
                // chats may exist and no request is pending; for example with 30 chats, seeing
                // position 29 triggers it. isLoading is set at once so further scroll events do
                // not trigger again.
                if (mConversationList.size() > 0 && isMoreChatExist && !isLoading && lastVisibleItemPosition == mConversationList.size() - 1) {
                    Logcat.d(RecentConversationListFragment.class, "Scroll Condition True");
                    isLoading = true;
                    loadMoreChats(true);
                }
            }
        });
    }

    private void initViews() {
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        // With change animations off, rows do not cross-fade on notifyItemChanged, which row
        // updates and the tail marker both use.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        // A grid with one column lays rows out as a vertical list.
        GridLayoutManager mLayoutManager =
                new GridLayoutManager(mContext, 1);
        mRecyclerView.setLayoutManager(mLayoutManager);
        tvRetry.setText(mContext.getResources().getString(R.string.pm_tap_retry));
        swipeRefreshLayout.setColorSchemeResources(R.color.themeButtonColor);
        // Pull-to-refresh starts disabled and the retry banner hidden.
        setSwipeRefreshing(false, false);
        ivError.setImageResource(R.drawable.pm_ic_no_recent_chat);
        tvErrorMessage.setText(mContext.getResources().getString(R.string.pm_no_recent_chats));
    }

    private void showHideShimmerEffect(boolean toShow) {
        if (toShow) {
            shimmerViewContainer.setVisibility(View.VISIBLE);
            shimmerViewContainer.startShimmer();
        } else {
            shimmerViewContainer.setVisibility(View.GONE);
            shimmerViewContainer.stopShimmer();
        }
    }

    private void performRetry(boolean showRetryButton) {
        // Does nothing without a network. Otherwise blocks repeat taps on the banner, shows the
        // refresh spinner and asks for the first page again; the result arrives in showRecentChat
        // or onErrorInChatResponse.
        if (GlobalFunctionsUtil.isNetworkAvailable(mContext)) {
            tvRetry.setClickable(false);
            setSwipeRefreshing(true, showRetryButton);
            recentChatPresenter.getRecentChat();
        }
    }

    /**
     * showRetryButton true shows tvRetry, false hides it. Pull-to-refresh is enabled only while a
     * refresh is running.
     */
    private void setSwipeRefreshing(final boolean isRefresh, boolean showRetryButton) {
        tvRetry.setVisibility(showRetryButton ? View.VISIBLE : View.GONE);
        // The refresh state is applied through post, so it runs later on the view's thread, while
        // the retry visibility above changes at once.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(isRefresh);
                swipeRefreshLayout.setEnabled(isRefresh);
            }
        });
    }

    private void setCacheData() {
        try {
            // String markers are left out so only chats are stored.
            List<Conversation> chatModelList = new ArrayList<>();
            for (Object chatModel : mConversationList) {
                if (chatModel instanceof Conversation) {
                    chatModelList.add((Conversation) chatModel);
                }
            }
            // When no chats remain nothing is written, so the previous cache entry stays; the key
            // joins a fixed prefix with the user id, giving each account its own entry, and errors
            // are only printed.
            if (chatModelList.size() > 0) {
                Conversation norrerexChatModel = new Conversation(chatModelList);
                cacheManager.putAsync("recent_chat_cache" + selfUid, norrerexChatModel,
                        Conversation.class, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCacheData() {
        try {
            cacheManager.getAsync("recent_chat_cache" + selfUid, Conversation.class,
                    new GetCallback<Conversation>() {
                        @Override
                        public void onSuccess(Result<Conversation> result) {
                            if (result.getCachedObject() != null) {
                                List<Conversation> chatModelList = result.getCachedObject().getConversationList();
                                if (chatModelList != null && chatModelList.size() > 0) {
                                    // Skipped once server data has arrived. The progress bar
                                    // signals that fresh data is still coming, but stays hidden
                                    // while the retry banner is showing.
                                    if (!isDataLoaded) {
                                        showHideShimmerEffect(false);
                                        pbUpdate.bringToFront();
                                        pbUpdate.setVisibility(tvRetry.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
                                        mConversationList.clear();
                                        mConversationList.addAll(chatModelList);
                                        mRecentChatAdapter.notifyDataSetChanged();
                                    }

                                }
                            }
                        }

                        @Override
                        public void onFailure(Exception ex) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Both paths pass the marker's index, which equals the number of real chats: with 30 chats
     * plus the marker the offset is 30. The scroll path appends a new marker first; the retry path
     * turns the existing retry marker back into a loading marker.
     */
    private void loadMoreChats(boolean isScrollTriggered) {
        if (isScrollTriggered) {
            addLoadingProgress();
        } else {
            showRetryOption("load_more");
            recentChatPresenter.loadMoreChat(mConversationList.size() - 1);
        }
    }

    private boolean isActive() {
        // Both checks are needed before calling getActivity().runOnUiThread, which would fail on a
        // null activity.
        return isAdded() && getActivity() != null;
    }

    private void showRetryOption(String marker) {
        // Overwrites the last element, which must be the tail marker, with the given marker and
        // redraws that row.
        mConversationList.set(mConversationList.size() - 1,
                marker);
        mRecentChatAdapter.notifyItemChanged(mConversationList.size() - 1);
    }

    private void addLoadingProgress() {
        // Posted to the RecyclerView's queue because adapter changes are not allowed during a
        // scroll callback; the request starts after the marker is in place, using its index as the
        // offset.
        mRecyclerView.post(new Runnable() {
            public void run() {
                mConversationList.add("load_more");
                mRecentChatAdapter.notifyItemInserted(mConversationList.size() - 1);
                recentChatPresenter.loadMoreChat(mConversationList.size() - 1);
            }
        });
    }

    private void removeLoadingProgressBar() {
        // Removes the last element as the marker; after removal the list size equals the removed
        // index, which is why notifyItemRemoved gets the size.
        isLoading = false;
        mConversationList.remove(mConversationList.size() - 1);
        mRecentChatAdapter.notifyItemRemoved(mConversationList.size());
    }

    private void showErrorMessage() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pbUpdate.setVisibility(View.GONE);
                    noChatErrorView.setVisibility(View.VISIBLE);
                    showHideShimmerEffect(false);
                    // Clears every row, markers included, so the empty-state view has nothing
                    // drawn over it.
                    mConversationList.clear();
                    mRecentChatAdapter.notifyDataSetChanged();
                    setCacheData();
                }
            });
        }
    }

    private void hideErrorMessage() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noChatErrorView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void openConversationActivity(int position) {
        Conversation chatModel = (Conversation) mConversationList.get(position);
        ConversationUtils.startConversationActivity(mContext, chatModel);
    }

    public void showOptionsOnChat(int position) {
        Logcat.d(RecentConversationListFragment.class, "showOptionsOnChat");
        // Picks the option set from the chat's state: active group chats get mute or unmute,
        // inactive groups the plain group set, non-group chats with isBlockedBySender the blocked
        // sets, other chats with more than one member and no deleted user the one-to-one sets, and
        // all others the plain group set.
        Conversation chatModel = (Conversation) mConversationList.get(position);
        if (chatModel.isGroupChat() && chatModel.isChatActive()) {
            if (chatModel.isChatMuted())
                mOptionMenuUtils.showOptionMenu(position, Constants.GROUP_CHAT_WITH_UNMUTE_OPTIONS);
            else
                mOptionMenuUtils.showOptionMenu(position, Constants.GROUP_CHAT_WITH_MUTE_OPTIONS);
        } else if (chatModel.isGroupChat())
            mOptionMenuUtils.showOptionMenu(position, Constants.GROUP_CHAT_OPTIONS);
        else if (chatModel.isBlockedBySender()) {
            if (chatModel.isChatMuted()) {
                mOptionMenuUtils.showOptionMenu(position, Constants.ONE_TO_ONE_CHAT_BLOCKED_WITH_UNMUTE);
            } else
                mOptionMenuUtils.showOptionMenu(position, Constants.ONE_TO_ONE_CHAT_BLOCKED_WITH_MUTE);
        } else if (chatModel.getMembersList().size() > 1 && !chatModel.isDeletedUser()) {
            if (chatModel.isChatMuted())
                mOptionMenuUtils.showOptionMenu(position, Constants.ONE_TO_ONE_CHAT_WITH_UNMUTE);
            else
                mOptionMenuUtils.showOptionMenu(position, Constants.ONE_TO_ONE_CHAT_WITH_MUTE);
        } else
            mOptionMenuUtils.showOptionMenu(position, Constants.GROUP_CHAT_OPTIONS);
    }
}
