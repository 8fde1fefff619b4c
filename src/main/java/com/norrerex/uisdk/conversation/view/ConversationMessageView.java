/*
 * Renders one conversation row: a text message with markdown and tagged-member links, a sticker,
 * GIF, image, video, audio, location, missed-call card or the unread separator, inside a
 * LinearLayout whose child layout is named by the android:layout attribute. The adapter calls
 * display on each bind. It stores the message, position and listeners in fields, shows the block
 * for the attachment type and hides the others, then sets the owner name, time and status icon.
 * Markdown scanning shares mainSpanStr, tempStringBuilder and storedCharacter across
 * checkForMarkDownText, checkForMarkDownTextForTaggedMember and
 * editTextAccordingToStoredCharacter, so those builders are reset before each scan. Link previews
 * are rebuilt by setIfRichLink. Audio uses MediaPlayer instances kept in the adapter's map by
 * position, and onClick and primarySeekBarProgressUpdater drive play, pause and progress.
 */
package com.norrerex.uisdk.conversation.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Member;
import com.norrerex.apisdk.model.Message;
import com.norrerex.uisdk.NorrerexMainActivity;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.Utils;
import com.norrerex.uisdk.common.activity.ImageAndVideoActivity;
import com.norrerex.uisdk.conversation.ConversationActivity;
import com.norrerex.uisdk.conversation.ConversationUtils;
import com.norrerex.uisdk.conversation.adapter.ConversationMessageAdapter;
import com.norrerex.uisdk.interfaces.MemberListListener;
import com.norrerex.uisdk.interfaces.OnDownloadClickListener;
import com.norrerex.uisdk.interfaces.OnGifPlayListener;
import com.norrerex.uisdk.interfaces.OnImageLoadListener;
import com.norrerex.uisdk.interfaces.OnMediaMapUpdateListener;
import com.norrerex.uisdk.interfaces.OnMessageRetryClickListener;
import com.norrerex.uisdk.interfaces.OnQuoteMessageClickListener;
import com.norrerex.uisdk.interfaces.OnRequestPermissionListener;
import com.norrerex.uisdk.interfaces.OnSongPlay;
import com.norrerex.uisdk.interfaces.OnVideoVoiceCardListner;
import com.norrerex.uisdk.richlink.MetaData;
import com.norrerex.uisdk.richlink.RichLinkView;
import com.norrerex.uisdk.richlink.ViewListener;
import com.norrerex.uisdk.richlinkdatabase.RichLinkTask;
import com.norrerex.uisdk.richlinkdatabase.RoomDataBaseClient;
import com.norrerex.uisdk.settings.UserProfile;
import com.norrerex.uisdk.ui.CircleProgressBar;
import com.norrerex.uisdk.utils.CacheUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.ImageLoader;
import com.norrerex.uisdk.utils.PermissionsUtils;
import com.google.gson.Gson;
import com.joooonho.SelectableRoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ConversationMessageView extends LinearLayout implements View.OnClickListener {

    @BindView(R.id.tvMsgBody)
    @Nullable
    TextView tvMsgBody;
    @BindView(R.id.message)
    @Nullable
    View messageView;

    @BindView(R.id.tvMsgOwnerName)
    @Nullable
    TextView tvMsgOwnerName;

    @BindView(R.id.tvMsgTimeStamp)
    @Nullable
    TextView tvMsgTimeStamp;

    @BindView(R.id.texMessage)
    @Nullable
    View textMessageView;

    @BindView(R.id.gif_layout)
    @Nullable
    View gifView;

    @BindView(R.id.ivGifIcon)
    @Nullable
    ImageView ivGifIcon;

    @BindView(R.id.ivGif)
    @Nullable
    ImageView ivGif;

    @BindView(R.id.pbGifLoading)
    @Nullable
    ProgressBar pbGifLoading;

    @BindView(R.id.pbStickerLoading)
    @Nullable
    ProgressBar pbStickerLoading;

    @BindView(R.id.sticker)
    @Nullable
    View stickerView;

    @BindView(R.id.ivSticker)
    @Nullable
    ImageView ivSticker;

    @BindView(R.id.location_view)
    @Nullable
    View locationView;

    @BindView(R.id.ivStaticLocation)
    @Nullable
    ImageView ivLocationThumbnail;

    @BindView(R.id.tvLocationTitle)
    @Nullable
    TextView tvLocationTitle;

    @BindView(R.id.tvLocationDescription)
    @Nullable
    TextView tvLocationDescription;

    @BindView(R.id.pbLocationImageLoading)
    @Nullable
    ProgressBar pbLocationImageLoading;

    @BindView(R.id.rl_audioLayout)
    @Nullable
    RelativeLayout rlAudioView;

    @BindView(R.id.sbMusic)
    @Nullable
    SeekBar sbMusic;

    @BindView(R.id.tvPlay)
    @Nullable
    TextView tvPlay;

    @BindView(R.id.pbMusicLoading)
    @Nullable
    ProgressBar pbMusicLoading;

    @BindView(R.id.tvMusicIcon)
    @Nullable
    TextView tvMusicIcon;

    @BindView(R.id.tvDuration)
    @Nullable
    TextView tvDuration;

    @BindView(R.id.tvBufferDuration)
    @Nullable
    TextView tvBufferDuration;


    @BindView(R.id.rlPhotoView)
    @Nullable
    RelativeLayout rlPhotoView;

    @BindView(R.id.ivPhotoAttachment)
    @Nullable
    ImageView ivPhotoAttachment;

    @BindView(R.id.pbImageLoading)
    @Nullable
    ProgressBar pbImageLoading;


    @BindView(R.id.pbDownload)
    @Nullable
    CircleProgressBar pbDownload;

    @BindView(R.id.tvDownload)
    @Nullable
    TextView tvDownload;

    /**
     * Separator label shown only for the "unread_message_id" row type and hidden by every other
     * branch of display.
     */
    @BindView(R.id.tvUnreadMessageView)
    @Nullable
    TextView tvUnreadMessageView;

    @BindView(R.id.rl_conversation_message)
    @Nullable
    RelativeLayout rlConversationMessage;

    @BindView(R.id.tvDate)
    @Nullable
    TextView tvDate;

    @BindView(R.id.tvRetry)
    @Nullable
    TextView tvRetry;

    @BindView(R.id.rlQuoteView)
    @Nullable
    RelativeLayout rlQuoteView;

    @BindView(R.id.tvQuoteTitle)
    @Nullable
    TextView tvQuoteTitle;

    @BindView(R.id.tvQuoteDescription)
    @Nullable
    TextView tvQuoteDescription;

    @BindView(R.id.ivQuoteImage)
    @Nullable
    ImageView ivQuoteImage;

    @BindView(R.id.tvMetaMessage)
    @Nullable
    TextView tvMetaMessage;

    @BindView(R.id.tvTyping)
    @Nullable
    TextView tvTyping;

    @BindView(R.id.rl_video_view)
    @Nullable
    RelativeLayout rlVideoView;

    @BindView(R.id.iv_video_thumbnail)
    @Nullable
    ImageView ivVideoThumbnail;

    @BindView(R.id.video_download_icon)
    @Nullable
    ImageView ivVideoIcon;

    @BindView(R.id.pb_image_loading)
    @Nullable
    ProgressBar pbVideoLoading;

    @BindView(R.id.tvRetrySend)
    @Nullable
    TextView tvVideoRetry;

    /**
     * Missed-call card views; display fills their text and icons from the message's meta type and
     * attaches the call-back click handlers.
     */
    @BindView(R.id.call_type_this_user)
    @Nullable
    TextView calltypethisuser;

    @BindView(R.id.calling_image_this_user)
    @Nullable
    ImageView callingimageotheruser;

    @BindView(R.id.call_type_other_user)
    @Nullable
    TextView calltypeotheruser;

    @BindView(R.id.this_user_call)
    @Nullable
    TextView thisusercallback;

    @BindView(R.id.other_user_call)
    @Nullable
    TextView otherusercallback;

    @BindView(R.id.name_this_user)
    @Nullable
    TextView namethisuser;


    /**
     * Container for the link previews; setIfRichLink fills it with one RichLinkView per URL found
     * in the body, and non-text branches hide it.
     */
    @BindView(R.id.ivRichLink)
    @Nullable
    LinearLayout richLinkLayout;
    /**
     * Adapter position from the latest display call. Click handlers, downloadImage, onClick and
     * MyDatabasePutLink read it when they run, not when they were created.
     */
    private int position;

    /**
     * The adapter's message list. It is used to find the previous row for the date header and is
     * passed whole to ImageAndVideoActivity.
     */
    List<Message> chat = new ArrayList<>();

    /**
     * Holds an open markdown run, from its opening marker up to the current character, until the
     * matching marker closes it or the scan ends.
     */
    StringBuilder tempStringBuilder;
    /**
     * Styled output of the current markdown scan; checkForMarkDownTextForTaggedMember returns this
     * same builder, so it is replaced with a new one before the next scan rather than cleared.
     */
    private SpannableStringBuilder mainSpanStr;
    /**
     * Marker that opened the run in tempStringBuilder, or null when no run is open; every scan
     * ends with it null.
     */
    private Character storedCharacter = null;

    private ConversationActivity conversationActivity;

    /**
     * Read once at construction; it decides own-message colouring, whether a tagged name is
     * clickable and whether status icons are shown.
     */
    private String selfId = Norrerex.getInstance().getCurrentUserId();
    private ImageLoader mImageLoader;
    private Message message;
    private OnSongPlay mOnSongPlay;
    /**
     * Player for the audio row last bound, taken from the adapter's map or created in display;
     * onClick and the progress updater act on it.
     */
    private MediaPlayer mPlayer;
    /**
     * One handler per view; it posts the progress runnable and is the key under which that
     * runnable is stored in ConversationMessageAdapter.mediaPlayerHandlers.
     */
    private final Handler handler = new Handler();
    private long mediaFileLengthInMilliseconds; /*song duration in milliseconds*/
    /**
     * Cached from NorrerexUI in the constructor and read on every bind.
     */
    private boolean isShowDateHeader, isShowMessageStatus;
    private OnMessageRetryClickListener onRetryClicked;
    private OnRequestPermissionListener onRequestPermission;
    private NorrerexUI norrerexUI = NorrerexUI.getInstance();
    private OnDownloadClickListener onDownloadClickListener;
    private MemberListListener memberListListener;
    private OnVideoVoiceCardListner videoVoiceCardListner;


    /**
     * Layout inflated into this view in onFinishInflate; init takes it from android:layout, with
     * the destination item layout as fallback when the attribute is absent.
     */
    private int layoutResId;

    private Context mContext;

    public ConversationMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init(context, attrs);
        // Read once per view. Later changes to these NorrerexUI settings reach only views
        // created afterwards.
        this.isShowMessageStatus = norrerexUI.isShowMessageStatus();
        this.isShowDateHeader = norrerexUI.isShowDateHeader();

        // The configured block heights are written into the layout params of each block whose
        // field is non-null at this point.
        int gifHeight = norrerexUI.getGifBlockSize();
        int stickerHeight = norrerexUI.getStickerBlockSize();
        norrerexUI.getLocationBlockSize();
        int imageHeight = norrerexUI.getImageBlockSize();
        int videoHeight = norrerexUI.getVideoBlockSize();
        norrerexUI.getMessageTextSize();

        if (gifView != null) {
            this.gifView.getLayoutParams().height = gifHeight;
        }

        if (stickerView != null) {
            this.stickerView.getLayoutParams().height = stickerHeight;
            this.ivSticker.setMinimumHeight(stickerHeight);
        }

        if (rlPhotoView != null) {
            this.rlPhotoView.getLayoutParams().height = imageHeight;
        }

        if (rlVideoView != null) {
            this.rlVideoView.getLayoutParams().height = videoHeight;
        }
    }


    /**
     * Reads android:layout from the XML attributes. getResourceId falls back to the destination
     * item layout when the attribute is missing, and the TypedArray is recycled right after the
     * read.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attributes = {android.R.attr.layout};
            TypedArray ta = context.obtainStyledAttributes(attrs, attributes);
            layoutResId = ta.getResourceId(0, R.layout.pm_merge_conversation_message_item_destination);
            ta.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        // Runs after the XML constructor, so layoutResId is already set when the row layout is
        // inflated.
        super.onFinishInflate();

        // Inflation must come before ButterKnife.bind, because binding looks up the ids inside the
        // layout just added as children of this view.
        inflate(getContext(), layoutResId, this);
        ButterKnife.bind(this);

        Typeface fontIconTypeFace = GlobalFunctionsUtil.getFontIconTypeFace(mContext);
        // tvPlay is the only view that uses this class as its click listener, so onClick always
        // handles the audio button.
        if (tvPlay != null) {
            tvPlay.setTypeface(fontIconTypeFace);
            tvPlay.setText("\uf04b");
            tvPlay.setOnClickListener(this);
        }
        if (tvMusicIcon != null) {
            tvMusicIcon.setTypeface(fontIconTypeFace);
            tvMusicIcon.setText("\uf001");
        }

        if (sbMusic != null) {
            // seeking by touch is disabled
            sbMusic.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;

                }
            });
        }

        if (tvDownload != null) {
            tvDownload.setTypeface(fontIconTypeFace);
            tvDownload.setText("\uf019");
        }
        // Created here, so display and the image helpers need inflation to have finished before
        // the first bind.
        mImageLoader = new ImageLoader(mContext);
    }

    /**
     * Binds one row. The message and listeners are stored in fields first, because click handlers,
     * callbacks and later methods read them. Common parts (call card, selection, date) are set up
     * next, then the attachment-type switch shows one block, and finally the owner name and
     * timestamp with status icon. Rows are reused, so each branch resets visibility it may have
     * inherited from a previous message.
     */
    public void display(final int position, final Message message, final Map<Integer, MediaPlayer> mediaMap, final OnSongPlay mOnSongPlay, final OnMessageRetryClickListener onRetryClicked, final OnRequestPermissionListener onRequestPermission, final OnGifPlayListener onGifPlayListener, final OnQuoteMessageClickListener onQuoteMessageClickListener,
                        final MemberListListener memberListListener, final OnMediaMapUpdateListener onMediaMapUpdateListener, final OnDownloadClickListener onDownloadClickListener, final List<Message> chat, final OnVideoVoiceCardListner videoVoiceCardListner, final ConversationMessageAdapter adapter, ConversationActivity conversationActivity) {

        this.message = message;
        this.position = position;
        this.mOnSongPlay = mOnSongPlay;
        this.onRetryClicked = onRetryClicked;
        this.onRequestPermission = onRequestPermission;
        this.onDownloadClickListener = onDownloadClickListener;
        this.memberListListener = memberListListener;
        this.chat = chat;
        this.videoVoiceCardListner = videoVoiceCardListner;
        this.conversationActivity = conversationActivity;

        // Two meta types are handled here: "meta_call_voice_missed" picks the voice-call label and
        // "meta_call_video_missed" the video-call label; any other type leaves the text as it was.
        if(calltypethisuser!=null && message.getMetaMessageType().equalsIgnoreCase("meta_call_voice_missed"))
        {
             calltypethisuser.setText(mContext.getResources().getString(R.string.pm_voice_call));
        }
        else if(calltypethisuser!=null && message.getMetaMessageType().equalsIgnoreCase("meta_call_video_missed"))
        {
             calltypethisuser.setText(mContext.getResources().getString(R.string.pm_video_call));
        }


        // Fills the call card name only in a two-member conversation, with the member who is not
        // the message owner. With any other member count the text is left unchanged.
        if (namethisuser != null) {
            if (message != null) {
                if (this.memberListListener != null) {
                    String messageOwnerId = message.getOwnerId();
                    if (this.memberListListener.getMemberListMap() != null) {
                        Collection<Member> values = this.memberListListener.getMemberListMap().values();
                        ArrayList<Member> memberList = new ArrayList<>(values);                                //converting collection to arrayList

                        if (memberList.size() == 2) {
                            for (int i = 0; i < memberList.size(); i++) {
                                if (!memberList.get(i).getUserId().equalsIgnoreCase(messageOwnerId)) {
                                    if (memberList.get(i).getUser().getDisplayName().length() > 9) {
                                        // Names longer than 9 characters keep their first 10
                                        // characters and gain "...": a 12-character name shows 10
                                        // characters plus "...", and a 10-character name shows all
                                        // 10 plus "...".
                                        String name = memberList.get(i).getUser().getDisplayName().substring(0, Math.min(memberList.get(i).getUser().getDisplayName().length(), 10));
                                        namethisuser.setText(name + "...");
                                    } else {
                                        namethisuser.setText(memberList.get(i).getUser().getDisplayName());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        // Both call-back buttons hand the bound message to videoVoiceCardListner; the listener is
        // read when the button is tapped.
        if (thisusercallback != null && message != null) {
            thisusercallback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoVoiceCardListner.onVideoVoiceCardClick(message);
                }
            });
        }

        if (otherusercallback != null && message != null) {
            otherusercallback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoVoiceCardListner.onVideoVoiceCardClick(message);
                }
            });
        }


        // Same meta types as above for the other user's card, which also swaps the icon; the voice
        // branch needs both views present and the video branch only checks the label view.
        if(callingimageotheruser!=null && calltypeotheruser!=null && message.getMetaMessageType().equalsIgnoreCase("meta_call_voice_missed"))
        {
            calltypeotheruser.setText(mContext.getResources().getString(R.string.pm_voice_call));
            callingimageotheruser.setImageDrawable(mContext.getResources().getDrawable(R.drawable.pm_phone_missed_red));
        }
        else if (calltypeotheruser != null && message.getMetaMessageType().equalsIgnoreCase("meta_call_video_missed")) {
            calltypeotheruser.setText(mContext.getResources().getString(R.string.pm_video_call));
            callingimageotheruser.setImageDrawable(mContext.getResources().getDrawable(R.drawable.pm_video_call_made));
        }

        //change color of selected message
        if (rlConversationMessage != null) {
            // selectedMessages is a static collection in the adapter. A selected row is dimmed to
            // half alpha over the selection colour, and every other row is reset to full alpha on
            // a transparent background, which clears state left by a reused row.
            if (ConversationMessageAdapter.selectedMessages.contains(message)) {
                this.rlConversationMessage.setAlpha(0.5f);
                this.rlConversationMessage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.pm_selectedMessageColor));
            } else {
                this.rlConversationMessage.setAlpha(1.0f);
                this.rlConversationMessage.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        if (messageView != null) {
            // Puts the bubble back at its resting horizontal position, undoing any translation
            // left on this reused view.
            this.messageView.setTranslationX(0);
        }


        long createdTimeStamp = message.getCreatedTimeStamp();
        // The day stands only above the first message of each day: the row before (the unread
        // separator passed over) has another day. Hidden when NorrerexUI turns date headers off.
        if (this.tvDate != null) {
            String day = Utils.getDateOfMessage(mContext, createdTimeStamp);
            // Picks the row before this one, skipping the unread separator. For example, at
            // position 5 with the separator at 4 it compares with chat[3], and with an ordinary
            // row at 4 it compares with chat[4]. The skip applies only when position is above 1.
            Message before = chat.get(position > 1 && chat.get(position - 1).getAttachmentType().equals("unread_message_id") ? position - 2 : position - 1);
            this.tvDate.setText(day);
            this.tvDate.setVisibility(this.isShowDateHeader && !day.equals(Utils.getDateOfMessage(mContext, before.getCreatedTimeStamp())) ? VISIBLE : GONE);
        }

        // Must run before the meta message and typing text are read, and it takes the member map
        // so the body can be resolved against the current members.
        message.processBody(memberListListener.getMemberListMap());
        // Meta and typing text are only written when non-empty, so an empty value leaves whatever
        // the view already shows.
        if (tvMetaMessage != null && message.getMetaMessage() != null && !message.getMetaMessage().isEmpty()) {
            tvMetaMessage.setText(message.getMetaMessage());
        }

        if (tvTyping != null && message.getTypingText() != null && !message.getTypingText().isEmpty()) {
            tvTyping.setText(message.getTypingText());
        }
        String messageType = message.getAttachmentType();

        // Each case shows its own block and hides the others, because a reused row can still show
        // the block of its previous message.
        switch (messageType) {
            case "text":
            case "link":
                // The whole text and link branch depends on the layout containing the text block;
                // without it nothing in this case runs.
                if (textMessageView != null) {
                    textMessageView.setVisibility(VISIBLE);
                    tvMsgBody.setVisibility(VISIBLE);
                    gifView.setVisibility(GONE);
                    stickerView.setVisibility(GONE);
                    locationView.setVisibility(GONE);
                    rlPhotoView.setVisibility(GONE);
                    rlAudioView.setVisibility(GONE);
                    rlVideoView.setVisibility(GONE);

                    // LinkMovementMethod is what sends taps to the ClickableSpans added for tagged
                    // members below; without it those spans draw but do not react.
                    tvMsgBody.setMovementMethod(LinkMovementMethod.getInstance());

                    if (tvUnreadMessageView != null) {
                        tvUnreadMessageView.setVisibility(GONE);
                    }

                    String messageStr = message.getBody();
                    // Entities are unescaped in this fixed order. "&amp;" is handled after "&lt;"
                    // and "&gt;", so "&amp;lt;" ends up as the text "&lt;" rather than "<".
                    messageStr = messageStr.replaceAll("&lt;", "<")
                            .replaceAll("&gt;", ">")
                            .replaceAll("&amp;", "&")
                            .replaceAll("&#39;", "'")
                            .replaceAll("&quot;", Character.toString('"'));

                    //<<<<for bold text in message>>>>>
                    //total final bold text
                    //char string variable as a temporary bin to pick characters which could be a bold part
                    mainSpanStr = new SpannableStringBuilder();
                    tempStringBuilder = new StringBuilder();

                    //<<<<<<<<<for clickable text in message>>>>>>>>
                    SpannableStringBuilder messageBody;

                    // Text with none of the four markers is used as is; otherwise the scanner
                    // turns marker pairs into styled spans and drops the markers.
                    if (!(messageStr.contains("*") || messageStr.contains("_") || messageStr.contains("~") || messageStr.contains("`"))) {
                        messageBody = SpannableStringBuilder.valueOf(messageStr);
                    } else {
                        messageBody = checkForMarkDownTextForTaggedMember(messageStr);
                    }
                    // Tagged members take priority over the plain and deleted-message paths below:
                    // when the map has entries, the text comes only from this spannable.
                    Map<String, JSONObject> taggedMemberClickableMap = message.getTaggedMemberClickableMap();
                    if (taggedMemberClickableMap != null && !taggedMemberClickableMap.isEmpty()) {

                        Spannable spannable = new SpannableString(messageBody);

                        Set<String> key = taggedMemberClickableMap.keySet();        //get user id from taggedmemberclickable map
                        for (final String userId : key) {

                            JSONObject object = taggedMemberClickableMap.get(userId);       //get object which contains starting and ending index of userId
                            // The offsets are applied to messageBody as built above, after paired
                            // markdown markers were removed. optInt returns 0 for a missing key.
                            int start = object.optInt("start");
                            int end = object.optInt("end");

                            // Tapping a tagged name opens UserProfile with "user_id", except for
                            // the current user's own tag or while multi-select is active.
                            spannable.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    //on click of clickable message string, open profile of user
                                    if (!userId.equals(selfId)) {
                                        if (!ConversationUtils.isConversationMultiSelect()) {
                                            Intent profileIntent = new Intent(mContext, UserProfile.class);
                                            profileIntent.putExtra("user_id", userId);
                                            mContext.startActivity(profileIntent);
                                        }
                                    }
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    super.updateDrawState(ds);
                                    ds.setUnderlineText(false);
                                    ds.setFakeBoldText(true);
                                    // if message sent by self, then text should appear white else in title color
                                    ds.setColor(message.getOwnerId().equals(selfId) ? ContextCompat.getColor(mContext, R.color.pm_white) : ContextCompat.getColor(mContext, R.color.pm_title_color));
                                }
                            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        }
                        tvMsgBody.setTypeface(null, Typeface.NORMAL);
                        tvMsgBody.setText(spannable);
                    } else if (messageStr != null && !messageStr.isEmpty()) {
                        // A body equal to the deleted-message string is shown in italic through
                        // Html.fromHtml, and its preview container is hidden.
                        if (messageStr.equalsIgnoreCase(mContext.getResources().getString(R.string.message_was_deleted))) {
                            tvMsgBody.setTypeface(null, Typeface.ITALIC);
                            if (richLinkLayout != null) {
                                richLinkLayout.setVisibility(GONE);
                            }


                            tvMsgBody.setText(Html.fromHtml(messageStr));
                        } else {
                            //<<<<for bold text in message>>>>>
                            //total final bold text
                            //char string variable as a temporary bin to pick characters which could be a bold part
                            mainSpanStr = new SpannableStringBuilder();
                            tempStringBuilder = new StringBuilder();
                            tvMsgBody.setTypeface(null, Typeface.NORMAL);
                            // This HTML rendering is replaced right after by either the plain
                            // string or the markdown scan, so the final text comes from the next
                            // branch.
                            tvMsgBody.setText(Html.fromHtml(messageStr));

                            if (!(messageStr.contains("*") || messageStr.contains("_") || messageStr.contains("~") || messageStr.contains("`"))) {
                                tvMsgBody.setText(messageStr);
                            } else {
                                checkForMarkDownText(messageStr, tvMsgBody);
                            }
                        }

                    }


                    // Quoted messages get no top padding and a wider minimum width so the quote
                    // sits flush above the body; plain messages get 9dp top padding and a 50dp
                    // minimum width.
                    int txtMsgPadding = 0;
                    if (message.isQuotedMessage()) {
                        txtMsgPadding = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_0dp);
                        // Sixty percent of the display width; for example, a 1080 px wide screen
                        // gives a minimum of 648 px.
                        tvMsgBody.setMinWidth((int) (0.60 * GlobalFunctionsUtil.getDisplayMetricsWidth(mContext)));
                        rlQuoteView.setVisibility(VISIBLE);
                        String messageBodyStr = message.getQuotedMessageBody();
                        String messageOwner = message.getQuotedMessageOwner();
                        // getQuotedMessageOwner and getQuotedMessageBody are used without null
                        // checks, so a quoted message needs both.
                        tvQuoteTitle.setText(messageOwner.trim());

                        //<<<<for bold text in message>>>>>
                        //total final bold text
                        //char string variable as a temporary bin to pick characters which could be a bold part
                        mainSpanStr = new SpannableStringBuilder();
                        tempStringBuilder = new StringBuilder();

                        if (messageBodyStr.contains("*") || messageBodyStr.contains("_") || messageBodyStr.contains("~") || messageBodyStr.contains("`")) {
                            checkForMarkDownText(messageBodyStr, tvQuoteDescription);
                        } else {
                            tvQuoteDescription.setText(messageBodyStr);
                        }

                        // The quote thumbnail is shown only when the quoted message has a
                        // non-empty image URL, and hidden otherwise so a reused row loses an old
                        // thumbnail.
                        if (message.getQuotedMessageImage() != null && !message.getQuotedMessageImage().isEmpty()) {
                            ivQuoteImage.setVisibility(VISIBLE);
                            mImageLoader.setImageUrl(message.getQuotedMessageImage(), R.drawable.pm_default_error, ivQuoteImage);
                        } else {
                            ivQuoteImage.setVisibility(GONE);
                        }

                        // A tap on the quote reports the parent message id, ignored during
                        // multi-select or when no quote listener was given.
                        rlQuoteView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onQuoteMessageClickListener != null && !ConversationUtils.isConversationMultiSelect()) {
                                    onQuoteMessageClickListener.onQuoteMessageClick(message.getParentMsgId());
                                }
                            }
                        });
                        message.isQuotedMessageClicked();
                    } else {
                        txtMsgPadding = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_9dp);
                        tvMsgBody.setMinWidth(mContext.getResources().getDimensionPixelSize(R.dimen.dimen_50dp));
                        rlQuoteView.setVisibility(GONE);
                    }
                    // Both calls set the same values: 14dp on each side, the top padding chosen
                    // above and 9dp at the bottom.
                    int txtMsgPaddingHorizontal = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_14dp);
                    tvMsgBody.setPadding(txtMsgPaddingHorizontal, txtMsgPadding, txtMsgPaddingHorizontal, mContext.getResources().getDimensionPixelSize(R.dimen.dimen_9dp));
                    tvMsgBody.setPaddingRelative(txtMsgPaddingHorizontal, txtMsgPadding, txtMsgPaddingHorizontal, mContext.getResources().getDimensionPixelSize(R.dimen.dimen_9dp));
                    // Runs for text and link messages alike and rebuilds the previews from the current
                    // body; a metadata row has no message body to preview.
                    setIfRichLink(adapter);
                }
                break;
            // Stickers show only the sticker block, loaded at a fixed 100dp by 100dp with override
            // set to true.
            case "sticker":
                if (richLinkLayout != null) {
                    richLinkLayout.setVisibility(GONE);
                }
                stickerView.setVisibility(VISIBLE);
                gifView.setVisibility(GONE);
                locationView.setVisibility(GONE);
                rlPhotoView.setVisibility(GONE);
                rlAudioView.setVisibility(GONE);
                rlVideoView.setVisibility(GONE);
                textMessageView.setVisibility(GONE);

                if (tvUnreadMessageView != null) {
                    tvUnreadMessageView.setVisibility(GONE);
                }

                pbStickerLoading.setVisibility(VISIBLE);

                int stickerHeight = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_100dp);
                int stickerWidth = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_100dp);

                // isPhotoAttachment is false, so a finished sticker load never shows the download
                // button.
                setImageWithListener(message.getGifStickerUrl(), false, true, stickerWidth, stickerHeight, message, pbStickerLoading, ivSticker);
                break;

            // A GIF is first loaded with override false, with the play icon over it; playback
            // starts only when the icon is tapped.
            case "gif":
                if (richLinkLayout != null) {
                    richLinkLayout.setVisibility(GONE);
                }
                gifView.setVisibility(VISIBLE);
                stickerView.setVisibility(GONE);
                rlPhotoView.setVisibility(GONE);
                rlAudioView.setVisibility(GONE);
                rlVideoView.setVisibility(GONE);
                textMessageView.setVisibility(GONE);
                locationView.setVisibility(GONE);

                if (tvUnreadMessageView != null) {
                    tvUnreadMessageView.setVisibility(GONE);
                }

                pbGifLoading.setVisibility(VISIBLE);
                ivGifIcon.setVisibility(VISIBLE);

                int gifWidth = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_width);
                int gifHeight = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_gif_image_height);

                setImageWithListener(message.getGifStickerUrl(), false, false, gifWidth, gifHeight, message, pbGifLoading, ivGif);

                // The tap hides the icon, reports the position to onGifPlayListener, marks the
                // bound message as showing its animation and reloads the same URL with override
                // true.
                ivGifIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ConversationUtils.isConversationMultiSelect()) {
                            ivGifIcon.setVisibility(View.GONE);
                            onGifPlayListener.onGifPlay(position);
                            ConversationMessageView.this.message.setGifAnimationShowing(true);

                            setImageWithListener(message.getGifStickerUrl(), false, true,
                                    mContext.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_width),
                                    mContext.getResources().getDimensionPixelSize(R.dimen.conversation_gif_image_height),
                                    message, pbGifLoading, ivGif);
                        }
                    }
                });
                break;
            // Image rows have three states: a remote URL on a message whose send did not fail, a
            // local file still being sent or failed, and neither, which shows a grey placeholder
            // with a spinner.
            case "image":
                if (richLinkLayout != null) {
                    richLinkLayout.setVisibility(GONE);
                }
                rlPhotoView.setVisibility(VISIBLE);
                gifView.setVisibility(GONE);
                stickerView.setVisibility(GONE);
                rlAudioView.setVisibility(GONE);
                rlVideoView.setVisibility(GONE);
                textMessageView.setVisibility(GONE);
                locationView.setVisibility(GONE);

                if (tvUnreadMessageView != null) {
                    tvUnreadMessageView.setVisibility(GONE);
                }
                // During multi-select the photo is not clickable, so taps reach the row's
                // selection handling instead of opening the viewer.
                ivPhotoAttachment.setClickable(!ConversationUtils.isConversationMultiSelect());
                if (message.getAttachmentImageUrl() != null && !message.getAttachmentImageUrl().isEmpty() && !message.isMessageSendingFailed()) {
                    pbImageLoading.bringToFront();
                    pbImageLoading.setVisibility(VISIBLE);

                    int imageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_width);
                    int imageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_height);

                    // A download already running shows its saved progress; otherwise the ring is
                    // hidden and setImageWithListener decides on the download button after the
                    // load succeeds.
                    if (pbDownload != null) {
                        if (this.message.isDownloading()) {
                            pbDownload.setVisibility(VISIBLE);
                            pbDownload.setProgress(this.message.getDownloadProgress());
                            tvDownload.setVisibility(GONE);
                        } else {
                            pbDownload.setVisibility(GONE);
                        }
                    }

                    setImageWithListener(message.getAttachmentImageUrl(), true, false, imageWidth, imageHeight, message, pbImageLoading, ivPhotoAttachment);

                    // Opens ImageAndVideoActivity with the message, position, image URL and the
                    // whole chat.
                    ivPhotoAttachment.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!ConversationUtils.isConversationMultiSelect()) {
                                Intent intent = new Intent(mContext, ImageAndVideoActivity.class);
                                intent.putExtra("message_model", ConversationMessageView.this.message);
                                intent.putExtra("position", position);
                                intent.putExtra("imageUrl", message.getAttachmentImageUrl());
                                // The cast requires chat to be an ArrayList at runtime.
                                intent.putParcelableArrayListExtra("complete_chat", (ArrayList<? extends Parcelable>) chat);
                                mContext.startActivity(intent);
                            }
                        }
                    });
                    if (tvRetry != null) {
                        tvRetry.setVisibility(GONE);
                    }

                } else if (message.getFilePath() != null) {
                    ivPhotoAttachment.setClickable(false);
                    pbImageLoading.bringToFront();
                    pbImageLoading.setVisibility(VISIBLE);
                    if (tvRetry != null && !message.isMessageSendingFailed()) {
                        tvRetry.setVisibility(GONE);
                    }
                    if (tvDownload != null && pbDownload != null) {
                        pbDownload.setVisibility(GONE);
                        tvDownload.setVisibility(GONE);
                    }
                    int imageWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.conversation_message_image_width);
                    int imageHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.conversation_message_image_height);

                    mImageLoader.setLocalFileImage(new File(message.getFilePath()), R.color.pm_grey, imageWidth, imageHeight, ivPhotoAttachment);

                    // A failed send replaces the spinner with a retry button; a tap puts the
                    // spinner back and passes the message to onRetryClicked.
                    if (message.isMessageSendingFailed() && tvRetry != null) {
                        tvRetry.setVisibility(VISIBLE);
                        pbImageLoading.setVisibility(GONE);
                        tvRetry.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!ConversationUtils.isConversationMultiSelect()) {
                                    pbImageLoading.bringToFront();
                                    pbImageLoading.setVisibility(VISIBLE);
                                    tvRetry.setVisibility(GONE);

                                    onRetryClicked.onRetryClicked(message);
                                }
                            }
                        });

                    }
                } else {
                    // With no URL and no file path, the row shows a grey placeholder with a
                    // spinner and cannot be tapped.
                    if (tvDownload != null && pbDownload != null) {
                        pbDownload.setVisibility(GONE);
                        tvDownload.setVisibility(GONE);
                    }
                    ivPhotoAttachment.setClickable(false);
                    ivPhotoAttachment.setImageResource(R.color.pm_grey);
                    ivPhotoAttachment.setBackgroundResource(R.color.pm_grey);
                    pbImageLoading.bringToFront();
                    pbImageLoading.setVisibility(VISIBLE);
                }
                break;

            // Video rows follow the image states: a remote video with a thumbnail from
            // getThumbnailUrl, a local file being sent, or neither, which hides the block.
            case "video":
                if (richLinkLayout != null) {
                    richLinkLayout.setVisibility(GONE);
                }
                stickerView.setVisibility(GONE);
                gifView.setVisibility(GONE);
                rlPhotoView.setVisibility(GONE);
                rlAudioView.setVisibility(GONE);
                textMessageView.setVisibility(GONE);
                locationView.setVisibility(GONE);
                if (tvUnreadMessageView != null) {
                    tvUnreadMessageView.setVisibility(GONE);
                }
                ivVideoThumbnail.setClickable(!ConversationUtils.isConversationMultiSelect());
                if (message.getAttachmentImageUrl() != null && !message.getAttachmentImageUrl().isEmpty() && !message.isMessageSendingFailed()) {
                    ivVideoIcon.setVisibility(VISIBLE);
                    rlVideoView.setVisibility(VISIBLE);

                    // A missing or empty thumbnail URL shows a grey placeholder instead of
                    // starting a load.
                    if (message.getThumbnailUrl() != null && !message.getThumbnailUrl().isEmpty()) {
                        int imageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_width);
                        int imageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_height);

                        setImageWithListener(message.getThumbnailUrl(), false, false, imageWidth, imageHeight, message, pbVideoLoading, ivVideoThumbnail);
                    } else {
                        ivVideoThumbnail.setImageResource(R.color.pm_grey);
                    }

                    if (tvVideoRetry != null) {
                        tvVideoRetry.setVisibility(GONE);
                    }

                    // The viewer gets the thumbnail as imageUrl and the attachment URL as
                    // videoUrl, along with the message, position and whole chat.
                    ivVideoThumbnail.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!ConversationUtils.isConversationMultiSelect()) {
                                Intent intent = new Intent(mContext, ImageAndVideoActivity.class);
                                intent.putExtra("message_model", ConversationMessageView.this.message);
                                intent.putExtra("imageUrl", message.getThumbnailUrl());
                                intent.putExtra("videoUrl", message.getAttachmentImageUrl());
                                intent.putExtra("position", position);
                                intent.putParcelableArrayListExtra("complete_chat", (ArrayList<? extends Parcelable>) chat);
                                mContext.startActivity(intent);
                            }
                        }
                    });

                } else if (message.getFilePath() != null) {
                    ivVideoThumbnail.setClickable(false);
                    rlVideoView.setVisibility(VISIBLE);
                    pbVideoLoading.bringToFront();
                    pbVideoLoading.setVisibility(VISIBLE);
                    ivVideoIcon.setVisibility(VISIBLE);
                    if (tvVideoRetry != null && !message.isMessageSendingFailed()) {
                        tvVideoRetry.setVisibility(GONE);
                    }

                    // Local video thumbnails come from the shared LRU cache, keyed by file path,
                    // when present.
                    if (CacheUtils.getInstance(mContext).getLru().get(message.getFilePath()) != null){
                            ivVideoThumbnail.setImageBitmap(CacheUtils.getInstance(mContext).getLru().get(message.getFilePath()));
                    }else {
                        mImageLoader.setLocalVideoThumbnail(message.getFilePath(), R.color.pm_grey, ivVideoThumbnail);
                    }

                    // A failed send hides the spinner and play icon and shows retry; a tap
                    // restores them and passes the message to onRetryClicked.
                    if (message.isMessageSendingFailed() && tvVideoRetry != null) {
                        tvVideoRetry.setVisibility(VISIBLE);
                        pbVideoLoading.setVisibility(GONE);
                        ivVideoIcon.setVisibility(GONE);
                        tvVideoRetry.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!ConversationUtils.isConversationMultiSelect()) {
                                    pbVideoLoading.bringToFront();
                                    pbVideoLoading.setVisibility(VISIBLE);
                                    ivVideoIcon.setVisibility(VISIBLE);
                                    tvVideoRetry.setVisibility(GONE);
                                    onRetryClicked.onRetryClicked(message);
                                }
                            }
                        });
                    }
                } else {
                    rlVideoView.setVisibility(GONE);
                }
                break;
            // Audio rows are playable only with a remote URL, no failed send, and live data rather
            // than cached conversation data; cached data always goes to the loading branch below.
            case "audio":
                if (richLinkLayout != null) {
                    richLinkLayout.setVisibility(GONE);
                }
                stickerView.setVisibility(GONE);
                gifView.setVisibility(GONE);
                rlPhotoView.setVisibility(GONE);
                rlVideoView.setVisibility(GONE);
                textMessageView.setVisibility(GONE);
                locationView.setVisibility(GONE);
                if (tvUnreadMessageView != null) {
                    tvUnreadMessageView.setVisibility(GONE);
                }

                if (message.getAttachmentImageUrl() != null && !message.getAttachmentImageUrl().isEmpty() && !message.isMessageSendingFailed() && !ConversationUtils.isConversationCacheDataShowing()) {
                    rlAudioView.setVisibility(VISIBLE);

                    pbMusicLoading.setVisibility(GONE);

                    try {
                        // Players are kept in the adapter's map by position, so a rebound row
                        // reuses the prepared player instead of preparing the URL again.
                        mPlayer = mediaMap.get(position);
                        // A new player is created only when none is stored and the message is not
                        // marked loaded; a loaded message without a stored player leaves mPlayer
                        // null.
                        if (mPlayer == null && !message.isMusicLoaded()) {
                            pbMusicLoading.bringToFront();
                            pbMusicLoading.setVisibility(VISIBLE);
                            tvPlay.setText("");
                            mPlayer = new MediaPlayer();
                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mPlayer.setDataSource(message.getAttachmentImageUrl());
                            // Preparation runs in the background; the listeners set next report
                            // when it is ready and when playback ends.
                            mPlayer.prepareAsync();

                            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    if (mp != null) {
                                        // The prepared player is handed back to the adapter's map
                                        // before the row is unlocked, so later binds at this
                                        // position find it.
                                        onMediaMapUpdateListener.onMediaMapUpdate(position, mp);
                                        pbMusicLoading.setVisibility(GONE);
                                        message.setMusicLoaded(true);
                                        sbMusic.setEnabled(true);
                                        tvPlay.setClickable(true);
                                        if (message.isSongPlaying())
                                            tvPlay.setText("\uf04c");
                                        else
                                            tvPlay.setText("\uf04b");
                                    }
                                }
                            });

                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // At the end of playback the bar is reset to 0, the play-state
                                    // flag is cleared, the button goes back to its idle glyph and
                                    // the elapsed time to "00:00".
                                    sbMusic.setProgress(100);
                                    tvPlay.setText("\uf04b");
                                    message.setSongPlaying(false);
                                    sbMusic.setProgress(0);
                                    tvBufferDuration.setText("00:00");
                                }
                            });
                        }
                    } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                        e.printStackTrace();
                    }
                    // Applies the loaded or loading look from the message flag, so a rebound row
                    // matches its player without waiting for a callback.
                    if (message.isMusicLoaded()) {
                        pbMusicLoading.setVisibility(GONE);
                        sbMusic.setEnabled(true);
                        tvPlay.setClickable(true);
                        if (message.isSongPlaying())
                            tvPlay.setText("\uf04c");
                        else
                            tvPlay.setText("\uf04b");
                    } else {
                        pbMusicLoading.bringToFront();
                        pbMusicLoading.setVisibility(VISIBLE);
                        sbMusic.setEnabled(false);
                        tvPlay.setClickable(false);
                        tvPlay.setText("");
                    }
                } else if (message.getFilePath() != null || ConversationUtils.isConversationCacheDataShowing()) {
                    rlAudioView.setVisibility(VISIBLE);
                    pbMusicLoading.bringToFront();
                    pbMusicLoading.setVisibility(VISIBLE);
                    sbMusic.setEnabled(false);
                    if (message.isMessageSendingFailed()) {
                        pbMusicLoading.setVisibility(GONE);
                        // For a failed send the button shows its own glyph. Tapping it goes
                        // through onClick, which hands the message to onRetryClicked; a reused
                        // row may still have it unclickable from a loading message.
                        tvPlay.setText("\uf01e");
                        tvPlay.setClickable(true);
                    } else {
                        pbMusicLoading.bringToFront();
                        pbMusicLoading.setVisibility(VISIBLE);
                        tvPlay.setText("");
                    }
                } else {
                    rlAudioView.setVisibility(GONE);
                }
                break;
            // Location rows show a map thumbnail, a title and a description; a tap opens a map
            // app.
            case "location":
                if (richLinkLayout != null) {
                    richLinkLayout.setVisibility(GONE);
                }
                locationView.setVisibility(VISIBLE);
                stickerView.setVisibility(GONE);
                gifView.setVisibility(GONE);
                rlAudioView.setVisibility(GONE);
                rlPhotoView.setVisibility(GONE);
                rlVideoView.setVisibility(GONE);
                textMessageView.setVisibility(GONE);

                if (tvUnreadMessageView != null) {
                    tvUnreadMessageView.setVisibility(GONE);
                }

                // The location image URL is used when non-empty; otherwise the map URL is used.
                String imageURL = message.getLocationImageUrl() != null && !message.getLocationImageUrl().isEmpty() ? message.getLocationImageUrl() : message.getMapUrl();

                int imageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_width);
                int imageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_message_image_height);

                setImageWithListener(imageURL, false, false, imageWidth, imageHeight, message, pbLocationImageLoading, ivLocationThumbnail);

                // A missing or empty title shows the unnamed-location string.
                String locationTitle = message.getLocationTitle() != null && !message.getLocationTitle().isEmpty() ? message.getLocationTitle() : mContext.getResources().getString(R.string.pm_unnamed_location);
                tvLocationTitle.setText(locationTitle);

                tvLocationDescription.setText(message.getLocationDescription());

                locationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ConversationUtils.isConversationMultiSelect()) {
                            // Create a Uri from an intent string. Use the result to create an Intent.

                            Uri gmmIntentUri = Uri.parse("geo:" + message.getLatitude() + "," + message.getLongitude() + "?z=16&q=" + message.getLatitude() + "," + message.getLongitude() + " (" + message.getLocationTitle() + ")");

                            // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // Attempt to start an activity that can handle the Intent
                            mContext.startActivity(mapIntent);
                        }

                    }
                });
                break;

            // The unread separator hides every content block and shows only its label.
            case "unread_message_id":
                if (richLinkLayout != null) {
                    richLinkLayout.setVisibility(GONE);
                }
                stickerView.setVisibility(GONE);
                gifView.setVisibility(GONE);
                rlAudioView.setVisibility(GONE);
                rlPhotoView.setVisibility(GONE);
                rlVideoView.setVisibility(GONE);
                textMessageView.setVisibility(GONE);
                locationView.setVisibility(GONE);

                if (tvUnreadMessageView != null) {
                    tvUnreadMessageView.setVisibility(VISIBLE);
                }
                break;

            // Other types, such as call meta messages, hide only the text block, the preview
            // container and the separator, leaving their own layout views visible.
            default:
                if (richLinkLayout != null) {
                    richLinkLayout.setVisibility(GONE);
                }
                if (textMessageView != null) {
                    textMessageView.setVisibility(GONE);
                }

                if (tvUnreadMessageView != null) {
                    tvUnreadMessageView.setVisibility(GONE);
                }
                break;
        }

        //display name


        if (tvMsgOwnerName != null) {
            // Resets any translation on the name and falls back to the deleted-user string when
            // there is no owner model or its display name is empty.
            tvMsgOwnerName.setTranslationX(0);
            tvMsgOwnerName.setText(message.getMessageOwnerModel() != null && message.getMessageOwnerModel().getDisplayName() != null && !message.getMessageOwnerModel().getDisplayName().isEmpty() ? message.getMessageOwnerModel().getDisplayName() : mContext.getResources().getString(R.string.pm_deleted_user));
        }

        if (tvMsgTimeStamp != null) {

            // Message rows show their time and, on own messages, the status icon; the unread
            // separator shows none.
            if (message.getAttachmentType().equals("unread_message_id")) {
                tvMsgTimeStamp.setVisibility(GONE);
                tvMsgTimeStamp.setText("");
            } else {
                tvMsgTimeStamp.setVisibility(VISIBLE);
                tvMsgTimeStamp.setText(Utils.getTimestamp(createdTimeStamp, mContext));
                // Default icon, tinted with the conversation background colour. It stays for other
                // people's messages, when status display is off, and for unknown status values.
                Drawable imgRight = ContextCompat.getDrawable(mContext, R.drawable.pm_ic_schedule_24dp);

                imgRight.mutate();
                imgRight.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.pm_conversation_background), PorterDuff.Mode.SRC_ATOP));
                // Status icons apply only to the current user's messages and only when NorrerexUI
                // enables message status.
                if (message.getOwnerId().equals(selfId) && isShowMessageStatus) {
                    int messageStatus = message.getMessageStatus();
                    // Status 3 shows the delivered icon in the theme button colour, 2 the
                    // delivered icon in the secondary text colour, 1 the sent icon and 0 the
                    // schedule icon. Each drawable is mutated before tinting so other users of the
                    // same resource keep their colour.
                    switch (messageStatus) {
                        case 3:
                            imgRight = ContextCompat.getDrawable(mContext, R.drawable.pm_ic_status_delivered_15dp);
                            imgRight.mutate();
                            imgRight.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP));
                            break;
                        case 2:
                            imgRight = ContextCompat.getDrawable(mContext, R.drawable.pm_ic_status_delivered_15dp);
                            imgRight.mutate();
                            imgRight.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.pm_secondary_text_color), PorterDuff.Mode.SRC_ATOP));
                            break;
                        case 1:
                            imgRight = ContextCompat.getDrawable(mContext, R.drawable.pm_ic_status_sent_18dp);
                            imgRight.mutate();
                            imgRight.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.pm_secondary_text_color), PorterDuff.Mode.SRC_ATOP));
                            break;
                        case 0:
                            imgRight = ContextCompat.getDrawable(mContext, R.drawable.pm_ic_schedule_24dp);
                            imgRight.mutate();
                            imgRight.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.pm_secondary_text_color), PorterDuff.Mode.SRC_ATOP));
                            break;
                        default:

                            break;
                    }
                }
                // The icon is placed on the right side of the timestamp text.
                tvMsgTimeStamp.setCompoundDrawablesWithIntrinsicBounds(null, null, imgRight, null);
            }
        }
    }

    /**
     * Rebuilds the link previews. Old children are removed first, then one RichLinkView is added
     * per extracted URL, in order. Child i therefore always belongs to URL i, and the lookups
     * depend on that index. A fetch's callbacks update their own preview, which a rebound row no
     * longer holds.
     */
    private void setIfRichLink(final ConversationMessageAdapter adapter) {
        if (richLinkLayout.getChildCount() > 0) {
            richLinkLayout.removeAllViews();
        }
        // The container stays hidden unless at least one URL is found; each added preview makes it
        // visible again.
        richLinkLayout.setVisibility(GONE);
        final List<String> extractedUrl = doesMessageContainLink(message);
        if (extractedUrl != null && extractedUrl.size() > 0) {
            if (richLinkLayout != null) {
                for (int i = 0; i < extractedUrl.size(); i++) {
                    // Each preview is added before its lookup, so richLinkLayout.getChildAt(i)
                    // below returns this same view.
                    final RichLinkView mainRichLink = new RichLinkView(mContext);
                    richLinkLayout.addView(mainRichLink);
                    richLinkLayout.setVisibility(VISIBLE);
                    boolean isStoredLink = false;
                    // A URL already present in NorrerexMainActivity.mRichLinkTask, compared
                    // ignoring case, is filled from its stored JSON metadata without a fetch.
                    for (int k = 0; k < NorrerexMainActivity.mRichLinkTask.size(); k++) {
                        if (extractedUrl.get(i).equalsIgnoreCase(NorrerexMainActivity.mRichLinkTask.get(k).getLink())) {
                            MetaData metaData = new Gson().fromJson(NorrerexMainActivity.mRichLinkTask.get(k).getMetaData(), MetaData.class);
                            mainRichLink.setLinkFromMeta(metaData);
                            mainRichLink.setLink(metaData.getUrl());
                            View richView = richLinkLayout.getChildAt(i);
                            RelativeLayout progressBar = richView.findViewById(R.id.progresslayout);
                            LinearLayout mainLayout = richView.findViewById(R.id.mainLayout);
                            progressBar.setVisibility(GONE);
                            mainLayout.setVisibility(VISIBLE);
                            isStoredLink = true;
                            break;
                        }
                    }
                    // Without stored metadata, the preview shows placeholder "Please wait" text
                    // with its progress layout visible until the fetch started by setLink reports
                    // back.
                    if (!isStoredLink) {
                        MetaData metaData = new MetaData();
                        metaData.setDescription("Please wait");
                        metaData.setTitle("Please wait");
                        metaData.setImageurl("https://hytheferry.co.uk/wp-content/themes/Hytheferry/assets/images/placeholder2.jpg");
                        metaData.setUrl("");
                        mainRichLink.setLinkFromMeta(metaData);
                        View richView = richLinkLayout.getChildAt(i);
                        RelativeLayout progressBar = richView.findViewById(R.id.progresslayout);
                        LinearLayout mainLayout = richView.findViewById(R.id.mainLayout);
                        progressBar.setVisibility(VISIBLE);
                        mainLayout.setVisibility(GONE);
                        Log.e("Fetch it from Server","Fetch it from Server");
                        final int finalI = i;
                        // The fetch callbacks capture mainRichLink and finalI, so they update the
                        // preview they were created for even if the row has been rebound.
                        mainRichLink.setLink(extractedUrl.get(i), new ViewListener() {
                            @Override
                            public void onSuccess(boolean status) {
                                mainRichLink.setLink(extractedUrl.get(finalI));
                                Log.e("On Success","OnSuccess");
                                RelativeLayout progressBar = mainRichLink.findViewById(R.id.progresslayout);
                                LinearLayout mainLayout = mainRichLink.findViewById(R.id.mainLayout);
                                progressBar.setVisibility(GONE);
                                mainLayout.setVisibility(VISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.e("Error",extractedUrl.get(finalI));
                                Log.e("on Error","0n Error");
                                // On error the preview is hidden, posted through
                                // conversationActivity to run on the UI thread.
                                conversationActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainRichLink.setVisibility(GONE);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }
    }

    private List<String> doesMessageContainLink(Message message) {
        List<String> urlCollection = new ArrayList<>();
        String msg = message.getBody();
        String separators = "\\s+";
        // markdown markers are stripped before looking for links
        if (msg.contains("*")) {
            msg = msg.replace("*", "");
        }
        if (msg.contains("_")) {
            msg = msg.replace("_", "");
        }
        if (msg.contains("~")) {
            msg = msg.replace("~", "");
        }
        if (msg.contains("`")) {
            msg = msg.replace("`", "");
        }

        // "\\s+" splits on runs of whitespace, so several spaces or line breaks between words
        // produce no empty words.
        String[] words = msg.split(separators);
        Pattern pattern = Patterns.WEB_URL;

        for (String word : words) {
            // find() matches anywhere in the word, so a URL with trailing punctuation is kept
            // whole, punctuation included.
            boolean isUrl = pattern.matcher(word).find();
            if (isUrl) {
                if (!(word.toLowerCase().contains("http://") || word.toLowerCase().contains("https://"))) {
                    word = "http://" + word;
                }
                urlCollection.add(word);
            }
        }

        return urlCollection;
    }

    /**
     * Scans the text once and returns mainSpanStr. A marker opens a run; text inside goes to
     * tempStringBuilder and is styled when the same marker comes again. For "a *b* c" the result
     * is "a b c" with b bold. A different marker inside a run stays literal: "*a_b*" gives bold
     * "a_b". An unclosed run is appended raw, so "x *y" stays "x *y".
     */
    private SpannableStringBuilder checkForMarkDownTextForTaggedMember(String fullString) {
        fullString = fullString.replaceAll("```", "`");                 //triple backticks are treated as a single one
        for (int i = 0; i < fullString.length(); i++) {
            char currentChar = fullString.charAt(i);
            if (currentChar == '*' || currentChar == '_' || currentChar == '~' || currentChar == '`') {
                if (storedCharacter == null) {
                    storedCharacter = fullString.charAt(i);
                    tempStringBuilder.append(fullString.charAt(i));
                } else {
                    if (fullString.charAt(i) == storedCharacter) {
                        tempStringBuilder.append(fullString.charAt(i));
                        editTextAccordingToStoredCharacter();
                    } else {
                        tempStringBuilder.append(fullString.charAt(i));
                    }
                }
            } else {
                if (storedCharacter != null) {
                    tempStringBuilder.append(fullString.charAt(i));
                } else {
                    mainSpanStr.append(fullString.charAt(i));
                }
            }
        }
        // Flushes an unclosed run as plain text and clears the open marker, so the next scan
        // starts with no run open.
        if (tempStringBuilder.length() > 0) {
            storedCharacter = null;
            mainSpanStr.append(tempStringBuilder);
            tempStringBuilder.setLength(0);
        }
        return mainSpanStr;
    }

    /**
     * Same scan as checkForMarkDownTextForTaggedMember, but the result is set directly on the
     * given TextView. Callers must reset mainSpanStr and tempStringBuilder first, or text from an
     * earlier scan is shown again.
     */
    private void checkForMarkDownText(String fullString, TextView text) {
        fullString = fullString.replaceAll("```", "`");                 //triple backticks are treated as a single one
        for (int i = 0; i < fullString.length(); i++) {
            char currentChar = fullString.charAt(i);
            if (currentChar == '*' || currentChar == '_' || currentChar == '~' || currentChar == '`') {
                if (storedCharacter == null) {
                    storedCharacter = fullString.charAt(i);
                    tempStringBuilder.append(fullString.charAt(i));
                } else {
                    if (fullString.charAt(i) == storedCharacter) {
                        tempStringBuilder.append(fullString.charAt(i));
                        editTextAccordingToStoredCharacter();
                    } else {
                        tempStringBuilder.append(fullString.charAt(i));
                    }
                }
            } else {
                if (storedCharacter != null) {
                    tempStringBuilder.append(fullString.charAt(i));
                } else {
                    mainSpanStr.append(fullString.charAt(i));
                }
            }
        }
        if (tempStringBuilder.length() > 0) {
            storedCharacter = null;
            mainSpanStr.append(tempStringBuilder);
            tempStringBuilder.setLength(0);
        }
        // The view keeps mainSpanStr itself, so mainSpanStr is replaced with a new builder before
        // any later scan rather than cleared.
        text.setText(mainSpanStr);
    }

    /**
     * Called once the closing marker has been appended. It strips the first and last characters
     * (the two markers), wraps the rest in the style for the marker and appends it to mainSpanStr:
     * bold for '*', italic for '_', strikethrough for '~' and monospace for '`'. For "*hi*" it
     * appends "hi" in bold. It then empties the run and clears the marker.
     */
    private void editTextAccordingToStoredCharacter() {
        if (storedCharacter == '*') {
            tempStringBuilder.deleteCharAt(0);
            tempStringBuilder.deleteCharAt(tempStringBuilder.length() - 1);
            SpannableString str = new SpannableString(tempStringBuilder.toString());
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, tempStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mainSpanStr.append(str);
            tempStringBuilder.setLength(0);

            storedCharacter = null;
        } else if (storedCharacter == '_') {
            tempStringBuilder.deleteCharAt(0);
            tempStringBuilder.deleteCharAt(tempStringBuilder.length() - 1);
            SpannableString str = new SpannableString(tempStringBuilder.toString());
            str.setSpan(new StyleSpan(Typeface.ITALIC), 0, tempStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mainSpanStr.append(str);
            tempStringBuilder.setLength(0);

            storedCharacter = null;
        } else if (storedCharacter == '~') {
            tempStringBuilder.deleteCharAt(0);
            tempStringBuilder.deleteCharAt(tempStringBuilder.length() - 1);
            SpannableString str = new SpannableString(tempStringBuilder.toString());
            str.setSpan(new StrikethroughSpan(), 0, tempStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mainSpanStr.append(str);
            tempStringBuilder.setLength(0);

            storedCharacter = null;
        } else if (storedCharacter == '`') {
            tempStringBuilder.deleteCharAt(0);
            tempStringBuilder.deleteCharAt(tempStringBuilder.length() - 1);
            SpannableString str = new SpannableString(tempStringBuilder.toString());
            str.setSpan(new TypefaceSpan("monospace"), 0, tempStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mainSpanStr.append(str);
            tempStringBuilder.setLength(0);

            storedCharacter = null;
        }
    }

    /**
     * Shows the loading spinner and loads the URL through ImageLoader into the given view, with a
     * grey placeholder at the given size. The spinner is hidden only in onSuccess; onError does
     * nothing, so on failure the spinner stays visible.
     */
    private void setImageWithListener(String url, final boolean isPhotoAttachment, boolean override, int imageWidth, int imageHeight, final Message message, final ProgressBar pbLoading, ImageView imageView) {
        pbLoading.bringToFront();
        pbLoading.setVisibility(VISIBLE);
        mImageLoader.setImageWithListener(url, override, R.color.pm_grey, imageWidth, imageHeight, imageView, new OnImageLoadListener() {
            @Override
            public void onSuccess() {
                pbLoading.setVisibility(GONE);
                // For photo attachments only, the download button appears when no saved file
                // exists on disk and no download is running; it is checked against the view's
                // current message at the time the load finishes.
                if (isPhotoAttachment && tvDownload != null) {
                    tvDownload.setVisibility((message.getSavedFile() == null || !new File(message.getSavedFile()).exists()) && !ConversationMessageView.this.message.isDownloading() ? VISIBLE : GONE);
                    tvDownload.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadImage();
                        }
                    });
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * With storage write permission, the button swaps to the progress ring, the message is marked
     * downloading so a rebind shows progress, and the adapter is told the position. Without
     * permission, only the permission request is reported for this position.
     */
    private void downloadImage() {
        if (PermissionsUtils.checkManifestPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            tvDownload.setVisibility(GONE);
            pbDownload.setVisibility(VISIBLE);
            message.setDownloading(true);
            onDownloadClickListener.onClickDownload(position);
        } else {
            if (onRequestPermission != null) {
                onRequestPermission.onRequestPermission(position);
            }
        }
    }

    /**
     * Method which updates the SeekBar primary progress by current song playing position
     */
    private void primarySeekBarProgressUpdater() {
        // Shows elapsed and total time and moves the seek bar to the playback percentage. It is
        // first called from onClick after start and then calls itself through the handler.
        if (sbMusic != null) {
            tvBufferDuration.setVisibility(VISIBLE);
            tvDuration.setVisibility(VISIBLE);
            tvDuration.setText(Utils.getDuration(mediaFileLengthInMilliseconds));

            sbMusic.setEnabled(true);

            // For example, 30000 ms played of 120000 gives 0.25 times 100, which is 25. The float
            // division keeps this from truncating to 0 before the multiplication.
            int progress = (int) (((float) mPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100); /*This math construction give a percentage of "was playing"/"song length"*/

            if (mPlayer.isPlaying()) {
                // The elapsed label adds 300 ms to the player's current position.
                tvBufferDuration.setText(Utils.getDuration(mPlayer.getCurrentPosition() + 300));
                // A computed 100 keeps the previous progress; the completion listener sets 100 and
                // then 0 itself at the end.
                sbMusic.setProgress(progress == 100 ? sbMusic.getProgress() : progress);
                // Reposts itself every 1000 ms only while the player is playing, so pausing or
                // completion ends the loop. The runnable is recorded in
                // ConversationMessageAdapter.mediaPlayerHandlers under this view's handler.
                Runnable progressUpdate = new Runnable() {
                    @Override
                    public void run() {
                        primarySeekBarProgressUpdater();
                    }
                };
                ConversationMessageAdapter.mediaPlayerHandlers.put(handler, progressUpdate);
                handler.postDelayed(progressUpdate, 1000);
            }
        }
    }

    /**
     * When a row playing audio leaves the window while the conversation is visible, its player is
     * paused, the play flag and PLAYING_PLAYER_POSITION are cleared, and the button returns to its
     * idle glyph. Exceptions from these calls are printed rather than thrown.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (ConversationUtils.isConversationVisible() && mPlayer != null && message != null && message.isMusicLoaded() && message.isSongPlaying() && mPlayer.isPlaying()) {
                ConversationMessageAdapter.PLAYING_PLAYER_POSITION = 0;
                message.setSongPlaying(false);
                mPlayer.pause();
                tvPlay.setText("\uf04b");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles taps on tvPlay, ignored during multi-select. A failed send shows the spinner and
     * passes the message to onRetryClicked. A loaded message toggles playback: start records the
     * position as playing, notifies mOnSongPlay, reads the duration and starts the progress loop;
     * pause clears the playing position back to 0. A message that is neither failed nor loaded
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!ConversationUtils.isConversationMultiSelect()) {
                if (message.isMessageSendingFailed()) {
                    tvPlay.setText("");
                    pbMusicLoading.bringToFront();
                    pbMusicLoading.setVisibility(VISIBLE);

                    onRetryClicked.onRetryClicked(message);
                } else if (message.isMusicLoaded()) {
                    if (mPlayer != null) {
                        if (!mPlayer.isPlaying()) {
                            ConversationMessageAdapter.PLAYING_PLAYER_POSITION = position;
                            mOnSongPlay.onPlayButtonClicked(position);
                            message.setSongPlaying(true);
                            tvPlay.setText("\uf04c");
                            mPlayer.start();

                            // The duration must be set before primarySeekBarProgressUpdater runs,
                            // because it is the divisor for the percentage.
                            mediaFileLengthInMilliseconds = 0;
                            mediaFileLengthInMilliseconds = message.getDuration(); /*song duration in milliseconds*/
                            primarySeekBarProgressUpdater();
                        } else {
                            ConversationMessageAdapter.PLAYING_PLAYER_POSITION = 0;
                            message.setSongPlaying(false);
                            mPlayer.pause();
                            tvPlay.setText("\uf04b");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up a link's stored preview metadata in the Room database off the UI thread and fills
     * the preview at index pos of its richLinkLayout. When nothing is stored, it fetches through
     * the RichLinkView and saves the result with MyDatabasePutLink.
     */
    class MyDatabaseFetchTask extends AsyncTask<Void, Void, RichLinkTask> {

        private String link;
        private RichLinkView richLinkView;
        private ConversationMessageAdapter conversationMessageAdapter;
        private int pos;
        private LinearLayout richLinkLayout;

        public MyDatabaseFetchTask(String link, RichLinkView richLinkView, ConversationMessageAdapter conversationMessageAdapter, LinearLayout richLinkLayout, int pos) {
            this.link = link;
            this.richLinkView = richLinkView;
            this.conversationMessageAdapter = conversationMessageAdapter;
            this.richLinkLayout = richLinkLayout;
            this.pos = pos;
        }

        @Override
        protected RichLinkTask doInBackground(Void... voids) {
            // Markdown markers are removed so the lookup key matches links as
            // doesMessageContainLink extracts them.
            if (link.contains("*")) {
                link = link.replace("*", "");
            }
            if (link.contains("_")) {
                link = link.replace("_", "");
            }
            if (link.contains("~")) {
                link = link.replace("~", "");
            }
            if (link.contains("`")) {
                link = link.replace("`", "");
            }
            return RoomDataBaseClient.getInstance(mContext).getRichLinkDatabase().richLinktaskDao().findMetaData(link);
        }

        /**
         * Runs on the UI thread. A stored record fills the child at pos directly: image through
         * Glide, or the default group image when the metadata has no image URL, plus title and
         * description.
         */
        @Override
        protected void onPostExecute(RichLinkTask richLinkTask) {
            super.onPostExecute(richLinkTask);
            if (richLinkTask != null) {
                MetaData metaData = new Gson().fromJson(richLinkTask.getMetaData(), MetaData.class);
                View richView = richLinkLayout.getChildAt(pos);
                RelativeLayout progressBar = richView.findViewById(R.id.progresslayout);
                LinearLayout mainLayout = richView.findViewById(R.id.mainLayout);
                SelectableRoundedImageView imageView = richView.findViewById(R.id.rich_link_image);
                TextView title = richView.findViewById(R.id.rich_link_title);
                TextView description = richView.findViewById(R.id.rich_link_desp);

                progressBar.setVisibility(GONE);
                mainLayout.setVisibility(VISIBLE);

                if (metaData.getImageurl() != null && !metaData.getImageurl().isEmpty()) {
                    Glide.with(mContext).load(metaData.getImageurl()).into(imageView);
                } else {
                    Glide.with(mContext).load(mContext.getResources().getDrawable(R.drawable.pm_group_default_image)).into(imageView);
                }

                title.setText(metaData.getTitle());
                description.setText(metaData.getDescription());

                this.richLinkView.setLink(link);
                Log.e("MetaData", richLinkTask.getMetaData().toString());
            } else {

                // With no stored record, the link is fetched; on success it is fetched again, and
                // that second success builds a RichLinkTask from the view's metadata on a new
                // thread and saves it through MyDatabasePutLink.
                this.richLinkView.setLink(link, new ViewListener() {
                    @Override
                    public void onSuccess(boolean status) {
                        richLinkView.setLink(link, new ViewListener() {
                            @Override
                            public void onSuccess(boolean status) {
                                try {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final RichLinkTask richLinkTaskObject = new RichLinkTask();
                                            richLinkTaskObject.setLink(link);
                                            richLinkTaskObject.setMetaData(new Gson().toJson(richLinkView.getMetaData()));
                                            new MyDatabasePutLink(richLinkTaskObject, conversationMessageAdapter).execute();
                                        }
                                    }).start();
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.e("exception", e.toString());
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("exception", e.toString());
                    }
                });
            }
        }
    }

    /**
     * Inserts one link's metadata through the Room DAO on a background thread, then asks the
     * adapter to rebind the row.
     */
    class MyDatabasePutLink extends AsyncTask<Void, Void, Void> {

        private RichLinkTask richLinkTask;
        private ConversationMessageAdapter conversationMessageAdapter;

        public MyDatabasePutLink(RichLinkTask richLinkTask, ConversationMessageAdapter conversationMessageAdapter) {

            this.richLinkTask = richLinkTask;
            this.conversationMessageAdapter = conversationMessageAdapter;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RoomDataBaseClient.getInstance(mContext).getRichLinkDatabase().richLinktaskDao().insert(richLinkTask);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Uses the enclosing view's position field as it stands when the insert finishes, not
            // the position at the time the task was created.
            conversationMessageAdapter.notifyItemChanged(position);
        }
    }
}
