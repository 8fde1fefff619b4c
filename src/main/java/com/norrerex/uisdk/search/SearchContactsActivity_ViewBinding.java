package com.norrerex.uisdk.search;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.ui.search.MaterialSearchView;
import com.facebook.shimmer.ShimmerFrameLayout;

/**
 * Binds SearchContactsActivity's view fields and its send click to the search screen's views, and
 * releases them in unbind.
 */
public class SearchContactsActivity_ViewBinding implements Unbinder {
  private SearchContactsActivity target;

  /**
   * Kept only so unbind can detach the click listener from the send view.
   */
  private View ivSentIconView;

  /**
   * Uses the window's decor view as the root, so it must run after setContentView.
   */
  @UiThread
  public SearchContactsActivity_ViewBinding(SearchContactsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup is required. A missing id or a view of the wrong type throws at once, and the
   * quoted description names the field in the error.
   */
  @UiThread
  public SearchContactsActivity_ViewBinding(final SearchContactsActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_bar, "field 'searchView'", MaterialSearchView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview_list, "field 'recyclerView'", RecyclerView.class);
    target.errorView = Utils.findRequiredView(source, R.id.error_view, "field 'errorView'");
    target.ivErrorIcon = Utils.findRequiredViewAsType(source, R.id.iv_error_icon, "field 'ivErrorIcon'", ImageView.class);
    target.tvError = Utils.findRequiredViewAsType(source, R.id.tv_error, "field 'tvError'", TextView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.shimmerViewContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_view_container, "field 'shimmerViewContainer'", ShimmerFrameLayout.class);
    target.toolbarContainer = Utils.findRequiredView(source, R.id.create_group_header_container, "field 'toolbarContainer'");
    target.selectedChatView = Utils.findRequiredView(source, R.id.selected_chat_view, "field 'selectedChatView'");
    // The send view serves both as a field and as the click target.
    view = Utils.findRequiredView(source, R.id.iv_send_icon, "field 'ivSentIcon' and method 'onSendClick'");
    target.ivSentIcon = Utils.castView(view, R.id.iv_send_icon, "field 'ivSentIcon'", ImageView.class);
    ivSentIconView = view;
    // The debouncing listener drops a click that arrives right after another, so a double tap
    // sends once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendClick();
      }
    });
    target.selectedRecyclerView = Utils.findRequiredViewAsType(source, R.id.selected_recycler_view, "field 'selectedRecyclerView'", RecyclerView.class);
    target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
  }

  /**
   * Callable only once. A second call throws because target has already been cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    SearchContactsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.searchView = null;
    target.recyclerView = null;
    target.errorView = null;
    target.ivErrorIcon = null;
    target.tvError = null;
    target.swipeRefreshLayout = null;
    target.shimmerViewContainer = null;
    target.toolbarContainer = null;
    target.selectedChatView = null;
    target.ivSentIcon = null;
    target.selectedRecyclerView = null;
    target.divider = null;

    // Removes the listener that holds target, so the send view no longer references the activity.
    ivSentIconView.setOnClickListener(null);
    ivSentIconView = null;
  }
}
