package com.norrerex.callsdk.pip;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norrerex.callsdk.R;
import com.norrerex.uisdk.ui.CircularImageView;

/**
 * Binds VideoService's view fields and click handlers to the call screen inflated as its overlay
 * window. The ids are the call screen's views that VideoService's annotations name (their values
 * pinned in values/public.xml).
 */
public class VideoService_ViewBinding implements Unbinder {
  private VideoService target;

  /**
   * Kept only so unbind can detach the click listeners. Each is named after its view's id value.
   */
  private View view7f0b004e;

  private View view7f0b0052;

  private View view7f0b0058;

  private View view7f0b004d;

  private View view7f0b004f;

  private View view7f0b0117;

  private View view7f0b0092;

  private View view7f0b01b5;

  private View view7f0b015b;

  /**
   * A service has no window of its own, so the root of the inflated layout is the only
   * constructor. Every lookup is required: a missing id or a view of the wrong type throws at
   * once, and the quoted description names the field in the error.
   */
  @UiThread
  public VideoService_ViewBinding(final VideoService target, View source) {
    this.target = target;

    // Reused for the clickable views, which need the raw view as well as the cast field.
    View view;
    view = Utils.findRequiredView(source, R.id.callHangUp, "field 'ivCallHangUp' and method 'onCallHangupClicked'");
    target.ivCallHangUp = Utils.castView(view, R.id.callHangUp, "field 'ivCallHangUp'", ImageView.class);
    view7f0b004e = view;
    // The debouncing listener drops a click that arrives right after another, so a double tap
    // acts once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallHangupClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.callPickUp, "field 'ivCallPickUp' and method 'onCallPickClicked'");
    target.ivCallPickUp = Utils.castView(view, R.id.callPickUp, "field 'ivCallPickUp'", ImageView.class);
    view7f0b0052 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallPickClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.cameraFlip, "field 'ivCameraFlip' and method 'onCameraFlipClicked'");
    target.ivCameraFlip = Utils.castView(view, R.id.cameraFlip, "field 'ivCameraFlip'", ImageView.class);
    view7f0b0058 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCameraFlipClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.callCancel, "field 'ivCancelCall' and method 'onCallCancelClicked'");
    target.ivCancelCall = Utils.castView(view, R.id.callCancel, "field 'ivCancelCall'", ImageView.class);
    view7f0b004d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallCancelClicked();
      }
    });
    target.callOptionsView = Utils.findRequiredView(source, R.id.callOptionsView, "field 'callOptionsView'");
    target.callPickCancelView = Utils.findRequiredView(source, R.id.callPickOrCancelView, "field 'callPickCancelView'");
    // The layout's root itself; findViewById also matches the view it is called on.
    target.mainView = Utils.findRequiredView(source, R.id.activity_voice_video_call, "field 'mainView'");
    view = Utils.findRequiredView(source, R.id.callMute, "field 'ivMuteUnMute' and method 'onMicroPhoneOnOffClicked'");
    target.ivMuteUnMute = Utils.castView(view, R.id.callMute, "field 'ivMuteUnMute'", ImageView.class);
    view7f0b004f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMicroPhoneOnOffClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.minimize, "field 'ivMinimize' and method 'onMinimizeClicked'");
    target.ivMinimize = Utils.castView(view, R.id.minimize, "field 'ivMinimize'", ImageView.class);
    view7f0b0117 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMinimizeClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.enableDisableVideo, "field 'ivVideoEnableDisable' and method 'onVideoEnableDisable'");
    target.ivVideoEnableDisable = Utils.castView(view, R.id.enableDisableVideo, "field 'ivVideoEnableDisable'", ImageView.class);
    view7f0b0092 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoEnableDisable();
      }
    });
    view = Utils.findRequiredView(source, R.id.speaker, "field 'ivSpeaker' and method 'onSpeakerOnOffClick'");
    target.ivSpeaker = Utils.castView(view, R.id.speaker, "field 'ivSpeaker'", ImageView.class);
    view7f0b01b5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSpeakerOnOffClick();
      }
    });
    target.ivUserImage = Utils.findRequiredViewAsType(source, R.id.user_image_view, "field 'ivUserImage'", CircularImageView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.user_name_view, "field 'tvUserName'", TextView.class);
    target.tvCallStatus = Utils.findRequiredViewAsType(source, R.id.status, "field 'tvCallStatus'", Chronometer.class);
    target.helperText = Utils.findRequiredViewAsType(source, R.id.helperText, "field 'helperText'", TextView.class);
    target.flLocalVideoView = Utils.findRequiredViewAsType(source, R.id.local_video_view_container, "field 'flLocalVideoView'", FrameLayout.class);
    // The remote video container is also the tap target that shows or hides the call controls.
    view = Utils.findRequiredView(source, R.id.remote_video_view_container, "field 'flRemoteVideoView' and method 'onRemoteVideoScreenClicked'");
    target.flRemoteVideoView = Utils.castView(view, R.id.remote_video_view_container, "field 'flRemoteVideoView'", FrameLayout.class);
    view7f0b015b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoteVideoScreenClicked();
      }
    });
  }

  /**
   * Callable only once. A second call throws because target has already been cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    VideoService target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivCallHangUp = null;
    target.ivCallPickUp = null;
    target.ivCameraFlip = null;
    target.ivCancelCall = null;
    target.callOptionsView = null;
    target.callPickCancelView = null;
    target.mainView = null;
    target.ivMuteUnMute = null;
    target.ivMinimize = null;
    target.ivVideoEnableDisable = null;
    target.ivSpeaker = null;
    target.ivUserImage = null;
    target.tvUserName = null;
    target.tvCallStatus = null;
    target.helperText = null;
    target.flLocalVideoView = null;
    target.flRemoteVideoView = null;

    // The listeners hold the service through the captured target, so they are removed here to
    // drop that reference.
    view7f0b004e.setOnClickListener(null);
    view7f0b004e = null;
    view7f0b0052.setOnClickListener(null);
    view7f0b0052 = null;
    view7f0b0058.setOnClickListener(null);
    view7f0b0058 = null;
    view7f0b004d.setOnClickListener(null);
    view7f0b004d = null;
    view7f0b004f.setOnClickListener(null);
    view7f0b004f = null;
    view7f0b0117.setOnClickListener(null);
    view7f0b0117 = null;
    view7f0b0092.setOnClickListener(null);
    view7f0b0092 = null;
    view7f0b01b5.setOnClickListener(null);
    view7f0b01b5 = null;
    view7f0b015b.setOnClickListener(null);
    view7f0b015b = null;
  }
}
