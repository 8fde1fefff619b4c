/*
 * Puts the toolbar and recycler view found by id in the activity's two fields, and clears them
 * again on unbind. The constructor fills both fields from the source view; unbind nulls them and
 * the stored target, so it must follow a constructor and can run only once.
 */
package com.norrerex.uisdk.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;

public class VideoResolutionsActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled; null once unbind has run.
   */
  private VideoResolutionsActivity target;

  @UiThread
  public VideoResolutionsActivity_ViewBinding(VideoResolutionsActivity target) {
    // Looks views up from the whole window, so it must run after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VideoResolutionsActivity_ViewBinding(VideoResolutionsActivity target, View source) {
    this.target = target;

    // The quoted field name only labels the exception thrown when the view is missing or of
    // another type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoResolutionsActivity target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.mRecyclerView = null;
  }
}
