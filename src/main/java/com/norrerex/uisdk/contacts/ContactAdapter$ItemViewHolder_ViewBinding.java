/*
 * Fills the five view fields of a ContactAdapter.ItemViewHolder from a row view by resource id,
 * and unbind sets them back to null so the holder stops keeping those views.
 */
package com.norrerex.uisdk.contacts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.ui.CircularImageView;

public class ContactAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  /**
   * Becomes null on unbind, which is how a second unbind is detected.
   */
  private ContactAdapter.ItemViewHolder target;

  @UiThread
  public ContactAdapter$ItemViewHolder_ViewBinding(ContactAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    // Throws if a view is missing or has another type; the quoted field name appears in that
    // error.
    target.ivProfile = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'ivProfile'", CircularImageView.class);
    target.ivStatus = Utils.findRequiredViewAsType(source, R.id.online_icon, "field 'ivStatus'", CircularImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'tvName'", TextView.class);
    // The message and time views must be present in the layout even though ItemViewHolder hides
    // them right after binding.
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.chatMessage, "field 'tvMessage'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.conversationTime, "field 'tvTime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactAdapter.ItemViewHolder target = this.target;
    // Bindings can be cleared only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the holder's fields are cleared; the views themselves are left as they are.
    target.ivProfile = null;
    target.ivStatus = null;
    target.tvName = null;
    target.tvMessage = null;
    target.tvTime = null;
  }
}
