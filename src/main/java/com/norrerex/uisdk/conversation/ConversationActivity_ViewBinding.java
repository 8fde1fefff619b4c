/*
 * Connects a ConversationActivity to its layout. The constructor looks up each required view under
 * the given root, stores it in the activity's fields, and attaches click handlers to the
 * voice-call and video-call icons; unbind reverses all of it. The one-argument constructor uses
 * the window's decor view as root, so it must run after the activity's content view is set.
 * Binding happens once per instance and unbind may be called only once after it.
 */
package com.norrerex.uisdk.conversation;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.spyGlass.ui.MentionsEditText;
import com.norrerex.uisdk.ui.BadgeLayout;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.ui.CustomEditText;
import com.facebook.shimmer.ShimmerFrameLayout;

public class ConversationActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled; unbind sets this to null, which both marks the binding as
   * cleared and drops the reference to the activity.
   */
  private ConversationActivity target;

  /**
   * Voice-call icon view, kept so unbind can detach its click listener.
   */
  private View view7f0b0217;

  /**
   * Video-call icon view, kept so unbind can detach its click listener.
   */
  private View view7f0b0210;

  /**
   * Binds against the whole window hierarchy; if the layout is not yet inflated, the first
   * required lookup below throws.
   */
  @UiThread
  public ConversationActivity_ViewBinding(ConversationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConversationActivity_ViewBinding(final ConversationActivity target, View source) {
    this.target = target;

    // Scratch variable reused for the two views that need both a field and a click handler.
    View view;
    // findRequiredView throws IllegalStateException quoting the field description when the id is
    // absent under source, so a layout missing any of these ids fails here rather than later with
    // a null field.
    target.headerView = Utils.findRequiredView(source, R.id.headerView, "field 'headerView'");
    target.sendMessageBlock = Utils.findRequiredView(source, R.id.sendMessageBlock, "field 'sendMessageBlock'");
    // Field name and id differ here (errorView is message_layout, while tvError below is
    // error_view); a layout change must keep these pairings.
    target.errorView = Utils.findRequiredView(source, R.id.message_layout, "field 'errorView'");
    target.gifStickerSuggestionDivider = Utils.findRequiredView(source, R.id.gif_sticker_suggestion_divider, "field 'gifStickerSuggestionDivider'");
    target.memberSuggestionDivider = Utils.findRequiredView(source, R.id.member_suggestion_divider, "field 'memberSuggestionDivider'");
    target.persistentBottomSheet = Utils.findRequiredView(source, R.id.bottomsheet, "field 'persistentBottomSheet'");
    target.callOptionsView = Utils.findRequiredView(source, R.id.call_options, "field 'callOptionsView'");
    target.typingIndicator = Utils.findRequiredView(source, R.id.typing_indicator, "field 'typingIndicator'");
    // The AsType lookups also cast, and a view of an incompatible class under the id raises
    // IllegalStateException with the quoted description.
    target.clBottom = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_layout, "field 'clBottom'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.messageRecyclerView = Utils.findRequiredViewAsType(source, R.id.messageRecyclerView, "field 'messageRecyclerView'", RecyclerView.class);
    target.gifStickerRecyclerView = Utils.findRequiredViewAsType(source, R.id.sticker_gif_suggestion_recycler_view, "field 'gifStickerRecyclerView'", RecyclerView.class);
    target.memberSuggestionRecyclerView = Utils.findRequiredViewAsType(source, R.id.member_suggestion_recycler_view, "field 'memberSuggestionRecyclerView'", RecyclerView.class);
    target.pbUpdate = Utils.findRequiredViewAsType(source, R.id.update_progress, "field 'pbUpdate'", ProgressBar.class);
    target.ibSendMessage = Utils.findRequiredViewAsType(source, R.id.sendButton, "field 'ibSendMessage'", ImageButton.class);
    target.ibAttachmentOption = Utils.findRequiredViewAsType(source, R.id.attachmentButton, "field 'ibAttachmentOption'", LinearLayout.class);
    target.llMessageView = Utils.findRequiredViewAsType(source, R.id.messageView, "field 'llMessageView'", LinearLayout.class);
    target.rlQuoteView = Utils.findRequiredViewAsType(source, R.id.quoteView, "field 'rlQuoteView'", RelativeLayout.class);
    target.tvQuoteTitle = Utils.findRequiredViewAsType(source, R.id.quoteHeader, "field 'tvQuoteTitle'", TextView.class);
    target.tvQuoteDescription = Utils.findRequiredViewAsType(source, R.id.quoteDescription, "field 'tvQuoteDescription'", TextView.class);
    target.ivQuoteImage = Utils.findRequiredViewAsType(source, R.id.quoteImage, "field 'ivQuoteImage'", ImageView.class);
    target.ivQuoteCancel = Utils.findRequiredViewAsType(source, R.id.cancelQuote, "field 'ivQuoteCancel'", ImageView.class);
    target.ivBadge = Utils.findRequiredViewAsType(source, R.id.badge_bg, "field 'ivBadge'", ImageView.class);
    target.etMessage = Utils.findRequiredViewAsType(source, R.id.messageEditText, "field 'etMessage'", MentionsEditText.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.searchEditText, "field 'etSearch'", CustomEditText.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.sub_title, "field 'tvSubTitle'", TextView.class);
    target.tvFloatingDate = Utils.findRequiredViewAsType(source, R.id.floatingDateTextView, "field 'tvFloatingDate'", TextView.class);
    target.tvError = Utils.findRequiredViewAsType(source, R.id.error_view, "field 'tvError'", TextView.class);
    target.tvRetry = Utils.findRequiredViewAsType(source, R.id.retry, "field 'tvRetry'", TextView.class);
    target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'tvErrorMessage'", TextView.class);
    target.ivProfile = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'ivProfile'", CircularImageView.class);
    // The description names both the field and the handler method, so a missing id reports both.
    view = Utils.findRequiredView(source, R.id.voice_call_icon, "field 'ivVoiceCall' and method 'onVoiceCallClick'");
    // The cast is done separately from the lookup because the untyped view is also kept and given
    // a listener.
    target.ivVoiceCall = Utils.castView(view, R.id.voice_call_icon, "field 'ivVoiceCall'", AppCompatImageView.class);
    view7f0b0217 = view;
    // ButterKnife's debouncing listener ignores further clicks until the main thread re-enables
    // it, so a fast double tap triggers one call, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Calls through the final target captured at bind time, not through the field that unbind
        // clears.
        target.onVoiceCallClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.video_call_icon, "field 'ivVideoCall' and method 'onVideoCallClick'");
    target.ivVideoCall = Utils.castView(view, R.id.video_call_icon, "field 'ivVideoCall'", AppCompatImageView.class);
    view7f0b0210 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVideoCallClick();
      }
    });
    target.ivMessage = Utils.findRequiredViewAsType(source, R.id.message_icon, "field 'ivMessage'", AppCompatImageView.class);
    target.ivErrorIcon = Utils.findRequiredViewAsType(source, R.id.error_icon, "field 'ivErrorIcon'", ImageView.class);
    target.rlNewMessage = Utils.findRequiredViewAsType(source, R.id.newMessageUi, "field 'rlNewMessage'", RelativeLayout.class);
    target.blNewMessage = Utils.findRequiredViewAsType(source, R.id.newMessageCount, "field 'blNewMessage'", BadgeLayout.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.shimmerViewContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_view_container, "field 'shimmerViewContainer'", ShimmerFrameLayout.class);
  }

  /**
   * Subclasses overriding this must call super, as marked; it nulls every field the constructor
   * set.
   */
  @Override
  @CallSuper
  public void unbind() {
    ConversationActivity target = this.target;
    // A second call throws instead of silently doing nothing; the null target is the cleared-state
    // marker.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are reset; the local copy is used for the rest of the method.
    this.target = null;

    target.headerView = null;
    target.sendMessageBlock = null;
    target.errorView = null;
    target.gifStickerSuggestionDivider = null;
    target.memberSuggestionDivider = null;
    target.persistentBottomSheet = null;
    target.callOptionsView = null;
    target.typingIndicator = null;
    target.clBottom = null;
    target.toolbar = null;
    target.messageRecyclerView = null;
    target.gifStickerRecyclerView = null;
    target.memberSuggestionRecyclerView = null;
    target.pbUpdate = null;
    target.ibSendMessage = null;
    target.ibAttachmentOption = null;
    target.llMessageView = null;
    target.rlQuoteView = null;
    target.tvQuoteTitle = null;
    target.tvQuoteDescription = null;
    target.ivQuoteImage = null;
    target.ivQuoteCancel = null;
    target.ivBadge = null;
    target.etMessage = null;
    target.etSearch = null;
    target.tvTitle = null;
    target.tvSubTitle = null;
    target.tvFloatingDate = null;
    target.tvError = null;
    target.tvRetry = null;
    target.tvErrorMessage = null;
    target.ivProfile = null;
    target.ivVoiceCall = null;
    target.ivVideoCall = null;
    target.ivMessage = null;
    target.ivErrorIcon = null;
    target.rlNewMessage = null;
    target.blNewMessage = null;
    target.swipeRefreshLayout = null;
    target.shimmerViewContainer = null;

    // Removing the listeners drops the anonymous classes' captured reference to the activity,
    // which the views would otherwise keep holding.
    view7f0b0217.setOnClickListener(null);
    view7f0b0217 = null;
    view7f0b0210.setOnClickListener(null);
    view7f0b0210 = null;
  }
}
