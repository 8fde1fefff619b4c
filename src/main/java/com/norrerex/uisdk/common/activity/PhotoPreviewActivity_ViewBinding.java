/*
 * Wires PhotoPreviewActivity's annotated view fields to the views with matching ids, and clears
 * them again on unbind. The one-argument constructor searches from the window's decor view, so it
 * works once the content view is set. The two-argument form takes any root view. Each lookup is
 * required and carries the field's description for the failure message when the view cannot be
 * bound.
 */
package com.norrerex.uisdk.common.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.ui.CircleProgressBar;
import com.norrerex.uisdk.ui.TouchImageView;

public class PhotoPreviewActivity_ViewBinding implements Unbinder {
  private PhotoPreviewActivity target;

  @UiThread
  public PhotoPreviewActivity_ViewBinding(PhotoPreviewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PhotoPreviewActivity_ViewBinding(PhotoPreviewActivity target, View source) {
    this.target = target;

    // actionButtons and downloadView are used only for visibility, so they are bound as plain
    // View. The other fields are cast to their declared types.
    target.actionButtons = Utils.findRequiredView(source, R.id.buttonsLayout, "field 'actionButtons'");
    target.downloadView = Utils.findRequiredView(source, R.id.downloadView, "field 'downloadView'");
    target.ivVideoPlay = Utils.findRequiredViewAsType(source, R.id.play_button, "field 'ivVideoPlay'", ImageView.class);
    target.ivNavigationBack = Utils.findRequiredViewAsType(source, R.id.navigation_back, "field 'ivNavigationBack'", ImageView.class);
    target.ivMainImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'ivMainImage'", TouchImageView.class);
    target.tvCancel = Utils.findRequiredViewAsType(source, R.id.cancel_action, "field 'tvCancel'", TextView.class);
    target.tvChoose = Utils.findRequiredViewAsType(source, R.id.choose_button, "field 'tvChoose'", TextView.class);
    target.tvDownload = Utils.findRequiredViewAsType(source, R.id.download, "field 'tvDownload'", TextView.class);
    target.pbDownload = Utils.findRequiredViewAsType(source, R.id.downloadProgress, "field 'pbDownload'", CircleProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoPreviewActivity target = this.target;
    // A second unbind throws. The target reference is cleared before the fields are nulled, so
    // this object no longer holds the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionButtons = null;
    target.downloadView = null;
    target.ivVideoPlay = null;
    target.ivNavigationBack = null;
    target.ivMainImage = null;
    target.tvCancel = null;
    target.tvChoose = null;
    target.tvDownload = null;
    target.pbDownload = null;
  }
}
