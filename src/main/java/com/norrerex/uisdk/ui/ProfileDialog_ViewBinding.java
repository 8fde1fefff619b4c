/*
 * Connects ProfileDialog's annotated fields to views found by id and routes taps on the picture,
 * message icon and info icon to the dialog's three click handlers. A lookup fails with an
 * exception naming the field when its id is absent from the layout. The three clickable views are
 * kept in fields so unbind can detach their listeners after clearing the dialog's view references,
 * and unbind may run only once.
 */
package com.norrerex.uisdk.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;

public class ProfileDialog_ViewBinding implements Unbinder {
  private ProfileDialog target;

  private View view2131427660;

  private View view2131427596;

  private View view2131427548;

  @UiThread
  public ProfileDialog_ViewBinding(ProfileDialog target) {
    // Searches the dialog's decor view, so the dialog's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileDialog_ViewBinding(final ProfileDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.profile_image, "field 'ivPreview' and method 'onProfileImageClick'");
    target.ivPreview = Utils.castView(view, R.id.profile_image, "field 'ivPreview'", ImageView.class);
    view2131427660 = view;
    // DebouncingOnClickListener ignores further taps until a runnable posted on the first tap
    // re-enables it, so rapid taps do not run a handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProfileImageClick();
      }
    });
    target.ivPlaceHolder = Utils.findRequiredViewAsType(source, R.id.placeholder, "field 'ivPlaceHolder'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.message_icon, "field 'ivMessage' and method 'onMessageClick'");
    target.ivMessage = Utils.castView(view, R.id.message_icon, "field 'ivMessage'", ImageView.class);
    view2131427596 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMessageClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.info_icon, "field 'ivInfo' and method 'onInfoClick'");
    target.ivInfo = Utils.castView(view, R.id.info_icon, "field 'ivInfo'", ImageView.class);
    view2131427548 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInfoClick();
      }
    });
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.pbPreview = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'pbPreview'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileDialog target = this.target;
    // A second unbind throws, since target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivPreview = null;
    target.ivPlaceHolder = null;
    target.ivMessage = null;
    target.ivInfo = null;
    target.tvTitle = null;
    target.pbPreview = null;

    // Listeners are removed through the kept views because the dialog's own fields were already
    // nulled above.
    view2131427660.setOnClickListener(null);
    view2131427660 = null;
    view2131427596.setOnClickListener(null);
    view2131427596 = null;
    view2131427548.setOnClickListener(null);
    view2131427548 = null;
  }
}
