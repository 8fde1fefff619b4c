/*
 * Shows the current user's group conversations in a two-column grid. It acts as the view for a
 * presenter, which calls back into the overridden methods, often off the UI thread, so most of
 * them switch to the UI thread before touching views. On view creation it shows any cached list
 * stored under a key built from the user id, shows a shimmer placeholder grid, and then asks the
 * presenter for the first page. A full page of 30 turns on paging: scrolling to the last item
 * appends a "load_more" string row and requests the next page. The shared static mGroupsList holds
 * Conversation objects plus a trailing placeholder string while a page is pending or has failed.
 * New pages, updates and removals are written back to the cache.
 */
package com.norrerex.uisdk.groups;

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
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.cache.CacheManager;
import com.norrerex.uisdk.cache.GetCallback;
import com.norrerex.uisdk.cache.Result;
import com.norrerex.uisdk.conversation.ConversationUtils;
import com.norrerex.uisdk.groups.presenter.GroupChatPresenter;
import com.norrerex.uisdk.groups.presenter.GroupChatPresenterImpl;
import com.norrerex.uisdk.groups.view.GroupChatView;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.interfaces.OnRetryClickListener;
import com.norrerex.uisdk.ui.VerticalSpaceItemDecoration;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The presenter reads the live list through getConversationList and pushes results back through
 * the GroupChatView methods below.
 */
public class GroupsListFragment extends Fragment implements GroupChatView {

    private Context mContext;

    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R.id.shimmer_recycler_view)
    RecyclerView shimmerRecyclerView;

    @BindView(R.id.update_progress)
    ProgressBar pbUpdate;

    @BindView(R.id.retry)
    TextView tvRetry;

    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.message_layout)
    View noChatErrorView;

    @BindView(R.id.error_icon)
    ImageView ivError;

    @BindView(R.id.error_message)
    TextView tvErrorMessage;

    @BindView(R.id.shimmer_group_container)
    ShimmerFrameLayout shimmerViewContainer;

    private GroupChatAdapter mRecyclerViewAdapter;

    /**
     * Public and static, so the list outlives any one fragment. onCreateView replaces it before
     * building the adapter, and the click handler reads the field at click time.
     */
    public static List<Object> mGroupsList = new ArrayList<>();

    private GroupChatPresenter groupChatPresenter;

    /**
     * Guards against duplicate page requests from repeated scroll events. The scroll listener sets
     * it and only removeLoadingProgressBar clears it.
     */
    private boolean isLoading = false;
    /**
     * Set once the presenter delivers a first page or reports no chats, so a late cache read
     * cannot overwrite fresher data.
     */
    private boolean isDataLoaded = false;
    /**
     * True only while the last page held exactly 30 items; the scroll listener pages only while it
     * is true.
     */
    private boolean isMoreChatExist = false;

    private String selfUid;

    private CacheManager cacheManager;

    /**
     * Filled in initViews with eight placeholder strings that feed the shimmer grid.
     */
    private List<Object> shimmerItemList = new ArrayList<>();

    public static GroupsListFragment newInstance(Bundle bundle) {
        GroupsListFragment fragment = new GroupsListFragment();
        // Arguments set here are kept by the framework when it re-creates the fragment.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        // On the first attach the views are not bound yet, so this only scrolls to the top when
        // views from an earlier onCreateView are still bound.
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        NorrerexUtils norrerexUtils = NorrerexUtils.getInstance();

        View view = inflater.inflate(R.layout.pm_recycler_view, null);
        // Must run before initViews, which uses every bound field.
        ButterKnife.bind(this, view);

        initViews();

        // Reset before the adapter is built, because the adapter is handed this list instance.
        mGroupsList = new ArrayList<>();
        selfUid = Norrerex.getInstance().getCurrentUserId();
        cacheManager = norrerexUtils.getCacheManagerInstance();

        mRecyclerViewAdapter = new GroupChatAdapter(mContext, mGroupsList, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Assumes the tapped row holds a Conversation and not a placeholder string.
                Conversation model = (Conversation) mGroupsList.get(position);
                ConversationUtils.startConversationActivity(mContext, model);
            }
        }, new OnRetryClickListener() {
            @Override
            public void onRetryClicked(int position) {
                // Without a network the tap is ignored. Otherwise loadMoreGroups(false) turns the
                // failed row back into "load_more" and requests the page again.
                if (GlobalFunctionsUtil.isNetworkAvailable(mContext)) {
                    loadMoreGroups(false);
                }
            }
        });

        mRecyclerView.setAdapter(mRecyclerViewAdapter);

        // This adapter is built without listeners; it only renders the shimmer placeholders.
        GroupChatAdapter shimmerRecyclerViewAdapter = new GroupChatAdapter(mContext, shimmerItemList);
        shimmerRecyclerView.setAdapter(shimmerRecyclerViewAdapter);

        groupChatPresenter = new GroupChatPresenterImpl(this);

        // The cache read is asynchronous. If it returns data before the presenter does, its
        // callback hides the shimmer that the next line shows; once isDataLoaded is set, it
        // changes nothing.
        showCacheData();
        showHideShimmerEffect(true);
        groupChatPresenter.getGroupChat();

        addScrollListener();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Takes the presenter off the event handlers, so events stop reaching this fragment once
        // its view is gone; onCreateView makes a new presenter for a new view.
        groupChatPresenter.removeCallBack();
    }

    private void initViews() {
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        // With change animations off, notifyItemChanged redraws a row in place instead of
        // cross-fading it, for example when notifyAdapter updates one conversation.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 2);
        // In the 2-span grid a progress row takes both columns, so it sits alone below the last
        // pair of conversations.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 3 spans the full row
                if (mRecyclerViewAdapter.getItemViewType(position) == GroupChatAdapter.VIEW_PROGRESS) {
                    return 2;
                }
                return 1;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(8));

        tvRetry.setText(mContext.getResources().getString(R.string.pm_tap_retry));

        swipeRefreshLayout.setColorSchemeResources(R.color.themeButtonColor);

        // Starts with the retry bar hidden and pull-to-refresh disabled.
        setSwipeRefreshing(false, false);

        ivError.setImageResource(R.drawable.pm_ic_no_group);
        tvErrorMessage.setText(mContext.getResources().getString(R.string.pm_no_group));

        shimmerRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator shimmerRecyclerViewItemAnimator = shimmerRecyclerView.getItemAnimator();
        if (shimmerRecyclerViewItemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) shimmerRecyclerViewItemAnimator).setSupportsChangeAnimations(false);
        }
        GridLayoutManager shimmerRecyclerViewGridLayoutManager = new GridLayoutManager(mContext, 2);
        shimmerRecyclerView.setLayoutManager(shimmerRecyclerViewGridLayoutManager);

        shimmerRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(8));
        // Eight placeholders fill four rows of two in the shimmer grid.
        shimmerItemList.add("shimmer_item");
        shimmerItemList.add("shimmer_item");
        shimmerItemList.add("shimmer_item");
        shimmerItemList.add("shimmer_item");
        shimmerItemList.add("shimmer_item");
        shimmerItemList.add("shimmer_item");
        shimmerItemList.add("shimmer_item");
        shimmerItemList.add("shimmer_item");
    }

    @OnClick(R.id.retry)
    protected void onRetryClick() {
        // Passing false keeps the retry bar hidden while the refresh spinner runs.
        performRetry(false);
    }

    @Override
    public List<Object> getConversationList() {
        return mGroupsList;
    }

    @Override
    public void showGroupChat(final List<Conversation> chatModelList) {
        // For example, a first page of 30 turns paging on, while a page of 12 means scrolling
        // never requests more.
        isMoreChatExist = chatModelList.size() == 30;

        // The list is replaced on the calling thread before the UI work is posted. Any cached
        // entries shown earlier are discarded.
        mGroupsList.clear();
        mGroupsList.addAll(chatModelList);
        isDataLoaded = true;

        hideErrorMessage();

        // When the fragment is detached, the list is still updated but no views or cache are
        // touched.
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideShimmerEffect(false);
                    mRecyclerViewAdapter.notifyDataSetChanged();
                    pbUpdate.setVisibility(View.GONE);
                    setSwipeRefreshing(false, false);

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
                    // Drops the trailing "load_more" row and clears isLoading first, so the new
                    // page is appended after the last conversation and not after the placeholder.
                    removeLoadingProgressBar();

                    isMoreChatExist = chatModelList.size() == 30;

                    mGroupsList.addAll(chatModelList);
                    mRecyclerViewAdapter.notifyDataSetChanged();

                    setCacheData();
                }
            });
        }
    }

    @Override
    public void onSingleChatLoad(Conversation model) {
        // Only group chats are inserted, at the top. contains relies on Conversation equality to
        // skip duplicates.
        if (model.isGroupChat() && !mGroupsList.contains(model)) {
            hideErrorMessage();
            mGroupsList.add(0, model);

            if (isActive()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRecyclerViewAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void showNoChatExistError() {
        // Marking data as loaded stops a late cache result from refilling the list behind the
        // empty-state view.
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
                    // Removes the loading row and stops further scroll-triggered paging.
                    removeLoadingProgressBar();
                    isMoreChatExist = false;
                }
            });
        }
    }

    @Override
    public void onErrorInChatResponse(String errorMessage) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isMoreChatExist = false;

                    pbUpdate.setVisibility(View.GONE);
                    showHideShimmerEffect(false);

                    // Turns the retry text into a tappable bar over the list.
                    // setSwipeRefreshing(false, true) then shows it and stops the spinner.
                    tvRetry.setBackgroundResource(R.color.pm_black_translucent);
                    tvRetry.setText(mContext.getResources().getString(R.string.pm_tap_retry));
                    tvRetry.bringToFront();
                    tvRetry.setClickable(true);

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
                    // Replaces the trailing "load_more" row with "retry_request". isLoading stays
                    // true, so scrolling cannot request another page until a retry tap goes
                    // through loadMoreGroups(false).
                    showRetryOption("retry_request");
                }
            });
        }
    }

    @Override
    public void notifyAdapter(final int index, final Conversation conversation) {
        // The list changes at once on the calling thread, but the adapter is notified through the
        // RecyclerView's queue. index must already be in range.
        mGroupsList.set(index, conversation);
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerViewAdapter.notifyItemChanged(index);
            }
        });

        setCacheData();
    }

    @Override
    public void updateModelInList(final Conversation conversation) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Moves the conversation to the top. If equality finds no match, it is simply
                    // inserted.
                    mGroupsList.remove(conversation);
                    mGroupsList.add(0, conversation);

                    mRecyclerViewAdapter.notifyDataSetChanged();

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
                    mRecyclerViewAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void removeChat(final Conversation conversation) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGroupsList.remove(conversation);
                    mRecyclerViewAdapter.notifyDataSetChanged();

                    // Removing the last conversation switches to the empty-state view.
                    if (mGroupsList.size() == 0) {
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
            // Acts only when the retry bar is showing, that is after an earlier load failure.
            if (isActive() && tvRetry.getVisibility() == View.VISIBLE) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvRetry.setText(mContext.getResources().getString(R.string.pm_connecting) + "...");
                        tvRetry.setBackgroundResource(R.color.pm_connected);

                        if (mGroupsList.size() == 0) {
                            // With nothing to show yet, the shimmer returns while the reconnecting
                            // request runs.
                            showHideShimmerEffect(true);
                        }
                    }
                });

                // Runs on the calling thread. Passing true keeps the "connecting" bar visible
                // while the spinner runs.
                performRetry(true);
            }
        } catch (Exception e) {
            // Any failure here, such as views already unbound, is printed and otherwise ignored.
            e.printStackTrace();
        }
    }

    private void performRetry(boolean isConnected) {
        // Does nothing without a network, so a failed state and its retry bar stay as they are.
        if (GlobalFunctionsUtil.isNetworkAvailable(mContext)) {
            tvRetry.setClickable(false);
            setSwipeRefreshing(true, isConnected);
            groupChatPresenter.getGroupChat();
        }
    }

    private void showHideShimmerEffect(boolean show) {
        if (show) {
            shimmerViewContainer.setVisibility(View.VISIBLE);
            shimmerViewContainer.startShimmer();
        } else {
            shimmerViewContainer.setVisibility(View.GONE);
            shimmerViewContainer.stopShimmer();
        }
    }

    private void setSwipeRefreshing(final boolean refreshing, boolean isConnected) {
        // isConnected only controls whether the retry bar is visible.
        tvRetry.setVisibility(isConnected ? View.VISIBLE : View.GONE);

        // Posted, so the change runs on the UI thread. Because enabled follows refreshing, the
        // pull gesture is available only while a refresh is already running.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
                swipeRefreshLayout.setEnabled(refreshing);
            }
        });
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
                // The cast holds because GridLayoutManager extends LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

                final int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                // Example: with 30 conversations and paging on, reaching position 29 starts a
                // load. isLoading then blocks repeats until the page arrives.
                if (mGroupsList.size() > 0 && isMoreChatExist && !isLoading && lastVisibleItemPosition == mGroupsList.size() - 1) {
                    Logcat.d(GroupsListFragment.class, "Scroll Condition True");
                    isLoading = true;
                    loadMoreGroups(true);
                }
            }
        });
    }

    private void setCacheData() {
        try {
            // Placeholder strings are filtered out, so only real conversations are cached.
            List<Conversation> conversationList = new ArrayList<>();
            for (Object object : mGroupsList) {
                if (object instanceof Conversation) {
                    Conversation model = (Conversation) object;
                    conversationList.add(model);
                }
            }

            // An empty list writes nothing, so the previous cache entry stays in place.
            if (conversationList.size() > 0) {
                Conversation objectToBeCached = new Conversation(conversationList);
                // Keyed per user, wrapped in one Conversation through its list constructor, with
                // no completion callback.
                cacheManager.putAsync("group_chat_cache" + selfUid, objectToBeCached, Conversation.class, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCacheData() {
        try {
            cacheManager.getAsync("group_chat_cache" + selfUid, Conversation.class, new GetCallback<Conversation>() {
                @Override
                public void onSuccess(Result<Conversation> result) {
                    if (result.getCachedObject() != null) {
                        List<Conversation> conversationList = result.getCachedObject().getConversationList();
                        if (conversationList != null && conversationList.size() > 0) {
                            // Cached data is shown only until the presenter has delivered real
                            // data.
                            if (!isDataLoaded) {
                                showHideShimmerEffect(false);
                                pbUpdate.bringToFront();
                                // The small progress bar signals that cached entries are being
                                // refreshed. It stays hidden when the retry bar is visible.
                                pbUpdate.setVisibility(tvRetry.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
                                mGroupsList.clear();
                                mGroupsList.addAll(conversationList);
                                mRecyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                // A failed cache read leaves the shimmer running until the presenter answers.
                @Override
                public void onFailure(Exception e) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadMoreGroups(boolean fromScroll) {
        // From scroll, a new loading row is appended. From a retry tap, the existing
        // "retry_request" row is turned back into "load_more".
        if (fromScroll) {
            addLoadingProgress();
        } else {
            showRetryOption("load_more");
            // The offset excludes the trailing placeholder row. For example, 30 conversations plus
            // one placeholder give 30.
            groupChatPresenter.loadMoreChat(mGroupsList.size() - 1);
        }
    }

    private boolean isActive() {
        // Both checks are needed because callbacks can arrive after the fragment has left its
        // activity.
        return isAdded() && getActivity() != null;
    }


    private void showRetryOption(String placeholder) {
        // Overwrites the last row in place, so the list must not be empty.
        mGroupsList.set(mGroupsList.size() - 1, placeholder);
        mRecyclerViewAdapter.notifyItemChanged(mGroupsList.size() - 1);
    }


    private void showErrorMessage() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideShimmerEffect(false);
                    pbUpdate.setVisibility(View.GONE);
                    mGroupsList.clear();
                    // The cleared list is handed to the adapter before the empty-state view is
                    // shown over it.
                    mRecyclerViewAdapter.update(mGroupsList);
                    noChatErrorView.setVisibility(View.VISIBLE);
                    mGroupsList.clear();
                    mRecyclerViewAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void addLoadingProgress() {
        // Posted because RecyclerView does not allow adapter changes from inside a scroll
        // callback. The page request follows the insert, so its offset counts the conversations.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mGroupsList.add("load_more");
                mRecyclerViewAdapter.notifyItemInserted(mGroupsList.size() - 1);

                groupChatPresenter.loadMoreChat(mGroupsList.size() - 1);
            }
        });
    }

    private void removeLoadingProgressBar() {
        isLoading = false;
        mGroupsList.remove(mGroupsList.size() - 1);
        // After the removal, the old last index equals the new size. For example, 31 items become
        // 30 and row 30 is reported removed.
        mRecyclerViewAdapter.notifyItemRemoved(mGroupsList.size());
    }

    private void hideErrorMessage() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hides the empty-state view on the UI thread, because callers may run on
                    // other threads.
                    noChatErrorView.setVisibility(View.GONE);
                }
            });
        }
    }

}
