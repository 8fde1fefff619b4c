/*
 * Binds BlockedContactsActivity's three view fields by id from a root view and clears them again
 * on unbind. The one-argument constructor searches the activity's window decor view, so binding
 * works only after setContentView has run.
 */
package com.norrerex.uisdk.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;

public class BlockedContactsActivity_ViewBinding implements Unbinder {
  private BlockedContactsActivity target;

  @UiThread
  public BlockedContactsActivity_ViewBinding(BlockedContactsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BlockedContactsActivity_ViewBinding(BlockedContactsActivity target, View source) {
    this.target = target;

    target.imageTitleView = Utils.findRequiredView(source, R.id.imageTitleView, "field 'imageTitleView'");
    target.toolBarContainer = Utils.findRequiredView(source, R.id.toolbar_container, "field 'toolBarContainer'");
    // findRequiredViewAsType also checks that the view is a Toolbar. A missing id or a wrong type
    // fails here, with the quoted field name in the message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BlockedContactsActivity target = this.target;
    // A second unbind throws, because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageTitleView = null;
    target.toolBarContainer = null;
    target.toolbar = null;
  }
}
