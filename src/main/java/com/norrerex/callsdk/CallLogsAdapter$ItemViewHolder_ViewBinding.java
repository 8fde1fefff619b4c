/*
 * Binds the eight view fields of a call-log row holder to views in its inflated row, and releases
 * them again. The constructor looks each view up by id and type and assigns it straight into the
 * holder's fields. unbind reverses this once, nulling every field and its own reference to the
 * holder.
 */
package com.norrerex.callsdk;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.ui.CircularImageView;

public class CallLogsAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private CallLogsAdapter.ItemViewHolder target;

  @UiThread
  public CallLogsAdapter$ItemViewHolder_ViewBinding(CallLogsAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is absent from the source view or
    // the view is not of the requested type, so a layout lacking any of these ids never yields a
    // partly bound holder.
    target.ivCallTypeIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'ivCallTypeIcon'", ImageView.class);
    target.ivProfile = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'ivProfile'", CircularImageView.class);
    target.ivOnlineIcon = Utils.findRequiredViewAsType(source, R.id.online_icon, "field 'ivOnlineIcon'", CircularImageView.class);
    target.tvHeader = Utils.findRequiredViewAsType(source, R.id.header_text, "field 'tvHeader'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'tvTitle'", TextView.class);
    target.tvCallStatus = Utils.findRequiredViewAsType(source, R.id.chatMessage, "field 'tvCallStatus'", TextView.class);
    target.tvCallType = Utils.findRequiredViewAsType(source, R.id.callStatus, "field 'tvCallType'", TextView.class);
    target.tvCallTime = Utils.findRequiredViewAsType(source, R.id.conversationTime, "field 'tvCallTime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CallLogsAdapter.ItemViewHolder target = this.target;
    // Because target is cleared before the fields, a holder can be unbound only once; a second
    // call finds null here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivCallTypeIcon = null;
    target.ivProfile = null;
    target.ivOnlineIcon = null;
    target.tvHeader = null;
    target.tvTitle = null;
    target.tvCallStatus = null;
    target.tvCallType = null;
    target.tvCallTime = null;
  }
}
