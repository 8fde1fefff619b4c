/*
 * Opens a swipeable pager over the chat's image and video messages, starting at the message that
 * was tapped. onCreate calls getIntentValues first, because it fills the filtered list and the
 * start index. Only then does it bind the pager, build the adapter over that list and jump to the
 * start index. The intent supplies the full chat and the tapped message, and the list keeps only
 * attachments of type image or video that have a non-empty preview url.
 */
package com.norrerex.uisdk.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.norrerex.apisdk.model.Message;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.common.adapter.SlidingAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImageAndVideoActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private SlidingAdapter mSlidingAdapter;
    /**
     * Filled only by getIntentValues. It starts empty, so the adapter receives an empty list when
     * there is no "complete_chat" extra.
     */
    private List<Message> imageAndVideo = new ArrayList<>();
    /**
     * finalPosition is an index into imageAndVideo, not into the full chat. It stays 0 when no
     * filtered message has the tapped id.
     */
    private int finalPosition, position;
    private Message message;
    private List<Message> chat;
    private String imageUrl, videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_image_and_video);
        getIntentValues();
        initView();
        mSlidingAdapter = new SlidingAdapter(this, imageAndVideo);
        mViewPager.setAdapter(mSlidingAdapter);
        // Example: tapping the second media item in the chat gives finalPosition 1, so the pager
        // opens on that page rather than the first.
        mViewPager.setCurrentItem(finalPosition);
    }

    private void initView() {
        mViewPager = findViewById(R.id.view_pager);
    }

    private void getIntentValues() {
        if (getIntent() != null) {
            message = getIntent().getParcelableExtra("message_model");
            imageUrl = getIntent().hasExtra("imageUrl") ? getIntent().getStringExtra("imageUrl") : null;
            videoUrl = getIntent().hasExtra("videoUrl") ? getIntent().getStringExtra("videoUrl") : null;
            chat = getIntent().hasExtra("complete_chat") ? getIntent().getParcelableArrayListExtra("complete_chat") : null;
            position = getIntent().getIntExtra("position", 0);
        }

        // Keep only image and video attachments that have a preview url.
        if (chat != null) {
            for (int i = 0; i < chat.size(); i++) {
                // The type check ignores case, so "IMAGE" and "Video" both pass. A message of type
                // video whose preview url is empty is still dropped.
                if (chat.get(i).getAttachmentType() != null && !chat.get(i).getAttachmentType().isEmpty()
                        && (chat.get(i).getAttachmentType().equalsIgnoreCase("image") || chat.get(i).getAttachmentType().equalsIgnoreCase("video"))) {
                    if (chat.get(i).getAttachmentImageUrl() != null && !chat.get(i).getAttachmentImageUrl().isEmpty()) {
                        imageAndVideo.add(chat.get(i));
                    }
                }
            }
        }

        if (imageAndVideo.size() > 0) {
            // The id comparison ignores case and stops at the first match. For a chat [text, image
            // A, video B] with B tapped, the filtered list is [A, B] and finalPosition becomes 1.
            for (int i = 0; i < imageAndVideo.size(); i++) {
                if (imageAndVideo.get(i).getId().equalsIgnoreCase(message.getId())) {
                    finalPosition = i;
                    break;
                }
            }
        }


    }
}
