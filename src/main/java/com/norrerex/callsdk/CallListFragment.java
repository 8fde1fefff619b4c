/*
 * Shows the current user's call logs in a RecyclerView. Cached rows appear first, then the server
 * list from the presenter replaces them, and more pages load when the user scrolls to the end.
 * mCallList is shared with the adapter: it holds CallLog rows and may end in one string
 * placeholder, "load_more" or "retry_request", which the adapter draws as a progress or retry row.
 * The presenter reports back through the CallListView methods, which move UI work to the main
 * thread and rewrite the per-user cache entry after each change. onCreateView has to run first,
 * because it creates the list, the adapter and the presenter that every callback uses.
 */
package com.norrerex.callsdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.callsdk.model.CallLog;
import com.norrerex.callsdk.presenter.CallListPresenter;
import com.norrerex.callsdk.presenter.CallListPresenterImpl;
import com.norrerex.callsdk.utils.CallPreferencesUtils;
import com.norrerex.callsdk.utils.CallUtils;
import com.norrerex.callsdk.utils.DialogUtil;
import com.norrerex.callsdk.view.CallListView;
import com.norrerex.uisdk.Constants;
import com.norrerex.uisdk.cache.CacheManager;
import com.norrerex.uisdk.cache.GetCallback;
import com.norrerex.uisdk.cache.Result;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.interfaces.OnLongClickListener;
import com.norrerex.uisdk.interfaces.OnOptionClickListener;
import com.norrerex.uisdk.interfaces.OnRetryClickListener;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.OptionMenuUtils;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the view for CallListPresenterImpl and as the listener for the long-press option menu,
 * so deletes go through onOptionClick.
 */
public class CallListFragment extends Fragment implements CallListView, OnOptionClickListener {

    private Context mContext;
    
    private CallListPresenter callListPresenter;
    
    private CacheManager cacheManager;

    /**
     * Backing list shared with nCallLogsAdapter; the same instance is handed out by getCallList,
     * so it is only cleared and refilled, never replaced after onCreateView.
     */
    private List<Object> mCallList;

    /**
     * isLoading blocks repeated page requests until the placeholder row is removed; isDataLoaded
     * stops late cache results from overwriting server data; isMoreCallLogsExist gates scroll
     * paging.
     */
    private boolean isLoading = false, isDataLoaded = false, isMoreCallLogsExist = false;

    private CallLogsAdapter nCallLogsAdapter;

    /**
     * Part of the cache key, so each signed-in user reads and writes a separate cached call log
     * list.
     */
    private String selfUid;

    private OptionMenuUtils mOptionMenuUtils;

    private DialogUtil mDialogUtil;

    @BindView(R2.id.shimmer_view_container)
    ShimmerFrameLayout shimmerViewContainer;

    @BindView(R2.id.recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R2.id.update_progress)
    ProgressBar pbUpdate;

    @BindView(R2.id.retry)
    TextView tvRetry;

    @BindView(R2.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R2.id.message_layout)
    View noCallLogErrorView;

    @BindView(R2.id.error_icon)
    ImageView ivError;

    @BindView(R2.id.error_message)
    TextView tvErrorMessage;

    public static CallListFragment newInstance(Bundle bundle) {
        CallListFragment callList = new CallListFragment();
        callList.setArguments(bundle);
        return callList;
    }

    /**
     * The views are only bound in onCreateView, so on the first attach mRecyclerView is still null
     * and only a later attach scrolls back to the top.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        
        if (mRecyclerView != null)
            mRecyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // mContext is null until the fragment is attached, so calls made earlier are ignored; a
        // nonzero stored missed-call count means calls arrived while this page was hidden.
        if (mContext != null && menuVisible) {
            if (CallPreferencesUtils.getVoiceVideoMissedCall(mContext) != 0)
                callListPresenter.markAllCallsAsRead();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        // Inflated with no parent, so layout params from the container are not applied to the root
        // view.
        View view = inflater.inflate(R.layout.pm_recycler_view, null);
        ButterKnife.bind(this, view);

        mCallList = new ArrayList<>();

        cacheManager = NorrerexUtils.getInstance().getCacheManagerInstance();

        selfUid = Norrerex.getInstance().getCurrentUserId();

        mOptionMenuUtils = new OptionMenuUtils(mContext);
        mOptionMenuUtils.setOnOptionClickListener(this);
        mOptionMenuUtils.setTitle(mContext.getResources().getString(R.string.pm_call));

        mDialogUtil = new DialogUtil(mContext);

        initViews();

        // The adapter holds this same list, so every change made below must be followed by a
        // notify call on it.
        nCallLogsAdapter = new CallLogsAdapter(mContext, mCallList, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Ignores taps on positions past the end of the list, such as a stale position
                // after rows were removed.
                if (position >= mCallList.size())
                    return;

                CallLog callLogsModel = (CallLog) mCallList.get(position);
                Intent callHistoryActivity = new Intent(mContext, CallHistoryActivity.class);
                callHistoryActivity.putExtra("call_log_model", callLogsModel);
                startActivity(callHistoryActivity);
            }
        }, new OnLongClickListener() {
            @Override
            public void onLongClick(int position) {
                mOptionMenuUtils.showOptionMenu(position, Constants.RECENT_CALL_OPTIONS);
            }
        }, new OnRetryClickListener() {
            @Override
            public void onRetryClicked(int position) {
                // Retry on the placeholder row does nothing while offline; the row keeps showing
                // retry.
                if (GlobalFunctionsUtil.isNetworkAvailable(mContext)) {
                    loadMoreCallLogs(false);
                }
            }
        });

        mRecyclerView.setAdapter(nCallLogsAdapter);

        // Created before the calls below, which all depend on it.
        callListPresenter = new CallListPresenterImpl(this);

        // Show cached call logs first.
        showCacheData();

        // Show progress while loading.
        showHideShimmerEffect(true);

        // Make call log api request.
        callListPresenter.getCallLogs();

        // Initialize subscribers.
        callListPresenter.setSubscribers();

        setScrollListener();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Takes the presenter off the event handlers, so events stop reaching this fragment once
        // its view is gone; onCreateView makes a new presenter for a new view.
        callListPresenter.removeRealTimeListener();
    }

    @OnClick(R2.id.retry)
    protected void onRetryClick() {
        performRetry(false);
    }

    @Override
    public List<Object> getCallList() {
        return mCallList;
    }

    @Override
    public void refreshCallList() {
        performRetry(false);
    }
    
    @Override
    public void showCallLogs(List<CallLog> callLogModelList) {

        isMoreCallLogsExist = callLogModelList.size() == CallUtils.CALL_LOGS_LIMIT;
        
        hideErrorMessage();

        mCallList.clear();
        mCallList.addAll(callLogModelList);
        isDataLoaded = true;
        
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideShimmerEffect(false);
                    pbUpdate.setVisibility(View.GONE);
                    setSwipeRefreshing(false, false);
                    nCallLogsAdapter.notifyDataSetChanged();
                }
            });
        }
        
        // Writes the fresh server list to the cache so the next launch shows it before the request
        // returns.
        setCacheData();
    }

    @Override
    public void showLoadMoreCallLogs(final List<CallLog> callLogModelList) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeLoadingProgressBar();

                    // Same full-page rule as the first page, applied to each later page.
                    isMoreCallLogsExist = callLogModelList.size() == CallUtils.CALL_LOGS_LIMIT;
                    
                    mCallList.addAll(callLogModelList);
                    nCallLogsAdapter.notifyDataSetChanged();
                    
                    setCacheData();
                }
            });
        }
    }

    @Override
    public void onSingleCallLogLoaded(CallLog callLogModel) {
        // Skips a log the list already contains, so it is not shown twice; new logs go to the top.
        if (isActive() && !mCallList.contains(callLogModel)) {
            mCallList.add(0, callLogModel);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideErrorMessage();
                    nCallLogsAdapter.notifyDataSetChanged();
                    setCacheData();
                }
            });
        }
    }

    @Override
    public void showNoCallLogExistError() {
        // Turns paging off so an empty list can't trigger load-more.
        isMoreCallLogsExist = false;
        showErrorMessage();
    }

    @Override
    public void noMoreResultsFound() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Drops the trailing progress row and clears isLoading; paging stays off
                    // afterwards.
                    removeLoadingProgressBar();
                    isMoreCallLogsExist = false;
                }
            });
        }
    }

    @Override
    public void onErrorInCallResponse(String error) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pbUpdate.setVisibility(View.GONE);
                    
                    showHideShimmerEffect(false);
                    
                    // Turns the retry text into a tappable banner over the list;
                    // setSwipeRefreshing(false, true) below keeps it visible.
                    tvRetry.setBackgroundResource(R.color.pm_black_translucent);
                    tvRetry.setText(mContext.getResources().getString(R.string.pm_tap_retry));
                    tvRetry.bringToFront();
                    tvRetry.setClickable(true);
                    isMoreCallLogsExist = false;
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
                    // Swaps the trailing progress row for a retry row; tapping it calls
                    // loadMoreCallLogs(false).
                    showRetryOption("retry_request");
                }
            });
        }
    }

    @Override
    public void notifyAdapter(final int position, final CallLog callLogModel) {
        mCallList.set(position, callLogModel);
        // Posted to the RecyclerView so the notify runs on the main thread after any layout in
        // progress.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                nCallLogsAdapter.notifyItemChanged(position);
            }
        });
        setCacheData();
    }

    @Override
    public void updateModelInList(final CallLog callLogModel) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removing and then inserting at 0 moves an updated log to the top instead of
                    // showing it twice.
                    mCallList.remove(callLogModel);
                    mCallList.add(0, callLogModel);
                    nCallLogsAdapter.notifyDataSetChanged();
                    hideErrorMessage();
                    setCacheData();
                }
            });

            // Missed calls are only marked as read while this list is visible. While it is hidden,
            // each one raises the stored count, which makes setMenuVisibility mark them read.
            if (!isMenuVisible()) {
                if (callLogModel.getCallState().equals(CallUtils.MISSED_CALL))
                    CallPreferencesUtils.setVoiceVideoMissedCall(mContext, CallPreferencesUtils.getVoiceVideoMissedCall(mContext) + 1);
            } else if (callLogModel.getCallState().equals(CallUtils.MISSED_CALL)) {
                // While the list is visible a new missed call is marked read at once, together
                // with all others.
                callListPresenter.markAllCallsAsRead();
            }
        }
    }

    @Override
    public void updateCallLogList() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nCallLogsAdapter.notifyDataSetChanged();
                    setCacheData();
                }
            });
        }
    }

    @Override
    public void removeCallLog(final CallLog callLogModel) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallList.remove(callLogModel);
                    nCallLogsAdapter.notifyDataSetChanged();
                    
                    if (mCallList.size() == 0)
                        showErrorMessage();
                        
                    setCacheData();
                }
            });
        }
    }

    @Override
    public void connectionComplete() {
        
        try {
            if (!isActive())
                return;

            // Acts only while the retry banner is shown, that is, after a failed request, so a
            // reconnect with no earlier error does not refetch.
            if (tvRetry.getVisibility() != View.VISIBLE)
                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvRetry.setText(mContext.getResources().getString(R.string.pm_connecting) + "...");
                    tvRetry.setBackgroundResource(R.color.pm_connected);
                    // Passing true keeps the banner visible so it can show "connecting..." while
                    // the request runs.
                    performRetry(true);
                    // With no rows to show, the shimmer placeholder stands in during the request.
                    if (mCallList.size() == 0)
                        showHideShimmerEffect(true);
                }
            });
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    } 

    @Override
    public void onOptionClick(final int position, String optionName) {
        // The log is read before the dialog opens, so the id sent on confirm belongs to the row
        // that was long-pressed.
        final CallLog callLogsModel = (CallLog) mCallList.get(position);
        mDialogUtil.showDialogWithAction(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callListPresenter.deleteCall(position, callLogsModel.getCallId());
            }
        });
    }

    private void initViews () {
        
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        // Turning off change animations stops rows updated through notifyItemChanged from
        // flashing.
        if (itemAnimator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);

        // A one-span GridLayoutManager is a LinearLayoutManager, which the cast in the scroll
        // listener depends on.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 1);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        
        tvRetry.setText(mContext.getResources().getString(R.string.pm_tap_retry));
        
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        setSwipeRefreshing(false, false);

        ivError.setImageResource(R.drawable.pm_ic_no_call_log);
        tvErrorMessage.setText(mContext.getResources().getString(R.string.pm_no_call_logs));
    }

    private void setScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // Loads the next page when the last row becomes visible. With 20 rows,
                // lastVisiblePosition 19 triggers it once; isLoading then blocks further triggers
                // until removeLoadingProgressBar runs.
                if (mCallList.size() > 0 && isMoreCallLogsExist && !isLoading && lastVisiblePosition == mCallList.size() - 1) {
                    Logcat.d(CallListFragment.class, "Scroll Condition True");
                    isLoading = true;
                    loadMoreCallLogs(true);
                }
            }
        });
    }

    private void showHideShimmerEffect (boolean show) {
        if (show) {
            shimmerViewContainer.setVisibility(View.VISIBLE);
            shimmerViewContainer.startShimmer();
        } else {
            shimmerViewContainer.setVisibility(View.GONE);
            shimmerViewContainer.stopShimmer();
        }
    }

    private void performRetry(boolean connectComplete) {
        // Offline, nothing happens: the banner stays clickable and no refresh spinner appears.
        if (GlobalFunctionsUtil.isNetworkAvailable(mContext)) {
            tvRetry.setClickable(false);
            setSwipeRefreshing(true, connectComplete);
            callListPresenter.getCallLogs();
        }
    }

    private void setSwipeRefreshing(final boolean refreshing, boolean connectComplete) {

        // The connectComplete flag alone decides whether the retry banner is visible, so each
        // caller chooses if it stays on screen.
        if (connectComplete)
            tvRetry.setVisibility(View.VISIBLE);
        else
            tvRetry.setVisibility(View.GONE);

        // Posted so the spinner state applies after pending layout; enabled follows refreshing, so
        // pull-to-refresh is only enabled while a refresh is running.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
                swipeRefreshLayout.setEnabled(refreshing);
            }
        });
    }
    
    private void setCacheData() {
        
        int callLogsSize = mCallList.size();
        List<CallLog> callLogsList = new ArrayList<>();

        // Keeps only CallLog rows, so the "load_more" or "retry_request" placeholder never reaches
        // the cache.
        for (int i = 0; i < callLogsSize; i++) {
            if (mCallList.get(i) instanceof CallLog)
                callLogsList.add((CallLog) mCallList.get(i));
        } 
        
        // With no CallLog left, the empty list is written only while the empty state shows (the
        // server has none, or the last one was deleted); otherwise the stored entry stays.
        if (callLogsList.size() > 0 || noCallLogErrorView.getVisibility() == View.VISIBLE) {
            // The whole list is wrapped in one CallLog object and written under a per-user key.
            CallLog callLogModel = new CallLog(callLogsList);
            cacheManager.putAsync("call_logs_cache" + selfUid, callLogModel, CallLog.class, null);
        }
    }
    
    private void showCacheData() {
        
        try {
            cacheManager.getAsync("call_logs_cache" + selfUid, CallLog.class, new GetCallback<CallLog>() {
                @Override
                public void onSuccess(Result<CallLog> result) {

                    if (result.getCachedObject() != null) {
                        List<CallLog> cachedCallLogs = result.getCachedObject().getCallLogModelList();
                        // Cached rows are shown only if they are not empty and the server list has
                        // not arrived yet.
                        if (cachedCallLogs != null && cachedCallLogs.size() > 0 && !isDataLoaded) {
                            showHideShimmerEffect(false);
                            pbUpdate.bringToFront();
                            // The small update spinner shows over the cached rows only when the
                            // retry banner is hidden.
                            pbUpdate.setVisibility(tvRetry.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

                            mCallList.clear();
                            mCallList.addAll(cachedCallLogs);
                            nCallLogsAdapter.notifyDataSetChanged();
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
    
    /**
     * loadMoreCallLogs(boolean): On scroll, adds a progress row and then requests the page. On
     * retry, the retry row already exists, so it is turned back into a progress row and the
     * request is sent now. The offset is size − 1, the number of real logs before the placeholder:
     * 20 logs plus the placeholder gives 21 and sends 20.
     */
    private void loadMoreCallLogs(boolean isScroll) {

        if (isScroll) {
            addLoadingProgress();
        } else {
            showRetryOption("load_more");
            callListPresenter.loadMoreCallLogs(mCallList.size() - 1);
        }
    }

    /**
     * Callbacks can arrive after the fragment is detached; each UI-touching callback checks this
     * first so getActivity() is not null.
     */
    private boolean isActive () {
        return isAdded() && getActivity() != null;
    }

    private void showRetryOption (String option) {
        // Requires the last item to be a placeholder row; it is replaced, not appended, so the
        // list never holds two placeholders.
        mCallList.set(mCallList.size() - 1, option);
        nCallLogsAdapter.notifyItemChanged(mCallList.size() - 1);
    }

    private void addLoadingProgress () {
        // Posted because RecyclerView rejects adapter changes made during a scroll callback, and
        // this runs from onScrolled.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mCallList.add("load_more");
                nCallLogsAdapter.notifyItemInserted(mCallList.size() - 1);
                // We have added progress bar item to the list. So now call load more call log api.
                callListPresenter.loadMoreCallLogs(mCallList.size() - 1);
            }
        });
    }

    /**
     * removeLoadingProgressBar(): Assumes the last item is the placeholder row. After removal the
     * old index equals the new size: 21 items become 20, and index 20 is reported as removed.
     */
    private void removeLoadingProgressBar () {
        isLoading = false;
        mCallList.remove(mCallList.size() - 1);
        nCallLogsAdapter.notifyItemRemoved(mCallList.size());
    }

    /**
     * Also clears the rows, and the cache with them, so deleted logs do not come back from it.
     */
    private void showErrorMessage () {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pbUpdate.setVisibility(View.GONE);
                    // Making the empty state visible before setCacheData lets the empty list be
                    // written to the cache.
                    noCallLogErrorView.setVisibility(View.VISIBLE);
                    showHideShimmerEffect(false);
                    mCallList.clear();
                    nCallLogsAdapter.notifyDataSetChanged();
                    setCacheData();
                }
            });
        }
    }

    private void hideErrorMessage () {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the visibility changes; the rows are left alone.
                    noCallLogErrorView.setVisibility(View.GONE);
                }
            });
        }
    }
}
