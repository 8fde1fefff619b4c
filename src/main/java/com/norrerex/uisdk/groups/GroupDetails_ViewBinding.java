/*
 * Binds every view of the GroupDetails screen and attaches click handlers for the group image, the
 * group details card and the add-members block. Every lookup is required, so a missing view or one
 * of the wrong type throws when binding. Clicks go through DebouncingOnClickListener, which drops
 * rapid repeat clicks before calling the target's handler. The three clickable views are also kept
 * in fields of their own, so unbind can detach their listeners after the target's fields have been
 * cleared; calling unbind twice throws.
 */
package com.norrerex.uisdk.groups;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.ui.search.MaterialSearchView;

public class GroupDetails_ViewBinding implements Unbinder {
  private GroupDetails target;

  /**
   * This and the next two fields keep the clickable views so unbind can remove their listeners.
   */
  private View view7f0b00c3;

  private View view7f0b00be;

  private View view7f0b0025;

  @UiThread
  public GroupDetails_ViewBinding(GroupDetails target) {
    // Uses the window's decor view as the search root, so the target's content view must be set
    // before binding or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupDetails_ViewBinding(final GroupDetails target, View source) {
    this.target = target;

    View view;
    target.rootView = Utils.findRequiredView(source, R.id.activity_group_details, "field 'rootView'");
    target.separatorView = Utils.findRequiredView(source, R.id.separator, "field 'separatorView'");
    target.memberBlock = Utils.findRequiredView(source, R.id.groupMembersBlock, "field 'memberBlock'");
    target.errorView = Utils.findRequiredView(source, R.id.message_layout, "field 'errorView'");
    target.toolbarContainer = Utils.findRequiredView(source, R.id.toolbar_container, "field 'toolbarContainer'");
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The description names both the field and the click method, and appears in the exception text
    // if the view is missing.
    view = Utils.findRequiredView(source, R.id.group_image, "field 'ivGroup' and method 'onGroupImageClick'");
    // Checks that the found view is a CircularImageView before assigning it, throwing otherwise.
    target.ivGroup = Utils.castView(view, R.id.group_image, "field 'ivGroup'", CircularImageView.class);
    view7f0b00c3 = view;
    // The handler calls the target captured at bind time; after unbind it is detached, so it can
    // no longer reach the target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGroupImageClick();
      }
    });
    target.ivAddMembersIcon = Utils.findRequiredViewAsType(source, R.id.addMembersIcon, "field 'ivAddMembersIcon'", ImageView.class);
    target.ivErrorIcon = Utils.findRequiredViewAsType(source, R.id.error_icon, "field 'ivErrorIcon'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.group_title, "field 'tvTitle'", TextView.class);
    target.tvLastActiveTime = Utils.findRequiredViewAsType(source, R.id.last_active_time, "field 'tvLastActiveTime'", TextView.class);
    target.tvNotGroupMember = Utils.findRequiredViewAsType(source, R.id.not_member, "field 'tvNotGroupMember'", TextView.class);
    target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'tvErrorMessage'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.membersRecyclerView, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.groupDetails, "field 'cvGroupDetails' and method 'onChangeGroupNameClick'");
    target.cvGroupDetails = Utils.castView(view, R.id.groupDetails, "field 'cvGroupDetails'", CardView.class);
    view7f0b00be = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeGroupNameClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_members, "field 'llAddMembersBlock' and method 'onAddMembersClick'");
    target.llAddMembersBlock = Utils.castView(view, R.id.add_members, "field 'llAddMembersBlock'", LinearLayout.class);
    view7f0b0025 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddMembersClick();
      }
    });
    target.pbLoading = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'pbLoading'", ProgressBar.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", MaterialSearchView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupDetails target = this.target;
    // A second unbind throws, since the first already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.separatorView = null;
    target.memberBlock = null;
    target.errorView = null;
    target.toolbarContainer = null;
    target.toolbar = null;
    target.ivGroup = null;
    target.ivAddMembersIcon = null;
    target.ivErrorIcon = null;
    target.tvTitle = null;
    target.tvLastActiveTime = null;
    target.tvNotGroupMember = null;
    target.tvErrorMessage = null;
    target.recyclerView = null;
    target.cvGroupDetails = null;
    target.llAddMembersBlock = null;
    target.pbLoading = null;
    target.searchView = null;

    // Listeners are removed through the stored views because the target's own fields were nulled
    // just above.
    view7f0b00c3.setOnClickListener(null);
    view7f0b00c3 = null;
    view7f0b00be.setOnClickListener(null);
    view7f0b00be = null;
    view7f0b0025.setOnClickListener(null);
    view7f0b0025 = null;
  }
}
