/*
 * Fills the activity's view fields from the inflated layout by resource id and clears them again
 * on unbind. The one-argument constructor uses the window's decor view as the root, so it needs
 * setContentView to have run first, as onCreate does before ButterKnife.bind. unbind nulls every
 * field and drops the target; calling it a second time throws IllegalStateException.
 */
package com.norrerex.uisdk;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.ui.CustomViewPager;
import com.norrerex.uisdk.ui.bottomNavigationBar.BottomNavigationBar;
import com.norrerex.uisdk.ui.fab.CustomFloatingActionButton;
import com.norrerex.uisdk.ui.fab.FloatingActionMenu;

public class NorrerexMainActivity_ViewBinding implements Unbinder {
  private NorrerexMainActivity target;

  @UiThread
  public NorrerexMainActivity_ViewBinding(NorrerexMainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NorrerexMainActivity_ViewBinding(NorrerexMainActivity target, View source) {
    this.target = target;

    // The findRequired helpers throw when an id is missing or the view has the wrong type, so a
    // layout without one of these views fails at bind time instead of leaving a null field.
    target.headerView = Utils.findRequiredView(source, R.id.searchViewLayout, "field 'headerView'");
    target.tvHome = Utils.findRequiredViewAsType(source, R.id.home_button, "field 'tvHome'", TextView.class);
    target.tvSearch = Utils.findRequiredViewAsType(source, R.id.search, "field 'tvSearch'", TextView.class);
    target.ivUserProfile = Utils.findRequiredViewAsType(source, R.id.userProfile, "field 'ivUserProfile'", CircularImageView.class);
    target.fabNewChat = Utils.findRequiredViewAsType(source, R.id.newChat, "field 'fabNewChat'", CustomFloatingActionButton.class);
    target.fabNewGroup = Utils.findRequiredViewAsType(source, R.id.createGroup, "field 'fabNewGroup'", CustomFloatingActionButton.class);
    target.fabMakeCall = Utils.findRequiredViewAsType(source, R.id.call, "field 'fabMakeCall'", CustomFloatingActionButton.class);
    target.fabMenu = Utils.findRequiredViewAsType(source, R.id.fab_menu, "field 'fabMenu'", FloatingActionMenu.class);
    target.mBottomNavigationView = Utils.findRequiredViewAsType(source, R.id.bottom_navigation, "field 'mBottomNavigationView'", BottomNavigationBar.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", CustomViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NorrerexMainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind hit the check above instead of clearing the
    // fields twice.
    this.target = null;

    target.headerView = null;
    target.tvHome = null;
    target.tvSearch = null;
    target.ivUserProfile = null;
    target.fabNewChat = null;
    target.fabNewGroup = null;
    target.fabMakeCall = null;
    target.fabMenu = null;
    target.mBottomNavigationView = null;
    target.viewPager = null;
  }
}
