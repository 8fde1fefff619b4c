/*
 * Finds each view CallHistoryActivity needs in a view tree and stores it in the activity's fields,
 * wiring the voice call, video call, message and retry views to the activity's click methods. The
 * one-argument constructor passes the window's decor view to the two-argument one, which does all
 * the lookups. unbind undoes this: it nulls the activity's fields, detaches the four listeners,
 * and may run only once per binding.
 */
package com.norrerex.callsdk;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norrerex.uisdk.ui.CircularImageView;
import com.facebook.shimmer.ShimmerFrameLayout;

/**
 * Binds CallHistoryActivity's view fields and click handlers to the call-history parts of the
 * shared list layout (its own toolbar header, list, retry banner and empty view), and releases
 * them in unbind.
 */
public class CallHistoryActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null here means the bindings are already
   * released.
   */
  private CallHistoryActivity target;

  /**
   * Kept only so unbind can detach the click listeners from these views.
   */
  private View tvRetryView;

  private View ivVoiceCallView;

  private View ivVideoCallView;

  private View ivMessageView;

  /**
   * Uses the window's decor view as the root, so it must run after setContentView.
   */
  @UiThread
  public CallHistoryActivity_ViewBinding(CallHistoryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CallHistoryActivity_ViewBinding(final CallHistoryActivity target, View source) {
    this.target = target;

    // Reused for the clickable views, which need the raw view as well as the cast field.
    View view;
    // Each required lookup throws at once if the id is missing under source or the view has
    // another type, and the quoted text names the field in that error, so a layout without one of
    // these views fails here rather than later.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rvRecentChats, "field 'mRecyclerView'", RecyclerView.class);
    target.headerView = Utils.findRequiredView(source, R.id.rlHeaderView, "field 'headerView'");
    target.callOptionsView = Utils.findRequiredView(source, R.id.rlOptions, "field 'callOptionsView'");
    target.noCallHistoryErrorView = Utils.findRequiredView(source, R.id.llNoError, "field 'noCallHistoryErrorView'");
    target.ivError = Utils.findRequiredViewAsType(source, R.id.ivError, "field 'ivError'", ImageView.class);
    target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.tvErrorMessage, "field 'tvErrorMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ivVoiceCall, "field 'ivVoiceCall' and method 'onVoiceCallClick'");
    target.ivVoiceCall = Utils.castView(view, R.id.ivVoiceCall, "field 'ivVoiceCall'", AppCompatImageView.class);
    ivVoiceCallView = view;
    // The listener captures the final target, so the activity stays reachable from this view until
    // unbind removes the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // DebouncingOnClickListener calls doClick only for a click that does not come right after
        // another, so a quick double tap starts one voice call.
        target.onVoiceCallClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivVideoCall, "field 'ivVideoCall' and method 'onVideoCallClick'");
    target.ivVideoCall = Utils.castView(view, R.id.ivVideoCall, "field 'ivVideoCall'", AppCompatImageView.class);
    ivVideoCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVideoCallClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivMessage, "field 'ivMessage' and method 'onMessageClick'");
    target.ivMessage = Utils.castView(view, R.id.ivMessage, "field 'ivMessage'", AppCompatImageView.class);
    ivMessageView = view;
    // Debounced like the call icons, so a double tap opens the conversation once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMessageClick();
      }
    });
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tvSubTitle, "field 'tvSubTitle'", TextView.class);
    target.pbUpdate = Utils.findRequiredViewAsType(source, R.id.pbUpdateChats, "field 'pbUpdate'", ProgressBar.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.tbPMChat, "field 'toolbar'", Toolbar.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.ivProfile = Utils.findRequiredViewAsType(source, R.id.ivProfile, "field 'ivProfile'", CircularImageView.class);
    // The retry banner serves both as a field and as the click target.
    view = Utils.findRequiredView(source, R.id.tvRetry, "field 'tvRetry' and method 'onRetryClick'");
    target.tvRetry = Utils.castView(view, R.id.tvRetry, "field 'tvRetry'", TextView.class);
    tvRetryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRetryClick();
      }
    });
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.reload, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.shimmerViewContainer = Utils.findRequiredViewAsType(source, R.id.shimmerViewContainer, "field 'shimmerViewContainer'", ShimmerFrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local so this.target can be cleared before the activity's fields are nulled
    // through the copy.
    CallHistoryActivity target = this.target;
    // A second unbind finds target already null and throws instead of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's fields drops its references to the views, so the view tree is not
    // held through the activity after unbind.
    target.mRecyclerView = null;
    target.headerView = null;
    target.callOptionsView = null;
    target.noCallHistoryErrorView = null;
    target.ivError = null;
    target.tvErrorMessage = null;
    target.ivVoiceCall = null;
    target.ivVideoCall = null;
    target.ivMessage = null;
    target.tvSubTitle = null;
    target.pbUpdate = null;
    target.toolbar = null;
    target.tvTitle = null;
    target.ivProfile = null;
    target.tvRetry = null;
    target.swipeRefreshLayout = null;
    target.shimmerViewContainer = null;

    // The listeners hold the activity through the captured target, so they are removed here to
    // drop that reference; all four views are non-null, because the constructor either set each
    // one or threw.
    ivVoiceCallView.setOnClickListener(null);
    ivVoiceCallView = null;
    ivVideoCallView.setOnClickListener(null);
    ivVideoCallView = null;
    ivMessageView.setOnClickListener(null);
    ivMessageView = null;
    tvRetryView.setOnClickListener(null);
    tvRetryView = null;
  }
}
