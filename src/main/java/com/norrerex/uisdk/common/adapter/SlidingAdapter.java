/*
 * Pages through message attachments one per page, each with a zoomable image, a download button
 * with progress, and a play button for videos. instantiateItem inflates a page, asks ImageLoader
 * for the full image or saved file, and once it loads decides whether the download button shows. A
 * download checks the storage permission, runs through GlobalFunctionsUtil, and updates that
 * page's progress bar on the UI thread until it completes. Each page's root view is its key
 * object: it is added to the container on creation and removed in destroyItem.
 */
package com.norrerex.uisdk.common.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrerex.apisdk.model.Message;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.interfaces.OnFileDownloadProgressListener;
import com.norrerex.uisdk.interfaces.OnImageLoadListener;
import com.norrerex.uisdk.ui.CircleProgressBar;
import com.norrerex.uisdk.ui.TouchImageView;
import com.norrerex.uisdk.utils.AlertDialogWithAction;
import com.norrerex.uisdk.utils.NorrerexUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.ImageLoader;
import com.norrerex.uisdk.utils.PermissionsUtils;

import java.io.File;
import java.util.List;

public class SlidingAdapter extends PagerAdapter {

    private Context context;
    private List<Message> chat;
    private ImageLoader mImageLoader;
    AlertDialogWithAction mAlertDialogWithAction;


    public SlidingAdapter(Context context, List<Message> chat) {
        this.context = context;
        this.chat = chat;
        mImageLoader = new ImageLoader(context);
        mAlertDialogWithAction = new AlertDialogWithAction(context);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {

        // Inflated without a parent and added to the container at the end, so the page is attached
        // only once.
        View view = LayoutInflater.from(context).inflate(R.layout.imagevideoview, null);
        // The page's views stay with this page: its load and download callbacks act on them later.
        TouchImageView imageview = view.findViewById(R.id.image);
        final TextView tvDownload = view.findViewById(R.id.download);
        final LinearLayout downloadView = view.findViewById(R.id.downloadView);
        final CircleProgressBar pbDownload = view.findViewById(R.id.downloadProgress);
        ImageView ivVideoPlay = view.findViewById(R.id.play_button);

        // Set default download button icon and properties to preview image.
        tvDownload.setTypeface(GlobalFunctionsUtil.getFontIconTypeFace(context));
        tvDownload.setText("\uf019");

        // mutate gives this view its own background state before recolouring, so views sharing the
        // drawable keep their colour.
        GradientDrawable drawable = (GradientDrawable) tvDownload.getBackground();
        drawable.mutate();
        drawable.setColor(ContextCompat.getColor(context, R.color.pm_colorDividerTransparent));
        tvDownload.setBackground(drawable);

        // Both the URL and the saved file path are passed; the download controls are set in the
        // listener, after the load finishes.
        mImageLoader.setFullImageWithListener(chat.get(position).getAttachmentImageUrl(),
                chat.get(position).getSavedFile(), imageview,
                new OnImageLoadListener() {
                    @Override
                    public void onSuccess() {
                        // The download button hides once a saved file exists on disk. It is shown
                        // again only on image pages (a video is not saved as an image) while no
                        // download is running; during a download its visibility is left alone.
                        if (chat.get(position).getSavedFile() != null && new File(chat.get(position)
                                .getSavedFile()).exists()) {
                            tvDownload.setVisibility(View.GONE);
                            downloadView.setVisibility(View.INVISIBLE);
                        } else {
                            if (!chat.get(position).isDownloading() && "image".equalsIgnoreCase(chat.get(position).getAttachmentType())) {
                                tvDownload.setVisibility(View.VISIBLE);
                                downloadView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The click listener is attached only after a successful load, so a page
                        // whose load fails has none.
                        tvDownload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downloadImage(position, tvDownload, pbDownload);
                            }
                        });
                    }

                    @Override
                    public void onError() {
                    }
                });

        // Set video status and play video.
        if (chat.get(position).getAttachmentType() != null && chat.get(position).getAttachmentType().
                equalsIgnoreCase("video") && chat.get(position).getAttachmentImageUrl()
                != null && !chat.get(position).getAttachmentImageUrl().isEmpty()) {
            // A video page needs a non-empty URL, which launchVideoView later parses as the
            // video's address.
            ivVideoPlay.setVisibility(View.VISIBLE);

            ivVideoPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchVideoView(position);
                }
            });
        } else if (chat.get(position).getAttachmentType() != null && chat.get(position).getAttachmentType().
                equalsIgnoreCase("image")) {
            // Other types, or a video without a URL, leave the play button as the layout defines
            // it.
            ivVideoPlay.setVisibility(View.GONE);
        }

        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return chat.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself, so identity is the match.
        return object == view;
    }

    /**
     * Launch the video using video player intent.
     *
     * @param position position of the video message in the list.
     */
    private void launchVideoView(int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type is always video/mp4; if no activity handles ACTION_VIEW for it, startActivity
        // throws ActivityNotFoundException.
        intent.setDataAndType(Uri.parse(chat.get(position).getAttachmentImageUrl()), "video/mp4");
        context.startActivity(intent);
    }

    /**
     * Download the image of the message using the download manager, or request the storage
     * permission if it is not granted yet.
     *
     * @param position position of the image message in the list.
     * @param tvDownload the page's download button, hidden while downloading.
     * @param pbDownload the page's download progress.
     */
    private void downloadImage(final int position, TextView tvDownload, final CircleProgressBar pbDownload) {
        // Without the storage permission no download starts and the button stays as it is.
        if (PermissionsUtils.checkManifestPermission(context, Manifest.permission.
                WRITE_EXTERNAL_STORAGE)) {
            tvDownload.setVisibility(View.GONE);
            pbDownload.setVisibility(View.VISIBLE);

            // Each callback posts its view change through runOnUiThread, because views may only be
            // changed on that thread.
            GlobalFunctionsUtil.downloadImageFromDownloadManager(context, position,
                    chat.get(position), new OnFileDownloadProgressListener() {
                        @Override
                        public void onProgressUpdate(int adapterPosition, final int progress) {
                            // The cast requires context to be an Activity; updates are dropped
                            // once it is finishing.
                            if (!((Activity) context).isFinishing()) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pbDownload != null)
                                            pbDownload.setProgress(progress);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onComplete(int adapterPosition) {
                            if (!((Activity) context).isFinishing()) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pbDownload != null) {
                                            pbDownload.setVisibility(View.GONE);
                                            // The message is asked for its local file before
                                            // getSavedFile is read for the download notice.
                                            chat.get(position).getFileFromLocalStorage();
                                            NorrerexUtils.getInstance().onFileDownloaded(position,
                                                    chat.get(position).getSavedFile());
                                        }
                                    }
                                });
                            }
                        }
                    });
        } else {
            // Only the permission is requested here; the user must tap download again afterwards,
            // as nothing in this class retries.
            PermissionsUtils.requestForManifestPermission(context, Manifest.permission.
                    WRITE_EXTERNAL_STORAGE, 3);
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the root view that instantiateItem added for this page.
        container.removeView((View) object);
    }
}
