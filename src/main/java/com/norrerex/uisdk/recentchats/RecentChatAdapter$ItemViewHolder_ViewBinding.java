/*
 * Binds the six views of a recent-chat row to the fields of RecentChatAdapter.ItemViewHolder, and
 * releases them later. The constructor looks up each view by id under the row's root view and
 * assigns it to the holder. unbind drops the held target first, then nulls every bound field, so
 * the holder no longer refers to those views.
 */
package com.norrerex.uisdk.recentchats;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.ui.CircularImageView;

public class RecentChatAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and set to null by unbind.
   */
  private RecentChatAdapter.ItemViewHolder target;

  @UiThread
  public RecentChatAdapter$ItemViewHolder_ViewBinding(RecentChatAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    // Throws if a view is missing or has another type; the quoted field name appears in that
    // error.
    target.ivProfile = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'ivProfile'", CircularImageView.class);
    // The online dot is bound as a CircularImageView, the same type as the profile picture.
    target.ivOnlineIcon = Utils.findRequiredViewAsType(source, R.id.online_icon, "field 'ivOnlineIcon'", CircularImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'tvTitle'", TextView.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.chatMessage, "field 'tvMessage'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.conversationTime, "field 'tvTime'", TextView.class);
    // The view with id callStatus is bound to tvUnreadCount, which shows the row's unread count.
    target.tvUnreadCount = Utils.findRequiredViewAsType(source, R.id.callStatus, "field 'tvUnreadCount'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local so the field can be cleared before the views are released.
    RecentChatAdapter.ItemViewHolder target = this.target;
    // Bindings can be cleared only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivProfile = null;
    target.ivOnlineIcon = null;
    target.tvTitle = null;
    target.tvMessage = null;
    target.tvTime = null;
    target.tvUnreadCount = null;
  }
}
