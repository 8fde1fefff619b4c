/*
 * Connects the fragment's view fields to views in its inflated layout and later undoes it. The
 * constructor finds each view by id in the source view, casts it to the field's type and assigns
 * it to the target, and sends clicks on the retry view to onRetryClick. A missing view or a view
 * of the wrong type makes the lookup fail. unbind nulls the fields and the click listener and may
 * run only once per binding.
 */
package com.norrerex.uisdk.recentchats;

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

public class RecentConversationListFragment_ViewBinding implements Unbinder {
  private RecentConversationListFragment target;

  /**
   * Kept so unbind can remove the click listener after the fragment's field has been nulled.
   */
  private View tvRetryView;

  @UiThread
  public RecentConversationListFragment_ViewBinding(
      final RecentConversationListFragment target, View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.pbUpdate = Utils.findRequiredViewAsType(source, R.id.update_progress, "field 'pbUpdate'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.retry, "field 'tvRetry' and method 'onRetryClick'");
    target.tvRetry = Utils.castView(view, R.id.retry, "field 'tvRetry'", TextView.class);
    tvRetryView = view;
    // ButterKnife's debouncing listener drops clicks that follow too quickly, so a double tap
    // starts one retry.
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
    target.shimmerViewContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_view_container, "field 'shimmerViewContainer'", ShimmerFrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RecentConversationListFragment target = this.target;
    // The target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.pbUpdate = null;
    target.tvRetry = null;
    target.swipeRefreshLayout = null;
    target.noChatErrorView = null;
    target.ivError = null;
    target.tvErrorMessage = null;
    target.shimmerViewContainer = null;

    // Detaching the listener drops its reference to the fragment, so the view no longer keeps the
    // fragment alive.
    tvRetryView.setOnClickListener(null);
    tvRetryView = null;
  }
}
