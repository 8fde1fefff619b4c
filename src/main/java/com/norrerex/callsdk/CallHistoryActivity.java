/*
 * Shows the call history with one contact: a toolbar with the contact's name, picture and presence
 * text, voice, video and message buttons, and a paged list of past calls below it. The activity is
 * the view for a presenter; onCreate reads the CallLog extra, builds the presenter, asks it for
 * the first page and subscribes it, and the presenter then reports back through the view methods.
 * Most callbacks wrap their view changes in runOnUiThread and skip all work once the activity is
 * finishing. mCallHistoryList is shared by the adapter and the presenter and may end with a
 * "load_more" or "retry_request" string that the adapter draws as a footer row. Paging is driven
 * by the scroll listener together with the isLoading and isMoreCallHistoryExist flags.
 */
package com.norrerex.callsdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.callsdk.model.CallHistory;
import com.norrerex.callsdk.model.CallLog;
import com.norrerex.callsdk.presenter.CallHistoryPresenter;
import com.norrerex.callsdk.presenter.CallHistoryPresenterImpl;
import com.norrerex.callsdk.utils.CallUtils;
import com.norrerex.callsdk.view.CallHistoryView;
import com.norrerex.uisdk.conversation.ConversationUtils;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.interfaces.OnRetryClickListener;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.ImageLoader;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryActivity extends AppCompatActivity implements CallHistoryView {

    @BindView(R2.id.rvRecentChats)
    RecyclerView mRecyclerView;

    @BindView(R2.id.rlHeaderView)
    View headerView;

    @BindView(R2.id.rlOptions)
    View callOptionsView;

    @BindView(R2.id.llNoError)
    View noCallHistoryErrorView;

    @BindView(R2.id.ivError)
    ImageView ivError;

    @BindView(R2.id.tvErrorMessage)
    TextView tvErrorMessage;

    @BindView(R2.id.ivVoiceCall)
    AppCompatImageView ivVoiceCall;

    @BindView(R2.id.ivVideoCall)
    AppCompatImageView ivVideoCall;

    @BindView(R2.id.ivMessage)
    AppCompatImageView ivMessage;

    @BindView(R2.id.tvSubTitle)
    TextView tvSubTitle;

    @BindView(R2.id.pbUpdateChats)
    ProgressBar pbUpdate;

    @BindView(R2.id.tbPMChat)
    Toolbar toolbar;

    @BindView(R2.id.tvTitle)
    TextView tvTitle;

    @BindView(R2.id.ivProfile)
    CircularImageView ivProfile;

    @BindView(R2.id.tvRetry)
    TextView tvRetry;

    @BindView(R2.id.reload)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R2.id.shimmerViewContainer)
    ShimmerFrameLayout shimmerViewContainer;

    private Context mContext;
    private CallHistoryPresenter callHistoryPresenter;
    private CallLog mCallLogsModel;
    private CallLogsAdapter callHistoryAdapter;
    private VoiceVideoCallUtils voiceVideoCallUtils;
    /**
     * Holds CallHistory entries and, only in the last slot, a string marker for the footer row,
     * which is why it is typed as Object; the adapter and getCallHistoryList hand out this same
     * instance.
     */
    private List<Object> mCallHistoryList;
    private ImageLoader mImageLoader;

    /**
     * isLoading stops repeated scroll events from sending a second load-more request while one is
     * pending; isMoreCallHistoryExist is true only after a page came back exactly full.
     */
    private boolean isLoading = false, isMoreCallHistoryExist = false;
    /**
     * Voice, video and message buttons are shown only while isSenderActive is true and
     * isBlockedByReceiver is false.
     */
    private boolean isSenderActive = true, isBlockedByReceiver = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_recycler_view);
        // Must run before initViews and before any bound view is used, since the fields stay null
        // until bound.
        ButterKnife.bind(this);
        mContext = this;

        mCallHistoryList = new ArrayList<>();
        voiceVideoCallUtils = VoiceVideoCallUtils.getInstance(mContext);
        mImageLoader = new ImageLoader(mContext);
        initViews();
        // The adapter keeps a reference to mCallHistoryList, so every later change to the list
        // must be followed by a notify call on this adapter.
        callHistoryAdapter = new CallLogsAdapter(mContext, true, mCallHistoryList, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

            }
        }, new OnRetryClickListener() {
            @Override
            public void onRetryClicked(int position) {
                // Without a network the retry row stays as it is; with one, the footer is switched
                // back to "load_more" and the next page is requested.
                if (GlobalFunctionsUtil.isNetworkAvailable(mContext))
                    loadMoreCallHistory(false);
            }
        });
        mRecyclerView.setAdapter(callHistoryAdapter);

        callHistoryPresenter = new CallHistoryPresenterImpl(this);
        // The intent must carry a CallLog under "call_log_model"; the next lines dereference it
        // with no null check.
        mCallLogsModel = getIntent().getParcelableExtra("call_log_model");

        isSenderActive = !mCallLogsModel.isBlockedBySender();
        isBlockedByReceiver = mCallLogsModel.isBlockedByReceiver();
        // The shimmer placeholder stays up until the first page, an empty result or an error
        // arrives.
        showHideShimmerEffect(true);
        callHistoryPresenter.getCallHistory();
        callHistoryPresenter.setSubscribers();
        setScrollListener();
        overridePendingTransition(0, 0);
        setupToolBar();
        // When the sender side is blocked the title is centered and the subtitle hidden.
        setToolbarSubTitle(!isSenderActive);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public CallLog getCallLogsModel() {
        return mCallLogsModel;
    }

    @Override
    public List<Object> getCallHistoryList() {
        return mCallHistoryList;
    }

    @Override
    public void showCallHistory(List<CallHistory> callHistoryList) {
        // A full page of 30 items means more history may be available.
        isMoreCallHistoryExist = callHistoryList.size() == CallUtils.CALL_HISTORY_LIMIT;
        hideErrorMessage();
        // Replacing the list also discards any footer marker left from earlier paging.
        mCallHistoryList.clear();
        mCallHistoryList.addAll(callHistoryList);

        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideShimmerEffect(false);
                    pbUpdate.setVisibility(View.GONE);
                    // Stops the refresh spinner and hides the retry banner, since false is passed
                    // for both arguments.
                    setSwipeRefreshing(false, false);
                    callHistoryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void showLoadMoreCallHistory(final List<CallHistory> callHistoryModelList) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeLoadingProgressBar();
                    isMoreCallHistoryExist = callHistoryModelList.size() == CallUtils.CALL_HISTORY_LIMIT;
                    mCallHistoryList.addAll(callHistoryModelList);
                    callHistoryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void showNoCallHistoryExistError() {
        isMoreCallHistoryExist = false;
        showErrorMessage();
    }

    @Override
    public void noMoreResultsFound() {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removes the footer and resets isLoading; with isMoreCallHistoryExist false,
                    // the scroll listener sends no further requests.
                    removeLoadingProgressBar();
                    isMoreCallHistoryExist = false;
                }
            });
        }
    }

    @Override
    public void onErrorInCallResponse(String errorMessage) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pbUpdate.setVisibility(View.GONE);
                    showHideShimmerEffect(false);
                    tvRetry.setBackgroundResource(R.color.pm_black_translucent);
                    tvRetry.setText(mContext.getResources().getString(R.string.pm_tap_retry));
                    tvRetry.bringToFront();
                    tvRetry.setClickable(true);
                    isMoreCallHistoryExist = false;
                    // The true argument makes the retry banner visible, so a tap or
                    // connectionComplete can restart loading.
                    setSwipeRefreshing(false, true);
                }
            });
        }
    }

    @Override
    public void onErrorInLoadMore(String errorMessage) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Overwrites the "load_more" footer with "retry_request" so the adapter draws
                    // a retry row; isLoading stays true, so scrolling sends nothing new until a
                    // retried page arrives and removeLoadingProgressBar clears it.
                    showRetryOption("retry_request");
                }
            });
        }
    }

    @Override
    public void updateUserModel(final User userModel) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toolbar is rebuilt from the new user, so the name, picture and presence
                    // text all follow it.
                    mCallLogsModel.setUser(userModel);
                    setupToolBar();
                    setToolbarSubTitle(!isSenderActive);
                }
            });
        }
    }

    @Override
    public void notifyAdapter(final int index, CallHistory callHistoryModel) {
        // The list is changed at once on the calling thread while the redraw is posted to the
        // RecyclerView; index must lie within the list or set throws.
        mCallHistoryList.set(index, callHistoryModel);
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                callHistoryAdapter.notifyItemChanged(index);
            }
        });
    }

    @Override
    public void updateModelInList(final CallHistory callHistoryModel) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // remove relies on CallHistory equality; the entry is moved to the top, or
                    // just inserted at the top when it was not in the list.
                    mCallHistoryList.remove(callHistoryModel);
                    mCallHistoryList.add(0, callHistoryModel);
                    callHistoryAdapter.notifyDataSetChanged();
                    hideErrorMessage();
                }
            });
        }
    }

    @Override
    public void updateCallHistoryList() {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideErrorMessage();
                    callHistoryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void removeCallHistory(final CallHistory callHistoryModel) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallHistoryList.remove(callHistoryModel);
                    callHistoryAdapter.notifyDataSetChanged();
                    // Removing the last entry turns the screen into the empty-history view.
                    if (mCallHistoryList.size() == 0)
                        showErrorMessage();
                }
            });
        }
    }

    @Override
    public void updateForUserBlockUnBlock(boolean isUser, boolean isBlocked) {
        // isUser true updates the receiver-side block; false updates whether the sender side is
        // active.
        if (isUser)
            isBlockedByReceiver = isBlocked;
        else
            isSenderActive = !isBlocked;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The picture is set again because setToolBarProfile falls back to initials drawn
                // from the title.
                setToolBarProfile(mCallLogsModel.getUser().getProfileImageUrl());
                setToolbarSubTitle(!isSenderActive);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        GlobalFunctionsUtil.hideKeyboard(mContext);
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The real-time listener is removed both here and in onDestroy.
        callHistoryPresenter.removeRealTimeListener();
        GlobalFunctionsUtil.hideKeyboard(mContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed by the system or a rotation never goes through onBackPressed.
        callHistoryPresenter.removeRealTimeListener();
    }

    @Override
    public void connectionComplete() {
        try {
            // Retries only when the retry banner is showing, that is, after an earlier load
            // failed.
            if (!isFinishing() && tvRetry.getVisibility() == View.VISIBLE) {
                tvRetry.setText(mContext.getResources().getString(R.string.pm_connecting) + "...");
                tvRetry.setBackgroundResource(R.color.pm_connected);
                tvRetry.setTag("retry_request");
                // Passing true keeps the banner visible, now reading "connecting", while the first
                // page is fetched again.
                performRetry(true);
                // An empty list gets the shimmer placeholder back while the retry is in flight.
                if (mCallHistoryList.size() == 0)
                    showHideShimmerEffect(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R2.id.tvRetry)
    protected void onRetryClick() {
        // Passing false hides the retry banner and shows the refresh spinner while the first page
        // is fetched again.
        performRetry(false);
    }

    @OnClick(R2.id.ivVoiceCall)
    protected void onVoiceCallClick() {
        // The "voice" and "video" mode strings are passed unchanged to VoiceVideoCallUtils.
        voiceVideoCallUtils.startVoiceVideoCallActivity("voice", mCallLogsModel.getUser());
    }

    @OnClick(R2.id.ivVideoCall)
    protected void onVideoCallClick() {
        voiceVideoCallUtils.startVoiceVideoCallActivity("video", mCallLogsModel.getUser());
    }

    @OnClick(R2.id.ivMessage)
    protected void onMessageClick() {
        ConversationUtils.startConversationActivity(mContext, mCallLogsModel.getUser());
    }

    /**
     * Called from onCreate after binding and before the adapter is attached to the list.
     */
    private void initViews() {
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null)
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        headerView.setVisibility(View.VISIBLE);
        callOptionsView.setVisibility(View.VISIBLE);

        tvSubTitle.setSelected(true);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivProfile.getLayoutParams();

        TypedValue value = new TypedValue();
        if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            // The avatar gets 75% of the action bar height. Example: 56dp at density 3 is 168px,
            // so the avatar becomes 126px square; if the attribute does not resolve, the layout
            // size is kept.
            params.width = params.height = (int) (TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics()) * 0.75);
        }

        ivVoiceCall.setColorFilter(ContextCompat.getColor(mContext, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
        ivVideoCall.setColorFilter(ContextCompat.getColor(mContext, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
        ivMessage.setColorFilter(ContextCompat.getColor(mContext, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);

        mRecyclerView.setHasFixedSize(true);

        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        // Turning off change animations stops notifyItemChanged from cross-fading a row, for
        // example when the footer switches between loading and retry.
        if (itemAnimator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);

        // A one-column GridLayoutManager is a LinearLayoutManager, which the cast in the scroll
        // listener requires.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 1);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        tvRetry.setText(mContext.getResources().getString(R.string.pm_tap_retry));
        tvRetry.setTag("retry_request");

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // The refresh layout starts disabled; setSwipeRefreshing enables it only while a refresh
        // runs, so there is no manual pull-to-refresh.
        setSwipeRefreshing(false, false);

        ivError.setImageResource(R.drawable.pm_ic_no_call_history);
        tvErrorMessage.setText(mContext.getResources().getString(R.string.pm_no_call_history));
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
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                final int lastItemPosition = linearLayoutManager.findLastVisibleItemPosition();

                if (mCallHistoryList.size() > 0) {
                    // Fires when the last list index is on screen. Example: 30 entries, last
                    // visible position 29, a full previous page and no pending load start a
                    // request.
                    if (isMoreCallHistoryExist && !isLoading && (lastItemPosition == mCallHistoryList.size() - 1)) {
                        Logcat.d(CallHistoryActivity.class, "Scroll Condition True");
                        // Set before the request so the many onScrolled calls that follow during
                        // the same fling do not queue duplicates.
                        isLoading = true;
                        loadMoreCallHistory(true);
                    }
                }
            }
        });
    }

    private void showHideShimmerEffect(boolean shouldShow) {
        if (shouldShow) {
            shimmerViewContainer.setVisibility(View.VISIBLE);
            shimmerViewContainer.startShimmer();
        } else {
            shimmerViewContainer.setVisibility(View.GONE);
            shimmerViewContainer.stopShimmer();
        }
    }

    private void performRetry(boolean finishedConnection) {
        // Does nothing offline, leaving the retry banner and its click handler as they were.
        if (GlobalFunctionsUtil.isNetworkAvailable(mContext)) {
            tvRetry.setClickable(false);
            setSwipeRefreshing(true, finishedConnection);
            callHistoryPresenter.getCallHistory();
        }
    }

    private void setSwipeRefreshing(final boolean isRefreshing, boolean finishedConnection) {
        // The retry banner is tied to the second argument and not to the refresh state, and its
        // tag is reset to "retry_request" each time.
        tvRetry.setVisibility(finishedConnection ? View.VISIBLE : View.GONE);
        tvRetry.setTag("retry_request");
        // Posted to the refresh layout so the spinner change is applied through the view's message
        // queue and not immediately.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(isRefreshing);
                swipeRefreshLayout.setEnabled(isRefreshing);
            }
        });
    }

    private void loadMoreCallHistory(boolean isScroll) {
        // The scroll path appends a new footer marker; the retry path reuses the existing last
        // slot by turning its marker back into "load_more".
        if (isScroll)
            addLoadingProgress();
        else {
            showRetryOption("load_more");
            // The value passed is the footer's index, which equals the number of entries before
            // it. Example: 30 entries plus a marker give size 31, so 30 is sent.
            callHistoryPresenter.loadMoreCallHistory(mCallHistoryList.size() - 1);
        }
    }

    private void showRetryOption(String retryFor) {
        // Assumes the list is not empty and its last element is the footer marker, since that slot
        // is overwritten.
        mCallHistoryList.set(mCallHistoryList.size() - 1, retryFor);
        callHistoryAdapter.notifyItemChanged(mCallHistoryList.size() - 1);
    }

    private void addLoadingProgress() {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The marker is added and the request made in the same posted block, so the
                // presenter sees the list with the footer already present.
                mCallHistoryList.add("load_more");
                callHistoryAdapter.notifyItemInserted(mCallHistoryList.size() - 1);
                callHistoryPresenter.loadMoreCallHistory(mCallHistoryList.size() - 1);
            }
        });
    }

    private void removeLoadingProgressBar() {
        isLoading = false;
        // Assumes the last element is the footer marker; after removal the list size equals the
        // old footer index, which is what notifyItemRemoved gets.
        mCallHistoryList.remove(mCallHistoryList.size() - 1);
        callHistoryAdapter.notifyItemRemoved(mCallHistoryList.size());
    }

    private void showErrorMessage() {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pbUpdate.setVisibility(View.GONE);
                    noCallHistoryErrorView.setVisibility(View.VISIBLE);
                    showHideShimmerEffect(false);
                    // Clears the list as well, so the empty-state view never sits over stale rows.
                    mCallHistoryList.clear();
                    callHistoryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void hideErrorMessage() {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noCallHistoryErrorView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void setupToolBar() {
        // The title must be set before the picture because the initials fallback reads the title
        // text.
        tvTitle.setText(mCallLogsModel.getUser().getDisplayName());
        setToolBarProfile(mCallLogsModel.getUser().getProfileImageUrl());
    }

    private void setTitleInCenter(boolean isInCenter) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
        // Passing 0 removes the CENTER_VERTICAL rule, so the title moves back up beside the
        // visible subtitle.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, isInCenter ? RelativeLayout.TRUE : 0);
        tvTitle.setLayoutParams(layoutParams);
        tvSubTitle.setVisibility(isInCenter ? View.GONE : View.VISIBLE);
    }

    private void setToolbarSubTitle(boolean shouldShowInCenter) {
        // The title may be centered again below when there is no presence text to show.
        setTitleInCenter(shouldShowInCenter);
        if (isSenderActive && !isBlockedByReceiver) {
            ivVoiceCall.setVisibility(View.VISIBLE);
            ivVideoCall.setVisibility(View.VISIBLE);
            ivMessage.setVisibility(View.VISIBLE);
            if (mCallLogsModel.getUser().isOnline()) {
                String status = mContext.getResources().getString(R.string.pm_online);
                // Lowercases only the first character of the online string, for example "Online"
                // becomes "online".
                status = Character.toLowerCase(status.charAt(0)) + status.substring(1);
                tvSubTitle.setText(status);
            } else {
                if (mCallLogsModel.getUser().getLastSeen() != null)
                    tvSubTitle.setText(mCallLogsModel.getUser().getLastSeen());
                else {
                    tvSubTitle.setText("");
                    // With no last-seen value the subtitle would be blank, so the title is
                    // centered on its own.
                    setTitleInCenter(true);
                }
            }
        } else {
            ivVoiceCall.setVisibility(View.GONE);
            ivVideoCall.setVisibility(View.GONE);
            ivMessage.setVisibility(View.GONE);
            tvSubTitle.setText("");
            setTitleInCenter(true);
        }
    }

    private void setToolBarProfile(String profileImageUrl) {
        // A null or empty URL, or the literal string "null", counts as having no picture.
        if (profileImageUrl != null && !profileImageUrl.isEmpty() && !profileImageUrl.equals("null"))
        {
            ivProfile.hideText();
            mImageLoader.setImageUrl(profileImageUrl, R.drawable.pm_person_image_empty, ivProfile);
        }
        else {
            // Falls back to text drawn from the current title in the contact's profile color.
            ivProfile.showText(tvTitle.getText().toString(), mCallLogsModel.getProfileColor());
        }
    }

    private void showReturnCallView() {

    }
}
