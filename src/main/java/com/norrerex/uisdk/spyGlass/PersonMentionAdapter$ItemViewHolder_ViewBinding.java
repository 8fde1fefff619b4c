/*
 * Wires the mention row holder's six view fields to views found by id in the inflated row, and
 * clears them again on unbind. userInfoView and separator are taken as plain Views, and the other
 * four are cast to their fields' types.
 */
package com.norrerex.uisdk.spyGlass;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.ui.CircularImageView;

public class PersonMentionAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private PersonMentionAdapter.ItemViewHolder target;

  @UiThread
  public PersonMentionAdapter$ItemViewHolder_ViewBinding(PersonMentionAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    target.userInfoView = Utils.findRequiredView(source, R.id.user_info, "field 'userInfoView'");
    target.separator = Utils.findRequiredView(source, R.id.separator, "field 'separator'");
    target.ivUser = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'ivUser'", CircularImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'tvTitle'", TextView.class);
    target.tvMsg = Utils.findRequiredViewAsType(source, R.id.chatMessage, "field 'tvMsg'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.conversationTime, "field 'tvTime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PersonMentionAdapter.ItemViewHolder target = this.target;
    // Throws on a second call, so one binding can only be released once. The target is cleared
    // before the fields so that the check holds on any later call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userInfoView = null;
    target.separator = null;
    target.ivUser = null;
    target.tvTitle = null;
    target.tvMsg = null;
    target.tvTime = null;
  }
}
