/*
 * Binds GroupsListFragment's annotated view fields to views found by id in the inflated layout and
 * sends taps on the retry view to onRetryClick. The constructor does every lookup; unbind clears
 * each field and the click listener and may run only once.
 */
package com.norrerex.uisdk.groups;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.facebook.shimmer.ShimmerFrameLayout;

public class GroupsListFragment_ViewBinding implements Unbinder {
  private GroupsListFragment target;

  /**
   * Kept so that unbind can detach the click listener.
   */
  private View retryView;

  @UiThread
  public GroupsListFragment_ViewBinding(final GroupsListFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws when the id is missing or the view has the wrong type, so a
    // layout mismatch fails at bind time.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.shimmerRecyclerView = Utils.findRequiredViewAsType(source, R.id.shimmer_recycler_view, "field 'shimmerRecyclerView'", RecyclerView.class);
    target.pbUpdate = Utils.findRequiredViewAsType(source, R.id.update_progress, "field 'pbUpdate'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.retry, "field 'tvRetry' and method 'onRetryClick'");
    target.tvRetry = Utils.castView(view, R.id.retry, "field 'tvRetry'", TextView.class);
    retryView = view;
    // The debouncing listener drops taps that arrive in quick succession, so one tap starts only
    // one retry.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRetryClick();
      }
    });
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.noChatErrorView = Utils.findRequiredView(source, R.id.message_layout, "field 'noChatErrorView'");
    target.ivError = Utils.findRequiredViewAsType(source, R.id.error_icon, "field 'ivError'", ImageView.class);
    target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'tvErrorMessage'", TextView.class);
    target.shimmerViewContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_group_container, "field 'shimmerViewContainer'", ShimmerFrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupsListFragment target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.shimmerRecyclerView = null;
    target.pbUpdate = null;
    target.tvRetry = null;
    target.swipeRefreshLayout = null;
    target.noChatErrorView = null;
    target.ivError = null;
    target.tvErrorMessage = null;
    target.shimmerViewContainer = null;

    retryView.setOnClickListener(null);
    retryView = null;
  }
}
