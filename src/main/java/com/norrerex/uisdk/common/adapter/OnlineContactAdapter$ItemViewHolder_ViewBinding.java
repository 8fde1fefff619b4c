/*
 * Binds the three view fields of an OnlineContactAdapter row holder to views found by id in the
 * row, using ButterKnife's Utils, which throws if a view is missing or has another type. unbind
 * nulls those fields and the stored target, so the holder no longer refers to its views.
 */
package com.norrerex.uisdk.common.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.ui.CircularImageView;

public class OnlineContactAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private OnlineContactAdapter.ItemViewHolder target;

  @UiThread
  public OnlineContactAdapter$ItemViewHolder_ViewBinding(OnlineContactAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    target.ivUserProfile = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'ivUserProfile'", CircularImageView.class);
    target.ivOnlineIcon = Utils.findRequiredViewAsType(source, R.id.online_icon, "field 'ivOnlineIcon'", CircularImageView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.owner_name, "field 'tvUserName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OnlineContactAdapter.ItemViewHolder target = this.target;
    // A second unbind call throws here, since the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivUserProfile = null;
    target.ivOnlineIcon = null;
    target.tvUserName = null;
  }
}
