/*
 * Shows one image full screen for three kinds of intent. A list of local paths under "image" lets
 * the user choose and returns the first path with result 11. A chat message shows its attachment
 * and can download it. A bare image url is view only, with the action buttons hidden. A non-empty
 * videoUrl also shows the play icon, launches an external video viewer at once, and relaunches it
 * when the image is tapped. Downloading first checks write permission; if it is missing, the
 * request result under code 3 calls downloadImage again once access is granted.
 */
package com.norrerex.uisdk.common.activity;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.utils.Logcat;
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
import com.norrerex.uisdk.utils.SnackbarUtils;

import java.io.File;
import java.util.ArrayList;

public class PhotoPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.buttonsLayout) View actionButtons;
    @BindView(R.id.downloadView) View downloadView;
    @BindView(R.id.play_button) ImageView ivVideoPlay;
    @BindView(R.id.navigation_back) ImageView ivNavigationBack;
    @BindView(R.id.image) TouchImageView ivMainImage;
    @BindView(R.id.cancel_action) TextView tvCancel;
    @BindView(R.id.choose_button) TextView tvChoose;
    @BindView(R.id.download) TextView tvDownload;
    @BindView(R.id.downloadProgress) CircleProgressBar pbDownload;
    private ImageLoader mImageLoader;
    /**
     * Replaced by the intent's list when the "image" extra is present. onClick's choose branch
     * reads its first entry.
     */
    private ArrayList<String> mSelectPath = new ArrayList<>();
    private AlertDialogWithAction mAlertDialogWithAction;
    private Context mContext;
    private Message message;
    private String imageUrl, videoUrl;
    /**
     * Read only for the message case. It is passed to the download helper and reported back with
     * the saved file once the download completes.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_photo_preview);
        ButterKnife.bind(this);

        mContext = this;
        mImageLoader = new ImageLoader(getApplicationContext());
        mAlertDialogWithAction = new AlertDialogWithAction(mContext);

        tvDownload.setTypeface(GlobalFunctionsUtil.getFontIconTypeFace(mContext));
        // Sets a glyph from the icon font applied on the previous line, so the text renders as an
        // icon.
        tvDownload.setText("\uf019");

        GradientDrawable background = (GradientDrawable) tvDownload.getBackground();
        // mutate gives this view its own drawable state, so the colour change does not alter other
        // views that share the same background resource.
        background.mutate();

        background.setColor(ContextCompat.getColor(mContext, R.color.pm_colorDividerTransparent));

        tvDownload.setBackground(background);

        tvCancel.setOnClickListener(this);
        tvChoose.setOnClickListener(this);
        ivNavigationBack.setOnClickListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent() != null) {
            // When "image" is present, the message and both urls are never read, so the local-path
            // flow takes precedence.
            if (getIntent().hasExtra("image")) {
                mSelectPath = getIntent().getStringArrayListExtra("image");
            } else {
                message = getIntent().getParcelableExtra("message_model");
                imageUrl = getIntent().hasExtra("imageUrl") ? getIntent().getStringExtra("imageUrl") : null;
                videoUrl = getIntent().hasExtra("videoUrl") ? getIntent().getStringExtra("videoUrl") : null;
            }
        }

        // The order is message first, then local paths, then the bare url. The action buttons are
        // hidden only in the url branch.
        if (message != null) {
            position = getIntent().getIntExtra("position", 0);
            loadImageForMessage();
        } else if (mSelectPath != null && mSelectPath.size() != 0) {
            mImageLoader.setLocalFileFullImage(mSelectPath.get(0), ivMainImage);
        } else if (imageUrl != null) {
            mImageLoader.setFullImage(imageUrl, R.drawable.pm_default_error, ivMainImage);
            actionButtons.setVisibility(View.GONE);
        }

        // Checked regardless of which branch ran above, so a message intent that also carries a
        // videoUrl gets both behaviours.
        if (videoUrl != null && !videoUrl.isEmpty()) {
            ivMainImage.setOnClickListener(this);
            ivVideoPlay.setVisibility(View.VISIBLE);
            launchVideoView();
        }
    }

    private void loadImageForMessage() {

        // A message preview is not a selection, so the cancel and choose buttons are hidden. They
        // are made invisible rather than gone, so the layout keeps its space.
        tvCancel.setVisibility(View.INVISIBLE);
        tvChoose.setVisibility(View.INVISIBLE);

        // Both the remote url and the saved file path are passed to the loader. The download
        // button and its click handler are set up only after a successful load.
        mImageLoader.setFullImageWithListener(message.getAttachmentImageUrl(), message.getSavedFile(), ivMainImage, new OnImageLoadListener() {
            @Override
            public void onSuccess() {
                // The download controls are hidden if the saved file exists on disk. They are
                // shown if nothing is downloading. While a download is running they are left as
                // they are.
                if (message.getSavedFile() != null && new File(message.getSavedFile()).exists()) {
                    tvDownload.setVisibility(View.GONE);
                    downloadView.setVisibility(View.INVISIBLE);
                } else if (!message.isDownloading()) {
                    tvDownload.setVisibility(View.VISIBLE);
                    downloadView.setVisibility(View.VISIBLE);
                }

                tvDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadImage();
                    }
                });
            }

            @Override
            public void onError() {
            }
        });
    }

    private void launchVideoView() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(videoUrl), "video/mp4");
        startActivity(intent);
    }

    private void downloadImage() {
        if (PermissionsUtils.checkManifestPermission(mContext, permission.WRITE_EXTERNAL_STORAGE)) {

            // The button is swapped for the progress circle before the download starts, so it
            // cannot be tapped twice while the download runs.
            tvDownload.setVisibility(View.GONE);
            pbDownload.setVisibility(View.VISIBLE);

            GlobalFunctionsUtil.downloadImageFromDownloadManager(mContext, position, message, new OnFileDownloadProgressListener() {
                @Override
                public void onProgressUpdate(int position, final int progress) {
                    // Progress can arrive off the UI thread, so updates are posted with
                    // runOnUiThread. They are skipped once the activity is finishing, and
                    // pbDownload is null-checked.
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pbDownload != null) {
                                    pbDownload.setProgress(progress);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onComplete(int position) {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pbDownload != null) {
                                    pbDownload.setVisibility(View.GONE);

                                    // Called before getSavedFile on the next line, so the path
                                    // passed on is read after this step.
                                    message.getFileFromLocalStorage();

                                    // The activity's own position field is used; the callback's
                                    // position parameter hides it under the plain name.
                                    NorrerexUtils.getInstance().onFileDownloaded(PhotoPreviewActivity.this.position, message.getSavedFile());
                                }
                            }
                        });
                    }
                }

            });

        } else {
            // Request code 3 is the one onRequestPermissionsResult matches in order to retry.
            PermissionsUtils.requestForManifestPermission(mContext, permission.WRITE_EXTERNAL_STORAGE, 3);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_action) {
            finish();
        } else if (v.getId() == R.id.choose_button) {
            Intent intent = new Intent();
            // Assumes mSelectPath is non-empty, which holds in the local-path flow where the
            // choose button stays visible.
            intent.putExtra("imageUri", mSelectPath.get(0));
            setResult(11, intent);
            finish();
        } else if (v.getId() == R.id.navigation_back) {
            Logcat.d(PhotoPreviewActivity.class, " inside navigation_back ");
            finish();
        } else if (v.getId() == R.id.image) {
            // Only reachable when onCreate registered this listener on the image, which happens
            // when videoUrl is non-empty.
            launchVideoView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with request code 18 closes this screen, whatever its resultCode.
        if (requestCode == 18) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == 3) {
            // If access is granted, the download is retried. If it is denied but a rationale may
            // be shown, a dialog explains the need. Otherwise a snackbar reports the denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadImage();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(PhotoPreviewActivity.this, permission.WRITE_EXTERNAL_STORAGE)){
                mAlertDialogWithAction.showDialogForAccessPermission(permission.WRITE_EXTERNAL_STORAGE,
                        3);
            } else {
                SnackbarUtils.displaySnackbarOnPermissionResult(mContext, ivMainImage,
                        3);
            }
        }
    }

}
