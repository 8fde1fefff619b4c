/*
 * Connects UserProfile's thirteen view fields to views found by id in a root view, and sends
 * clicks on six of them to the matching handler methods. Each clickable view is fetched once,
 * stored both in the target field and in a private field here, and given a
 * DebouncingOnClickListener that calls the handler on the target. unbind clears the target's
 * fields, then uses the private fields to remove each click listener, and may be called only once.
 */
package com.norrerex.uisdk.settings;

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
import com.norrerex.uisdk.ui.CircularImageView;

public class UserProfile_ViewBinding implements Unbinder {
  private UserProfile target;

  /**
   * These six fields hold the clickable views, so unbind can detach their listeners after the
   * target's fields are already nulled.
   */
  private View view2131427861;

  private View view2131427732;

  private View view2131427864;

  private View view2131427857;

  private View view2131427846;

  private View view2131427397;

  @UiThread
  public UserProfile_ViewBinding(UserProfile target) {
    // The decor view covers the whole window, so this form needs setContentView to have run before
    // binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserProfile_ViewBinding(final UserProfile target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the quoted description when the id is absent, so a layout
    // missing any of these views fails at bind time rather than on first click.
    view = Utils.findRequiredView(source, R.id.view_profile, "field 'profileView' and method 'onViewProfileClick'");
    target.profileView = view;
    view2131427861 = view;
    // Clicks reach onViewProfileClick on the target through this listener. The same pattern
    // repeats for the other five clickable views.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewProfileClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.send_message, "field 'messageView' and method 'onSendMessageClick'");
    target.messageView = view;
    view2131427732 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessageClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.voice_call_view, "field 'voiceCallView' and method 'onVoiceCallClick'");
    target.voiceCallView = view;
    view2131427864 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVoiceCallClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.video_call_view, "field 'videoCallView' and method 'onVideoCallClick'");
    target.videoCallView = view;
    view2131427857 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoCallClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.user_image_view, "field 'ivUserImage' and method 'onProfileImageClick'");
    // The image view is found once as a plain View, which receives the listener, then cast to
    // CircularImageView for the field. A wrong view type fails here.
    target.ivUserImage = Utils.castView(view, R.id.user_image_view, "field 'ivUserImage'", CircularImageView.class);
    view2131427846 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProfileImageClick();
      }
    });
    // These four icons are bound for tinting only and get no listener.
    target.ivViewProfile = Utils.findRequiredViewAsType(source, R.id.image_view_profile, "field 'ivViewProfile'", ImageView.class);
    target.ivSendMessage = Utils.findRequiredViewAsType(source, R.id.image_view_message, "field 'ivSendMessage'", ImageView.class);
    target.ivVoiceCall = Utils.findRequiredViewAsType(source, R.id.voice_call_icon, "field 'ivVoiceCall'", ImageView.class);
    target.ivVideoCall = Utils.findRequiredViewAsType(source, R.id.video_call_icon, "field 'ivVideoCall'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btnBack, "field 'ivBack' and method 'onBackButtonClick'");
    // Same pattern as the avatar: one lookup serves the listener and the ImageView field.
    target.ivBack = Utils.castView(view, R.id.btnBack, "field 'ivBack'", ImageView.class);
    view2131427397 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackButtonClick();
      }
    });
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.user_name_view, "field 'tvUserName'", TextView.class);
    target.tvUserStatus = Utils.findRequiredViewAsType(source, R.id.user_status, "field 'tvUserStatus'", TextView.class);
    target.pbLoading = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'pbLoading'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserProfile target = this.target;
    // Throws on a second call, because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileView = null;
    target.messageView = null;
    target.voiceCallView = null;
    target.videoCallView = null;
    target.ivUserImage = null;
    target.ivViewProfile = null;
    target.ivSendMessage = null;
    target.ivVoiceCall = null;
    target.ivVideoCall = null;
    target.ivBack = null;
    target.tvUserName = null;
    target.tvUserStatus = null;
    target.pbLoading = null;

    // Each stored view loses its listener, so the listeners, which capture target, no longer reach
    // the activity.
    view2131427861.setOnClickListener(null);
    view2131427861 = null;
    view2131427732.setOnClickListener(null);
    view2131427732 = null;
    view2131427864.setOnClickListener(null);
    view2131427864 = null;
    view2131427857.setOnClickListener(null);
    view2131427857 = null;
    view2131427846.setOnClickListener(null);
    view2131427846 = null;
    view2131427397.setOnClickListener(null);
    view2131427397 = null;
  }
}
