/*
 * Connects the fields of a ConversationMessageView to child views of its layout, and later
 * releases them. The constructor looks up each id under a source view and stores the result on the
 * target. unbind throws once the bindings are cleared; otherwise it nulls every field it set, so
 * the view no longer holds those children. Most lookups are optional, so a layout without an id
 * leaves that field null, and code using the field must check for it. The constructor and unbind
 * must list the same fields in step.
 */
package com.norrerex.uisdk.conversation.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.ui.CircleProgressBar;

/**
 * Implements ButterKnife's Unbinder, whose single unbind method undoes what the constructor bound.
 */
public class ConversationMessageView_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind. Null here means the bindings are already gone.
   */
  private ConversationMessageView target;

  /**
   * Uses the target as its own source, which compiles only because ConversationMessageView is
   * itself a View. The ids are then looked up among its own children.
   */
  @UiThread
  public ConversationMessageView_ViewBinding(ConversationMessageView target) {
    this(target, target);
  }

  /**
   * The two-argument form lets the ids be searched under a root view other than the target.
   */
  @UiThread
  public ConversationMessageView_ViewBinding(ConversationMessageView target, View source) {
    this.target = target;

    // These five use plain findViewById, so a missing id simply yields null with no descriptive
    // error, and this code checks no view type for them.
    target.messageView = source.findViewById(R.id.messageLayout);
    target.stickerView = source.findViewById(R.id.stickerLayout);
    target.gifView = source.findViewById(R.id.gifLayout);
    target.locationView = source.findViewById(R.id.locationLayout);
    target.textMessageView = source.findViewById(R.id.textMessageView);
    // findOptionalViewAsType returns null when the id is absent and otherwise casts the found view
    // to the given class. The quoted field name appears only in the error raised when that cast
    // fails, so it should match the field it fills.
    target.tvDate = Utils.findOptionalViewAsType(source, R.id.dateTextView, "field 'tvDate'", TextView.class);
    target.tvMsgOwnerName = Utils.findOptionalViewAsType(source, R.id.user_name, "field 'tvMsgOwnerName'", TextView.class);
    target.tvMsgBody = Utils.findOptionalViewAsType(source, R.id.message, "field 'tvMsgBody'", TextView.class);
    target.tvMsgTimeStamp = Utils.findOptionalViewAsType(source, R.id.time, "field 'tvMsgTimeStamp'", TextView.class);
    target.tvMetaMessage = Utils.findOptionalViewAsType(source, R.id.tv_meta_message, "field 'tvMetaMessage'", TextView.class);
    target.namethisuser = Utils.findOptionalViewAsType(source, R.id.namethisuser, "field 'namethisuser'", TextView.class);
    target. calltypethisuser = Utils.findOptionalViewAsType(source, R.id.calltypethisuser, "field 'calltypethisuser'", TextView.class);

    target.otherusercallback = Utils.findOptionalViewAsType(source, R.id.otherusercallback, "field 'otherusercallback'", TextView.class);
    target.thisusercallback = Utils.findOptionalViewAsType(source, R.id.thisusercallback, "field 'thisusercallback'", TextView.class);
    target.calltypeotheruser = Utils.findOptionalViewAsType(source, R.id.calltypeotheruser, "field 'calltypeotheruser'", TextView.class);
    // If a layout gives one of these ids a view of another class, the cast fails here at bind time
    // rather than later on use.
    target.callingimageotheruser= Utils.findOptionalViewAsType(source, R.id.callingimageotheruser, "field 'callingimageotheruser'", ImageView.class);

    target.richLinkLayout = Utils.findOptionalViewAsType(source, R.id.richLinkLayout, "field 'richLinkLayout'", LinearLayout.class);
    target.tvUnreadMessageView = Utils.findOptionalViewAsType(source, R.id.unread_message_view, "field 'tvUnreadMessageView'", TextView.class);
    target.tvTyping = Utils.findOptionalViewAsType(source, R.id.tv_typing, "field 'tvTyping'", TextView.class);
    target.tvRetry = Utils.findOptionalViewAsType(source, R.id.retryText, "field 'tvRetry'", TextView.class);
    target.tvVideoRetry = Utils.findOptionalViewAsType(source, R.id.video_retry, "field 'tvVideoRetry'", TextView.class);
    target.tvPlay = Utils.findOptionalViewAsType(source, R.id.playButtonIcon, "field 'tvPlay'", TextView.class);
    target.tvMusicIcon = Utils.findOptionalViewAsType(source, R.id.musicIcon, "field 'tvMusicIcon'", TextView.class);
    target.tvDuration = Utils.findOptionalViewAsType(source, R.id.textDuration, "field 'tvDuration'", TextView.class);
    target.tvBufferDuration = Utils.findOptionalViewAsType(source, R.id.textBufferDuration, "field 'tvBufferDuration'", TextView.class);
    target.tvDownload = Utils.findOptionalViewAsType(source, R.id.download, "field 'tvDownload'", TextView.class);
    target.tvLocationTitle = Utils.findOptionalViewAsType(source, R.id.location_title, "field 'tvLocationTitle'", TextView.class);
    target.tvLocationDescription = Utils.findOptionalViewAsType(source, R.id.location_description, "field 'tvLocationDescription'", TextView.class);
    target.tvQuoteTitle = Utils.findOptionalViewAsType(source, R.id.quoteHeader, "field 'tvQuoteTitle'", TextView.class);
    target.tvQuoteDescription = Utils.findOptionalViewAsType(source, R.id.quoteDescription, "field 'tvQuoteDescription'", TextView.class);
    target.ivPhotoAttachment = Utils.findOptionalViewAsType(source, R.id.image, "field 'ivPhotoAttachment'", ImageView.class);
    target.ivVideoThumbnail = Utils.findOptionalViewAsType(source, R.id.videoThumbnail, "field 'ivVideoThumbnail'", ImageView.class);
    target.ivVideoIcon = Utils.findOptionalViewAsType(source, R.id.play_button, "field 'ivVideoIcon'", ImageView.class);
    target.ivSticker = Utils.findOptionalViewAsType(source, R.id.sticker_image, "field 'ivSticker'", ImageView.class);
    target.ivGif = Utils.findOptionalViewAsType(source, R.id.gif_image, "field 'ivGif'", ImageView.class);
    target.ivGifIcon = Utils.findOptionalViewAsType(source, R.id.gif_icon, "field 'ivGifIcon'", ImageView.class);
    target.ivLocationThumbnail = Utils.findOptionalViewAsType(source, R.id.location_image, "field 'ivLocationThumbnail'", ImageView.class);
    target.ivQuoteImage = Utils.findOptionalViewAsType(source, R.id.quoteImage, "field 'ivQuoteImage'", ImageView.class);
    target. rlQuoteView = Utils.findOptionalViewAsType(source, R.id.quoteView, "field 'rlQuoteView'", RelativeLayout.class);
    target.rlVideoView = Utils.findOptionalViewAsType(source, R.id.videoLayout, "field 'rlVideoView'", RelativeLayout.class);
    target.rlPhotoView = Utils.findOptionalViewAsType(source, R.id.imageLayout, "field 'rlPhotoView'", RelativeLayout.class);
    target.rlAudioView = Utils.findOptionalViewAsType(source, R.id.audioLayout, "field 'rlAudioView'", RelativeLayout.class);
    target.rlConversationMessage = Utils.findOptionalViewAsType(source, R.id.conversationMessageLayout, "field 'rlConversationMessage'", RelativeLayout.class);

    target.sbMusic = Utils.findOptionalViewAsType(source, R.id.playback_view_seekbar, "field 'sbMusic'", SeekBar.class);
    target.pbImageLoading = Utils.findOptionalViewAsType(source, R.id.imageLoadingProgress, "field 'pbImageLoading'", ProgressBar.class);
    target.pbVideoLoading = Utils.findOptionalViewAsType(source, R.id.videoLoadingProgress, "field 'pbVideoLoading'", ProgressBar.class);
    target.pbMusicLoading = Utils.findOptionalViewAsType(source, R.id.progress, "field 'pbMusicLoading'", ProgressBar.class);
    target.pbStickerLoading = Utils.findOptionalViewAsType(source, R.id.stickerLoadingProgress, "field 'pbStickerLoading'", ProgressBar.class);
    target.pbGifLoading = Utils.findOptionalViewAsType(source, R.id.gifLoadingProgress, "field 'pbGifLoading'", ProgressBar.class);
    target.pbLocationImageLoading = Utils.findOptionalViewAsType(source, R.id.locationLoadingProgress, "field 'pbLocationImageLoading'", ProgressBar.class);
    // This field is bound to CircleProgressBar from this library's ui package, so the view with
    // this id must be that class or a subclass.
    target.pbDownload = Utils.findOptionalViewAsType(source, R.id.downloadProgress, "field 'pbDownload'", CircleProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ConversationMessageView target = this.target;
    // Checked before anything is cleared, so a second unbind fails loudly instead of quietly doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared first and the local copy is used below, so from this line on the
    // binding counts as unbound.
    this.target = null;

    // Every field the constructor set is nulled here in the same order. A field added to one list
    // must be added to the other, or it stays referenced after unbind.
    target.messageView = null;
    target.stickerView = null;
    target.gifView = null;
    target.locationView = null;
    target.textMessageView = null;
    target.tvDate = null;
    target.tvMsgOwnerName = null;
    target.tvMsgBody = null;
    target.tvMsgTimeStamp = null;
    target.tvMetaMessage = null;
    target.namethisuser = null;
    target.calltypethisuser=null;

    target.otherusercallback = null;
    target.thisusercallback = null;
    target.calltypeotheruser=null;
    target.callingimageotheruser=null;

    target.richLinkLayout = null;
    target.tvUnreadMessageView = null;
    target.tvTyping = null;
    target.tvRetry = null;
    target.tvVideoRetry = null;
    target.tvPlay = null;
    target.tvMusicIcon = null;
    target.tvDuration = null;
    target.tvBufferDuration = null;
    target.tvDownload = null;
    target.tvLocationTitle = null;
    target.tvLocationDescription = null;
    target.tvQuoteTitle = null;
    target.tvQuoteDescription = null;
    target.ivPhotoAttachment = null;
    target.ivVideoThumbnail = null;
    target.ivVideoIcon = null;
    target.ivSticker = null;
    target.ivGif = null;
    target.ivGifIcon = null;
    target.ivLocationThumbnail = null;
    target.ivQuoteImage = null;
    target. rlQuoteView = null;
    target.rlVideoView = null;
    target.rlPhotoView = null;
    target.rlAudioView = null;
    target.rlConversationMessage = null;
    target.sbMusic = null;
    target.pbImageLoading = null;
    target.pbVideoLoading = null;
    target.pbMusicLoading = null;
    target.pbStickerLoading = null;
    target.pbGifLoading = null;
    target.pbLocationImageLoading = null;
    target.pbDownload = null;
  }
}
