/*
 * Shows one user's profile: avatar, name, online status, and buttons to view the full profile,
 * open a chat, and start voice or video calls. The user comes from the "user_model" intent extra.
 * When that extra is absent, the user is loaded by the "user_id" extra through NorrerexApiClient,
 * and a spinner stays visible until setUserProfileValues fills the views. The shared user field
 * feeds every click handler, and profileColor colors both the initials avatar and the conversation
 * opened from here. When either block flag is set, the status and call buttons are hidden.
 */
package com.norrerex.uisdk.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.common.activity.PhotoPreviewActivity;
import com.norrerex.uisdk.conversation.ConversationUtils;
import com.norrerex.uisdk.ui.CircularImageView;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.ImageLoader;

import java.util.Random;

public class UserProfile extends AppCompatActivity {

    @BindView(R.id.user_image_view)
    CircularImageView ivUserImage;
    @BindView(R.id.image_view_profile)
    ImageView ivViewProfile;
    @BindView(R.id.image_view_message)
    ImageView ivSendMessage;
    @BindView(R.id.voice_call_icon)
    ImageView ivVoiceCall;
    @BindView(R.id.video_call_icon)
    ImageView ivVideoCall;
    @BindView(R.id.btnBack)
    ImageView ivBack;
    @BindView(R.id.user_name_view)
    TextView tvUserName;
    @BindView(R.id.user_status)
    TextView tvUserStatus;
    @BindView(R.id.view_profile)
    View profileView;
    @BindView(R.id.send_message)
    View messageView;
    @BindView(R.id.voice_call_view)
    View voiceCallView;
    @BindView(R.id.video_call_view)
    View videoCallView;
    @BindView(R.id.progressBar)
    ProgressBar pbLoading;

    private Context mContext;
    private User user;
    private String userId;
    private ImageLoader mImageLoader;
    private NorrerexUtils norrerexUtils;
    /**
     * The profile view's own layout params, kept from initViews so setUserProfileValues can change
     * its margins in place.
     */
    private LinearLayout.LayoutParams profileViewParam;
    /**
     * Avatar background color, taken from the "profile_color" extra or picked at random in
     * onCreate.
     */
    private int profileColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_user_profile_layout);

        ButterKnife.bind(this);
        mContext = this;

        // mContext must already hold this activity, because initViews resolves colors through it.
        initViews();

        mImageLoader = new ImageLoader(getApplicationContext());

        norrerexUtils = NorrerexUtils.getInstance();

        user = getIntent().getParcelableExtra("user_model");
        userId = getIntent().getStringExtra("user_id");
        profileColor = getIntent().getIntExtra("profile_color", 0);

        // 0 is the default when the extra is missing, so a passed 0 also counts as no color. The
        // random color always has alpha 255, so it is never 0. For example, red 10, green 20 and
        // blue 30 give 0xFF0A141E.
        if (profileColor == 0) {
            Random rand = new Random();
            profileColor = Color.argb(255, rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));
        }

        // A passed user is shown at once. Otherwise the spinner stays until the fetch completes.
        if (user != null) {
            setUserProfileValues();
        } else {
            fetchUserDetails();
        }

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @OnClick(R.id.view_profile)
    protected void onViewProfileClick() {
        norrerexUtils.onRedirectToUserProfile(user.getId());
    }

    @OnClick(R.id.send_message)
    protected void onSendMessageClick() {
        // The profile color is stored on the user before the conversation screen is started with
        // that user.
        user.setProfileColor(profileColor);
        ConversationUtils.startConversationActivity(mContext, user);
    }

    @OnClick(R.id.user_image_view)
    protected void onProfileImageClick() {
        // An image URL that is null, empty or the text "null" counts as no image, and
        // isBlockedByReceiver also suppresses the preview. So the preview opens only when a real
        // URL is shown.
        if (user != null
                && user.getProfileImageUrl() != null
                && !user.getProfileImageUrl().isEmpty()
                && !user.getProfileImageUrl().equals("null")
                && !user.isBlockedByReceiver()) {
            Intent intent = new Intent(mContext, PhotoPreviewActivity.class);
            intent.putExtra("imageUrl", user.getProfileImageUrl());
            mContext.startActivity(intent);
        }
    }

    @OnClick(R.id.voice_call_view)
    protected void onVoiceCallClick() {
        // The "voice" and "video" strings select the call kind passed to GlobalFunctionsUtil.
        GlobalFunctionsUtil.startVoiceVideoCall("voice", user);
    }

    @OnClick(R.id.video_call_view)
    protected void onVideoCallClick() {
        GlobalFunctionsUtil.startVoiceVideoCall("video", user);
    }

    @OnClick(R.id.btnBack)
    protected void onBackButtonClick() {
        onBackPressed();
    }

    private void initViews() {

        profileViewParam = (LinearLayout.LayoutParams) profileView.getLayoutParams();

        // bringToFront makes the spinner draw above its siblings while the profile loads.
        pbLoading.bringToFront();
        pbLoading.setVisibility(View.VISIBLE);

        // SRC_ATOP tints only the opaque pixels of each icon with the title color, keeping the
        // icon shapes.
        ivViewProfile.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP));
        ivSendMessage.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP));
        ivVoiceCall.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP));
        ivVideoCall.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP));
        ivBack.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP));

        ivViewProfile.setVisibility(View.VISIBLE);
        ivSendMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Requires a non-null user and changes views, so it must run on the main thread. Both callers
     * meet this.
     */
    private void setUserProfileValues() {
        pbLoading.setVisibility(View.GONE);
        ivUserImage.setVisibility(View.VISIBLE);
        profileView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);

        // Same image test as onProfileImageClick. With a usable URL, the initials text is hidden
        // and the photo is loaded. Otherwise showText gets the display name and profileColor.
        if (user.getProfileImageUrl() != null
                && !user.getProfileImageUrl().isEmpty()
                && !user.getProfileImageUrl().equals("null")
                && !user.isBlockedByReceiver()) {
            ivUserImage.hideText();
            mImageLoader.setUserImage(user.getProfileImageUrl(), ivUserImage);

        } else {
            ivUserImage.showText(user.getDisplayName(), profileColor);
        }

        // Status and call buttons appear only when neither isBlockedByReceiver nor
        // isBlockedBySender is set.
        if (!user.isBlockedByReceiver() && !user.isBlockedBySender()) {
            tvUserStatus.setVisibility(View.VISIBLE);
            // Call buttons appear only when calls are enabled in NorrerexUI; otherwise they keep
            // their layout visibility.
            if (NorrerexUI.getInstance().isVideoVoiceCallEnabled()) {
                voiceCallView.setVisibility(View.VISIBLE);
                videoCallView.setVisibility(View.VISIBLE);
            }
            // setMargins takes left, top, right and bottom. setMarginEnd exists only from API 17,
            // so the end margin used in right-to-left layouts is set behind the version check.
            profileViewParam.setMargins(0, 0, 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                profileViewParam.setMarginEnd(0);
            }

            // Online shows the circle drawable before the online label. Offline removes any
            // drawable and shows the getLastSeen text instead.
            if (user.isOnline()) {
                tvUserStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pm_ic_circle, 0, 0, 0);
                tvUserStatus.setText(mContext.getResources().getString(R.string.pm_online));
            } else {
                tvUserStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvUserStatus.setText(user.getLastSeen());
            }
        } else {
            tvUserStatus.setVisibility(View.GONE);
            tvUserStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            voiceCallView.setVisibility(View.GONE);
            videoCallView.setVisibility(View.GONE);
            // In the blocked case, the profile view gets a dimen_10dp right and end margin instead
            // of the zero margins set above.
            profileViewParam.setMargins(0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.dimen_10dp), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                profileViewParam.setMarginEnd(mContext.getResources().getDimensionPixelSize(R.dimen.dimen_10dp));
            }
        }

        // The name is shown in both the blocked and unblocked cases.
        tvUserName.setVisibility(View.VISIBLE);
        tvUserName.setText(user.getDisplayName());
    }

    private void fetchUserDetails() {
        // The callback may arrive off the main thread, so the UI update is posted with
        // runOnUiThread. It is skipped if the activity is finishing, and when the lookup failed,
        // which leaves the spinner shown.
        new NorrerexApiClient(mContext).getUser(userId, new CompletionHandler<User>() {
            @Override
            public void onComplete(User user, NorrerexError error) {
                // The field is assigned before the null check, so a failed lookup leaves user null
                // for the click handlers.
                UserProfile.this.user = user;
                if (user != null && !UserProfile.this.isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setUserProfileValues();
                        }
                    });
                }
            }
        });
    }
}
