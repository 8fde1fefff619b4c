/*
 * Binds CallListFragment's annotated fields to views in the inflated layout, and removes them
 * later. The constructor runs during ButterKnife.bind in onCreateView: it finds each view by id,
 * checks its type, assigns the field, and wires the retry view's click to onRetryClick. unbind
 * clears the fields and the listener.
 */
package com.norrerex.callsdk;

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

import com.facebook.shimmer.ShimmerFrameLayout;

public class CallListFragment_ViewBinding implements Unbinder {
  private CallListFragment target;

  private View tvRetryView;

  @UiThread
  public CallListFragment_ViewBinding(final CallListFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has a different type; the
    // quoted text names the field in that error.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.pbUpdate = Utils.findRequiredViewAsType(source, R.id.update_progress, "field 'pbUpdate'", ProgressBar.class);
    // The retry view is looked up untyped first, because it is needed both as the TextView field
    // and as a plain View for the click listener kept below.
    view = Utils.findRequiredView(source, R.id.retry, "field 'tvRetry' and method 'onRetryClick'");
    target.tvRetry = Utils.castView(view, R.id.retry, "field 'tvRetry'", TextView.class);
    tvRetryView = view;
    // DebouncingOnClickListener ignores a click that follows another too quickly, so a double tap
    // starts one retry.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRetryClick();
      }
    });
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.noCallLogErrorView = Utils.findRequiredView(source, R.id.message_layout, "field 'noCallLogErrorView'");
    target.ivError = Utils.findRequiredViewAsType(source, R.id.error_icon, "field 'ivError'", ImageView.class);
    target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'tvErrorMessage'", TextView.class);
    target.shimmerViewContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_view_container, "field 'shimmerViewContainer'", ShimmerFrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CallListFragment target = this.target;
    // Unbinding twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.pbUpdate = null;
    target.tvRetry = null;
    target.swipeRefreshLayout = null;
    target.noCallLogErrorView = null;
    target.ivError = null;
    target.tvErrorMessage = null;
    target.shimmerViewContainer = null;

    // The listener is removed so the view no longer holds a reference back to the fragment.
    tvRetryView.setOnClickListener(null);
    tvRetryView = null;
  }
}
