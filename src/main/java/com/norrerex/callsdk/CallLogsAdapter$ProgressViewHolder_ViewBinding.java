/*
 * Binds and releases the spinner and retry label of the load-more row holder with the same
 * pattern: fields are filled from the row's view by id and type, and a single unbind nulls them.
 */
package com.norrerex.callsdk;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CallLogsAdapter$ProgressViewHolder_ViewBinding implements Unbinder {
  private CallLogsAdapter.ProgressViewHolder target;

  @UiThread
  public CallLogsAdapter$ProgressViewHolder_ViewBinding(CallLogsAdapter.ProgressViewHolder target,
      View source) {
    this.target = target;

    // A missing id or a mismatched view type throws here instead of leaving the field null.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.tvRetry = Utils.findRequiredViewAsType(source, R.id.load_more_retry, "field 'tvRetry'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CallLogsAdapter.ProgressViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.tvRetry = null;
  }
}
