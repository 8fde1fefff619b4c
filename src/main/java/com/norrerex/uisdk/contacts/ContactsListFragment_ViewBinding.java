/*
 * Looks up the fragment's views by id inside a source view, stores them in the fragment's fields,
 * and routes clicks on the retry view to the fragment's onRetryClick. The constructor needs the
 * inflated layout as source. unbind later clears every field it set and detaches the click
 * listener, and it may be called only once.
 */
package com.norrerex.uisdk.contacts;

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

public class ContactsListFragment_ViewBinding implements Unbinder {
  private ContactsListFragment target;

  /**
   * Kept apart from the fragment's tvRetry field so that unbind can still reach the view to detach
   * its listener after the fragment's fields are nulled.
   */
  private View tvRetryView;

  @UiThread
  public ContactsListFragment_ViewBinding(final ContactsListFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing from source, and the quoted text names the
    // field in the message; the typed variants also check the view's class.
    target.errorView = Utils.findRequiredView(source, R.id.message_layout, "field 'errorView'");
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.pbUpdate = Utils.findRequiredViewAsType(source, R.id.update_progress, "field 'pbUpdate'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.retry, "field 'tvRetry' and method 'onRetryClick'");
    target.tvRetry = Utils.castView(view, R.id.retry, "field 'tvRetry'", TextView.class);
    tvRetryView = view;
    // The debouncing listener drops a click that arrives right after another, so a quick double
    // tap calls onRetryClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRetryClick();
      }
    });
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.ivError = Utils.findRequiredViewAsType(source, R.id.error_icon, "field 'ivError'", ImageView.class);
    target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'tvErrorMessage'", TextView.class);
    target.shimmerTopContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_top_container, "field 'shimmerTopContainer'", ShimmerFrameLayout.class);
    target.shimmerOnlineContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_online_view_container, "field 'shimmerOnlineContainer'", ShimmerFrameLayout.class);
    target.shimmerHeaderContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_header_container, "field 'shimmerHeaderContainer'", ShimmerFrameLayout.class);
    target.shimmerMainContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_view_container, "field 'shimmerMainContainer'", ShimmerFrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactsListFragment target = this.target;
    // target is nulled before the fields are cleared, so a second unbind finds null and throws
    // instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.errorView = null;
    target.mRecyclerView = null;
    target.pbUpdate = null;
    target.tvRetry = null;
    target.swipeRefreshLayout = null;
    target.ivError = null;
    target.tvErrorMessage = null;
    target.shimmerTopContainer = null;
    target.shimmerOnlineContainer = null;
    target.shimmerHeaderContainer = null;
    target.shimmerMainContainer = null;

    // Removing the listener drops the anonymous listener's reference to the fragment that the
    // retry view would otherwise keep.
    tvRetryView.setOnClickListener(null);
    tvRetryView = null;
  }
}
