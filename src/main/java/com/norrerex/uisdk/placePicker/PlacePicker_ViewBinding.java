/*
 * Binds a PlacePicker's view fields to the views with matching ids under a source view, and sends
 * clicks on the send-location view to the picker's onSendLocationClick. Each lookup is required,
 * so a missing id or a view of the wrong type makes the constructor throw an exception that names
 * the field. unbind nulls every bound field, detaches the click listener and clears the target, so
 * a binding can be unbound only once.
 */
package com.norrerex.uisdk.placePicker;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.ui.search.MaterialSearchView;

public class PlacePicker_ViewBinding implements Unbinder {
  private PlacePicker target;

  /**
   * Kept apart from the target's tvSendLocation field so unbind can still reach the view and
   * detach its listener after that field has been nulled.
   */
  private View sendLocationView;

  @UiThread
  public PlacePicker_ViewBinding(PlacePicker target) {
    // With no source given, the whole window's decor view is searched, so the picker's content
    // view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PlacePicker_ViewBinding(final PlacePicker target, View source) {
    this.target = target;

    View view;
    target.rootView = Utils.findRequiredView(source, R.id.rootView, "field 'rootView'");
    target.persistentBottomSheet = Utils.findRequiredView(source, R.id.bottomsheet, "field 'persistentBottomSheet'");
    target.toolbarContainer = Utils.findRequiredView(source, R.id.toolbar_container, "field 'toolbarContainer'");
    target.noResultsErrorView = Utils.findRequiredView(source, R.id.message_layout, "field 'noResultsErrorView'");
    target.mapView = Utils.findRequiredView(source, R.id.mapView, "field 'mapView'");
    target.ivError = Utils.findRequiredViewAsType(source, R.id.error_icon, "field 'ivError'", ImageView.class);
    target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'tvErrorMessage'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", MaterialSearchView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.tvSelectLocation = Utils.findRequiredViewAsType(source, R.id.selectLocation, "field 'tvSelectLocation'", TextView.class);
    // Looked up as a plain View first so the same instance can be cast into the field and also
    // given the click listener.
    view = Utils.findRequiredView(source, R.id.sendLocation, "field 'tvSendLocation' and method 'onSendLocationClick'");
    target.tvSendLocation = Utils.castView(view, R.id.sendLocation, "field 'tvSendLocation'", TextView.class);
    sendLocationView = view;
    // The debouncing listener drops further clicks until the main thread has handled the first, so
    // a quick double tap calls onSendLocationClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSendLocationClick();
      }
    });
    target.loadingProgress = Utils.findRequiredViewAsType(source, R.id.loadingProgress, "field 'loadingProgress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlacePicker target = this.target;
    // A second unbind fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.persistentBottomSheet = null;
    target.toolbarContainer = null;
    target.noResultsErrorView = null;
    target.mapView = null;
    target.ivError = null;
    target.tvErrorMessage = null;
    target.toolbar = null;
    target.searchView = null;
    target.recyclerView = null;
    target.tvSelectLocation = null;
    target.tvSendLocation = null;
    target.loadingProgress = null;

    sendLocationView.setOnClickListener(null);
    sendLocationView = null;
  }
}
