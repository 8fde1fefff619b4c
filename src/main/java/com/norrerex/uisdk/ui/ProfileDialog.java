/*
 * Shows a square, fully dimmed dialog with a contact's or group's picture, or coloured initials
 * when there is no usable picture, plus a message button and an optional info button. Constructing
 * it sizes the window and binds the views; the caller then calls displayProfileDialog, which
 * stores the conversation and user that the click handlers read later. The message and info
 * handlers each open the matching screen and dismiss the dialog, while a picture tap opens a full
 * preview only when an image URL was chosen.
 */
package com.norrerex.uisdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.User;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.R2;
import com.norrerex.uisdk.common.activity.PhotoPreviewActivity;
import com.norrerex.uisdk.conversation.ConversationUtils;
import com.norrerex.uisdk.groups.GroupDetails;
import com.norrerex.uisdk.interfaces.OnImageLoadListener;
import com.norrerex.uisdk.settings.UserProfile;
import com.norrerex.uisdk.utils.ImageLoader;

public class ProfileDialog extends Dialog {

    private Context mContext;
    @BindView(R2.id.profile_image) ImageView ivPreview;
    @BindView(R2.id.placeholder) ImageView ivPlaceHolder;
    @BindView(R2.id.message_icon) ImageView ivMessage;
    @BindView(R2.id.info_icon) ImageView ivInfo;
    @BindView(R2.id.title) TextView tvTitle;
    @BindView(R2.id.progressBar) ProgressBar pbPreview;

    /**
     * Set only by displayProfileDialog; it stays null when the initials are shown, which makes a
     * picture tap do nothing.
     */
    private String imageUrl;

    private User user;
    private Conversation conversation;

    private ImageLoader mImageLoader;

    /**
     * The same params object the message icon holds, so changing its weight here resizes that icon
     * against the info icon.
     */
    private LinearLayout.LayoutParams messageParam;

    public ProfileDialog(@NonNull Context context) {
        super(context);
        mContext = context;
        initializeDialog();
    }


    public void initializeDialog() {
        // Width and height both come from the keyboard_height dimension, giving a square window.
        getWindow().setLayout(mContext.getResources().getDimensionPixelSize(R.dimen.keyboard_height),
                mContext.getResources().getDimensionPixelSize(R.dimen.keyboard_height));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Fully dims whatever is behind the dialog.
        params.dimAmount = 1.0f;
        getWindow().setAttributes(params);
        setContentView(R.layout.pm_profile_window);
        // Must come after setContentView, because the binding looks views up in the window's decor
        // view and throws when an id is missing.
        ButterKnife.bind(this);

        mImageLoader = new ImageLoader(mContext);

        // SRC_ATOP keeps each icon's shape and replaces only its colour with the theme button
        // colour.
        ivMessage.setColorFilter(new PorterDuffColorFilter(
                ContextCompat.getColor(mContext, R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP));

        ivInfo.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP));

        messageParam = (LinearLayout.LayoutParams) ivMessage.getLayoutParams();


    }

    @OnClick(R2.id.message_icon)
    void onMessageClick() {
        // A conversation wins over a user when both were given; either way the dialog closes after
        // starting the screen.
        if (conversation != null) {
            ConversationUtils.startConversationActivity(mContext, conversation);
        } else {
            ConversationUtils.startConversationActivity(mContext, user);
        }
        dismiss();
    }

    @OnClick(R2.id.info_icon)
    void onInfoClick() {

        // Group details open only when no user was passed and the conversation is a group; every
        // other case opens a single user's profile.
        if (user == null && conversation.isGroupChat()) {
            Intent groupDetails = new Intent(mContext, GroupDetails.class);
            groupDetails.putExtra("chatId", conversation.getConversationId());
            groupDetails.putExtra("conversation_model", conversation);
            groupDetails.putExtra("isGroup", true);
            groupDetails.putExtra("chat_room_title", conversation.getTitle());
            groupDetails.putExtra("sender", Norrerex.getInstance().getCurrentUserId());
            groupDetails.putExtra("profile_color", conversation.getProfileColor());
            mContext.startActivity(groupDetails);
        } else {
            Intent userProfile = new Intent(mContext, UserProfile.class);
            // With no user, the id and colour come from the conversation and its receiver.
            userProfile.putExtra("user_id", user == null ? conversation.getReceiverUserModel().getId() : user.getId());
            userProfile.putExtra("profile_color", user != null ? user.getProfileColor() : conversation.getProfileColor());
            if (user != null) {
                userProfile.putExtra("user_model", user);
            } else {
                User contactUser = conversation.getReceiverUserModel();
                // Block flags live on the conversation, so they are copied onto the receiver model
                // before it is sent to the profile screen.
                contactUser.setBlockedByReceiver(conversation.isBlockedByReceiver());
                contactUser.setBlockedBySender(conversation.isBlockedBySender());
                userProfile.putExtra("user_model", contactUser);
            }
            mContext.startActivity(userProfile);
        }
        dismiss();
    }

    @OnClick(R2.id.profile_image)
    void onProfileImageClick() {
        // Picture taps are ignored while the initials placeholder shows, since imageUrl is then
        // null.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Intent imagePreview = new Intent(mContext, PhotoPreviewActivity.class);
            imagePreview.putExtra("imageUrl", imageUrl);
            mContext.startActivity(imagePreview);
        }
    }

    private void showProfileImage() {
        // The spinner is raised above the image and stays visible until the loader reports
        // success.
        pbPreview.bringToFront();
        pbPreview.setVisibility(View.VISIBLE);
        ivPreview.setVisibility(View.VISIBLE);
        ivPlaceHolder.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);

        // Only the success callback hides the spinner; the error callback changes no view.
        mImageLoader.setImageWithListener(imageUrl, R.color.pm_white, ivPreview, new OnImageLoadListener() {
            @Override
            public void onSuccess() {
                pbPreview.setVisibility(View.GONE);
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Called after construction with at least one of conversation or user set, since the info
     * check reads whichever is present; color only tints the initials placeholder.
     */
    public void displayProfileDialog(String title, int color, Conversation conversation, User user) {

        this.conversation = conversation;
        this.user = user;

        // The conversation image takes priority, and an image counts only if it is non-null,
        // non-empty, not the literal text "null" and not blocked by the receiver; a user whose URL
        // is "null" falls through to the initials branch.
        if (conversation != null && conversation.getProfileImage() != null && !conversation.getProfileImage().isEmpty() &&
                !conversation.getProfileImage().equals("null") && !conversation.isBlockedByReceiver()) {
            imageUrl = conversation.getProfileImage();
            showProfileImage();
        } else if (user != null && user.getProfileImageUrl() != null && !user.getProfileImageUrl().isEmpty() &&
                !user.getProfileImageUrl().equals("null") && !user.isBlockedByReceiver()) {
            imageUrl = user.getProfileImageUrl();
            showProfileImage();
        } else {
            imageUrl = null;
            pbPreview.setVisibility(View.GONE);
            ivPreview.setVisibility(View.GONE);
            ivPlaceHolder.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(getInitials(title));
            ivPlaceHolder.setBackgroundColor(color);
        }

        // Runs before show so the info icon's visibility and the message weight are set when the
        // dialog first lays out.
        checkForInfoEligibility();
        show();
    }

    private void checkForInfoEligibility() {
        if (conversation != null) {
            // Info is hidden for a group chat that is no longer active and for a deleted user;
            // when only a user is given, only deletion hides it.
            if ((conversation.isGroupChat() && !conversation.isChatActive()) || conversation.isDeletedUser()) {
                hideInfoView();
            } else {
                showInfoView();
            }
        } else {
            if (!user.isDeletedUser()) {
                showInfoView();
            } else {
                hideInfoView();
            }
        }
    }

    private void showInfoView() {
        ivInfo.setVisibility(View.VISIBLE);
        messageParam.weight = 1.0f;
    }

    private void hideInfoView() {
        ivInfo.setVisibility(View.GONE);
        // With info gone, the message icon's weight goes from 1 to 2.
        messageParam.weight = 2.0f;
    }

    private String getInitials(String title) {
        if (title != null && !title.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            // Trimming first and splitting on runs of whitespace means leading or repeated spaces
            // yield no empty words, so charAt(0) always has a character.
            String words[] = title.trim().split("\\s+");
            for (String s : words) {
                builder.append(s.trim().charAt(0));
            }
            // Keeps the first two initials, but a single word gives its first two letters instead;
            // for example "Ada Byron King" gives "AB", "alice" gives "AL", and "Q" stays "Q".
            String titleText = builder.length() > 2 ? builder.substring(0, 2) : builder.length() == 1 && title.trim().length() >= 2 ? title.trim().substring(0, 2) : builder.toString();
            return titleText.toUpperCase();
        }
        // A null or empty title leaves the placeholder text blank.
        return null;
    }

}
