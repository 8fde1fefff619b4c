/*
 * Looks up the four views of a group row inside the row's inflated layout, assigns them to the
 * holder's fields, and clears those fields again on unbind. Each lookup is optional, so a view
 * absent from the layout leaves its field null instead of throwing; callers such as the adapter's
 * cleanup must therefore null-check these fields.
 */
package com.norrerex.uisdk.groups;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.ui.CircularImageView;

public class GroupChatAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private GroupChatAdapter.ItemViewHolder target;

  @UiThread
  public GroupChatAdapter$ItemViewHolder_ViewBinding(GroupChatAdapter.ItemViewHolder target,
      View source) {
    // Kept so unbind can reach the same holder, and nulled there so a second unbind is detected.
    this.target = target;

    target.ivGroupIcon = Utils.findOptionalViewAsType(source, R.id.group_image, "field 'ivGroupIcon'", CircularImageView.class);
    target.tvGroupTitle = Utils.findOptionalViewAsType(source, R.id.group_title, "field 'tvGroupTitle'", TextView.class);
    target.tvLastActiveTime = Utils.findOptionalViewAsType(source, R.id.activeTime, "field 'tvLastActiveTime'", TextView.class);
    target.tvGroupMembers = Utils.findOptionalViewAsType(source, R.id.groupMembers, "field 'tvGroupMembers'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupChatAdapter.ItemViewHolder target = this.target;
    // Calling unbind twice throws, because the first call already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivGroupIcon = null;
    target.tvGroupTitle = null;
    target.tvLastActiveTime = null;
    target.tvGroupMembers = null;
  }
}
