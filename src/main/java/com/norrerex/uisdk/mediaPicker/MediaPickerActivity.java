/*
 * Hosts a MediaPickerFragment in image_grid and turns that fragment's selection callbacks into an
 * activity result. Launch extras set the selection limit, single or multi mode, camera use, the
 * media type to show, and an optional preselected list and redirect URL; these are copied into the
 * Bundle the fragment is built from. Multi-select callbacks add or remove paths in resultImageList
 * or resultVideoList and keep the submit button's count and enabled state in step. Single-item,
 * audio and camera callbacks end the screen without waiting for the button. Before images are
 * returned, each one is run through BitmapCoreUtils on io threads behind a progress dialog, and
 * onSubmitAction builds the result once all of them are done.
 */
package com.norrerex.uisdk.mediaPicker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.utils.AlertDialogWithAction;
import com.norrerex.uisdk.utils.BitmapCoreUtils;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.SnackbarUtils;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MediaPickerActivity extends FragmentActivity implements MediaPickerFragment.Callback {



    private Button mSubmitButton;
    /**
     * Selection limit from EXTRA_SELECT_COUNT, default 20. It is shown as the denominator in the
     * submit label and passed to the fragment, but nothing in this class enforces it.
     */
    private int mDefaultCount;
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_URL = "redirect url";
    public static final String OPEN_PHOTO_BLOCK = "isOpenPhoto";
    public static final String EXTRA_RESULT = "select_result";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    /**
     * Selected image paths. In multi mode the caller's preselected list replaces this initial
     * list, and the rotation check clears and refills the same list object.
     */
    private ArrayList<String> resultImageList = new ArrayList<>();
    /**
     * REQUEST_IMAGE, REQUEST_VIDEO and REQUEST_GALLERY serve as result codes, not request codes,
     * whenever a redirect URL was passed in.
     */
    private static final int REQUEST_IMAGE = 300;
    private static final int REQUEST_VIDEO = 301;
    private AlertDialogWithAction mAlertDialogWithAction;

    private Context mContext;
    private String mRedirectUrl;
    /**
     * Echoed back in the cancel result only when the launch extra was true.
     */
    private boolean isOpenPhotoBlock;
    /**
     * Selected video paths. They are returned only by onSingleVideoSelected, or by onSubmitAction
     * in the combined images-and-videos mode.
     */
    private ArrayList<String> resultVideoList = new ArrayList<>();

    /**
     * One of the SHOW_* values. A missing or empty extra falls back to SHOW_IMAGES; any other
     * string disables the camera and keeps the default title.
     */
    private String displayFileType;
    public static final String DISPLAY_FILE_TYPE = "display_file_type";
    public static final String AUDIO_RESULT = "audio_result";
    public static final String VIDEO_RESULT = "video_result";

    public static final String SHOW_IMAGES = "show_images";
    public static final String SHOW_VIDEOS = "show_videos";
    public static final String SHOW_IMAGES_VIDEOS = "show_images_videos";
    public static final String SHOW_AUDIOS = "show_audios";

    /**
     * Progress dialog built once in onCreate. It is shown while images are processed and dismissed
     * on the UI thread just before submit.
     */
    private AlertDialog dialog;
    /**
     * Count of processed results received in the current rotation check; it is only changed inside
     * the synchronized block.
     */
    private int counter;
    private Bundle bundle;
    private static final int REQUEST_GALLERY = 302;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_photo_uploading);

        mContext = MediaPickerActivity.this;

        Intent intent = getIntent();

        // By default up to 20 items, multi-select, with the camera shown, unless the caller
        // overrides these.
        mDefaultCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 20);
        int mode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        boolean showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);

        // A preselection is honored only in multi mode; in single mode the list starts empty.
        if (mode == MODE_MULTI && intent.hasExtra(EXTRA_DEFAULT_SELECTED_LIST))
            resultImageList = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);

        if (intent.hasExtra(EXTRA_URL))
            mRedirectUrl = intent.getStringExtra(EXTRA_URL);

        if (intent.hasExtra(OPEN_PHOTO_BLOCK))
            isOpenPhotoBlock = intent.getBooleanExtra(OPEN_PHOTO_BLOCK,false);

        displayFileType = intent.getStringExtra(DISPLAY_FILE_TYPE);
        if (displayFileType == null || displayFileType.isEmpty()) {
            displayFileType = SHOW_IMAGES;
        }

        if(!displayFileType.equals(SHOW_IMAGES))
        {
            showCamera = false;
        }
        // the camera option is only offered when picking images
        mAlertDialogWithAction = new AlertDialogWithAction(this);
        // The fragment reads its settings from this bundle, so it must be filled before
        // addMediaPickerFragment. The same bundle is reused after a permission grant. A recreated
        // screen keeps the fragment the system restored.
        bundle = new Bundle();
        bundle.putInt(EXTRA_SELECT_COUNT, mDefaultCount);
        bundle.putInt(EXTRA_SELECT_MODE, mode);
        bundle.putBoolean(EXTRA_SHOW_CAMERA, showCamera);
        bundle.putString(DISPLAY_FILE_TYPE, displayFileType);
        // Preselected paths go under the fragment's own EXTRA_DEFAULT_SELECTED_LIST key, not this
        // class's.
        bundle.putStringArrayList(MediaPickerFragment.EXTRA_DEFAULT_SELECTED_LIST, resultImageList);
        if (savedInstanceState == null) addMediaPickerFragment();

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButtonPressed();
            }
        });

        TextView title = findViewById(R.id.pm_multi_image_title);
        TextView titleVideo = findViewById(R.id.pm_video_add);
        mSubmitButton = findViewById(R.id.commit);
        // With a preselection the button starts enabled and shows a count: for example, 3
        // preselected with a limit of 20 gives the done label followed by (3/20).
        if (resultImageList != null && resultImageList.size() > 0) {
            mSubmitButton.setText(String.format("%s(%d/%d)", getResources().getString(R.string.pm_done), resultImageList.size(), mDefaultCount));
            mSubmitButton.setEnabled(true);
        } else {
            mSubmitButton.setText(getResources().getString(R.string.pm_done));
            mSubmitButton.setEnabled(false);
        }

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing while both lists are empty. Images go through the rotation check,
                // which submits when done; a video-only selection is submitted at once.
                if ((resultImageList != null && resultImageList.size() > 0) || (resultVideoList != null && resultVideoList.size() > 0)) {
                    if(resultImageList!= null && !resultImageList.isEmpty()) {
                        checkImageForRotation();
                    }
                    else {
                        onSubmitAction();
                    }
                }
            }
        });
        String mediaText = getResources().getString(R.string.pm_action_bar_title);
        // No default branch, so an unrecognised type keeps the action bar title set above.
        switch (displayFileType) {
            case SHOW_IMAGES_VIDEOS:
                mediaText = getResources().getString(R.string.pm_gallery);
                break;
            case SHOW_IMAGES:
                mediaText = getResources().getString(R.string.pm_action_bar_title);
                break;
            case SHOW_VIDEOS:
                mediaText = getResources().getString(R.string.pm_video);
                break;
            case SHOW_AUDIOS:
                mediaText = getResources().getString(R.string.pm_audio);
                break;
        }
        title.setText(mediaText);

        // Single mode has no submit button; its selections end the screen through the single-item
        // callbacks.
        if (mode == MODE_SINGLE) {
            mSubmitButton.setVisibility(View.GONE);
        } else {
            mSubmitButton.setVisibility(View.VISIBLE);
            // The cast requires titleVideo to sit in a RelativeLayout.
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleVideo.getLayoutParams();
            // Multi mode places the video label left of the submit button and clears the
            // parent-right and parent-end rules (addRule with 0 removes a rule). Any mode other
            // than 0 or 1 takes the else branch and pins the label to the parent's right edge.
            if (mode == MODE_MULTI) {
                layoutParams.addRule(RelativeLayout.LEFT_OF, mSubmitButton.getId());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

                // ALIGN_PARENT_END exists only from API 17, so it is guarded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                }
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                }
            }

        }

        // The user cannot cancel this dialog; it has no title, a transparent window and a grey
        // spinner.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.pm_custom_progress, null);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext,R.color.pm_grey), PorterDuff.Mode.SRC_ATOP);
        builder.setView(dialogView);
        dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 3, the storage permission, is handled; any other code is ignored.
        switch (requestCode) {
            // media storage permission request
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Rebuilds the fragment from the kept bundle, replacing any fragment already
                    // in image_grid.
                    addMediaPickerFragment();
                }
                else {
                    // If a rationale may still be shown, AlertDialogWithAction shows one with the
                    // same code 3; otherwise a snackbar appears in photo_main_container.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        mAlertDialogWithAction.showDialogForAccessPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
                    } else {
                        SnackbarUtils.displaySnackbarOnPermissionResult(this, findViewById(R.id.photo_main_container), 3);
                    }
                }
            }
        }
    }

    @Override
    public void onSingleImageSelected(String path) {
        // The path is added without a duplicate check, then the rotation check runs and submits,
        // so a single pick ends the screen.
        resultImageList.add(path);
        if(resultImageList!= null && !resultImageList.isEmpty()) {
            checkImageForRotation();
        }
        else {
            onSubmitAction();
        }
    }


    @Override
    public void onImageSelected(String path) {
        // The contains check stops a path from being listed twice when it is selected again.
        if (!resultImageList.contains(path)) {
            resultImageList.add(path);
        }
        onImageOrVideoSelect();
    }

    @Override
    public void onImageUnselected(String path) {
        // An unknown path is ignored, but the label is still refreshed.
        if (resultImageList.contains(path)) {
            resultImageList.remove(path);
        }
        onImageOrVideoUnSelect();
    }

    @Override
    public void onCameraShot(File imageFile, boolean isImage) {
        // A null file is ignored and the screen stays open.
        if (imageFile != null) {
            // Announces the new file to the media store: from KitKat as a single-file scan by
            // content Uri, and on older versions, only while storage is mounted, as a
            // media-mounted broadcast for all external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = GlobalFunctionsUtil.getFileUri(this, imageFile);
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);
            } else {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("content://" + Environment.getExternalStorageDirectory())));
                }
            }

            if(isImage) {
                resultImageList.add(imageFile.getAbsolutePath());
            }
            else {
                resultVideoList.add(imageFile.getAbsolutePath());
            }
            // If any image is selected, including ones picked before the shot, everything goes
            // through the rotation check; otherwise the result is returned directly. Either way
            // the screen finishes.
            if(resultImageList!= null && !resultImageList.isEmpty()) {
                checkImageForRotation();
            }
            else {
                onSubmitAction();
            }
        }
    }

    @Override
    public void onSingleVideoSelected(String path) {
        Intent intent = new Intent();
        // Returns resultVideoList, including any earlier video picks, under VIDEO_RESULT. With a
        // redirect URL the code is REQUEST_VIDEO (301) and the URL goes back too; otherwise the
        // code is RESULT_OK.
        resultVideoList.add(path);
        intent.putStringArrayListExtra(VIDEO_RESULT, resultVideoList);
        if (mRedirectUrl != null) {
            intent.putExtra(EXTRA_URL, mRedirectUrl);
            setResult(MediaPickerActivity.REQUEST_VIDEO, intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onVideoSelected(String path) {
        if (!resultVideoList.contains(path)) {
            resultVideoList.add(path);
        }
        onImageOrVideoSelect();
    }

    @Override
    public void onVideoUnselected(String path) {
        if (resultVideoList.contains(path)) {
            resultVideoList.remove(path);
        }
        onImageOrVideoUnSelect();
    }

    @Override
    public void onAudioSelected(String path) {
        // Audio returns one path and always uses RESULT_OK; the redirect URL is not forwarded.
        Intent intent = new Intent();
        intent.putExtra(AUDIO_RESULT, path);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Each call puts a new fragment, built from bundle, into image_grid in place of the one there.
     */
    private void addMediaPickerFragment(){
        getSupportFragmentManager().beginTransaction().replace(R.id.image_grid, Fragment.instantiate(MediaPickerActivity.this, MediaPickerFragment.class.getName(), bundle)).commit();
    }

    private void onImageOrVideoSelect() {

        // The count covers images and videos together: 2 images and 1 video with a limit of 20
        // show (3/20). The first selection enables the button.
        if (((resultImageList.size() > 0) || (resultVideoList.size() > 0))) {
            mSubmitButton.setText(String.format("%s(%d/%d)", getResources().getString(R.string.pm_done), (resultImageList.size()+resultVideoList.size()), mDefaultCount));
            if (!mSubmitButton.isEnabled()) {
                mSubmitButton.setEnabled(true);
            }
        }
    }

    private void onImageOrVideoUnSelect() {
        mSubmitButton.setText(String.format("%s(%d/%d)", getResources().getString(R.string.pm_done), (resultImageList.size()+resultVideoList.size()), mDefaultCount));

        // Once both lists are empty, the count is dropped from the label and submit is disabled,
        // as at start.
        if ((resultImageList.size() == 0) && (resultVideoList.size() == 0)) {
            mSubmitButton.setText(getResources().getString(R.string.pm_done));
            mSubmitButton.setEnabled(false);
        }
    }

    private void onBackButtonPressed(){
        Intent intent = new Intent();
        if(isOpenPhotoBlock) {
            intent.putExtra(OPEN_PHOTO_BLOCK,isOpenPhotoBlock);
        }
        // Always cancels, even with items selected; no selected paths are returned.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the cancel result and finishes, and the event is still passed to the
        // superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            onBackButtonPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onSubmitAction(){
        Intent intent = new Intent();
        // Images always go under EXTRA_RESULT, even if the list is empty; videos are added only in
        // the combined images-and-videos mode.
        intent.putStringArrayListExtra(EXTRA_RESULT, resultImageList);
        if(displayFileType.equals(SHOW_IMAGES_VIDEOS)) {
            intent.putStringArrayListExtra(VIDEO_RESULT, resultVideoList);
        }
        // With a redirect URL the code is REQUEST_GALLERY (302) in combined mode and REQUEST_IMAGE
        // (300) in every other mode; without one it is RESULT_OK.
        if (mRedirectUrl != null) {
            intent.putExtra(EXTRA_URL, mRedirectUrl);
            setResult(displayFileType.equals(SHOW_IMAGES_VIDEOS)? REQUEST_GALLERY : REQUEST_IMAGE, intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Runs processImage for each selected path on the io scheduler. Once counter reaches the list
     * size, the list is replaced with the processed paths and submit runs on the UI thread. A path
     * whose processing fails is sent as picked.
     */
    public void checkImageForRotation() {
        // Reset for each run so the completion test counts only this batch. Every caller checks
        // that the list is non-empty first, which this relies on: with no paths, no result would
        // arrive to dismiss the dialog.
        counter = 0;
        dialog.show();
        // Filled in completion order, so the returned order can differ from the selection order.
        final List<String> finalImageList = new ArrayList<>();
        for(String imageFilePath : resultImageList)
        {
            // One subscription per path, each run on an io thread. Because of onErrorReturnItem,
            // the error consumer below receives no processing failures.
            processImageAsFlowable(imageFilePath)
                    .onErrorReturnItem(imageFilePath)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String processedPath) {
                          // Each path finishes on its own io thread: one at a time here.
                          synchronized (finalImageList) {
                            // A null or empty result is left out but still counted, so the batch
                            // still completes.
                            if (processedPath!= null && !processedPath.isEmpty()) {
                                finalImageList.add(processedPath);
                            }
                            // This branch fires once the last item's result has been added.
                            if(++counter == resultImageList.size())
                            {
                                Logcat.d(MediaPickerActivity.class, "All image processed");
                                // The list is refilled in place rather than replaced, so
                                // resultImageList remains the same object.
                                resultImageList.clear();
                                resultImageList.addAll(finalImageList);
                                // accept runs on an io thread, while dismissing the dialog and
                                // finishing the activity need the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        onSubmitAction();
                                    }
                                });
                            }
                          }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    public Flowable<String> processImageAsFlowable(final String imageFilePath) {
        // defer postpones processImage until subscription, so it runs on the io thread chosen by
        // subscribeOn rather than the caller's thread. A thrown exception becomes an error signal.
        return Flowable.defer(new Callable<Flowable<String>>() {
            @Override
            public Flowable<String> call() {
                try {
                    return Flowable.just(processImage(imageFilePath));
                } catch (Exception e) {
                    return Flowable.error(e);
                }
            }
        });
    }

    private String processImage(String imageFilePath) {
        // A new helper for each call, because isImageRotated and the path list live on the
        // instance and concurrent io threads must not share them.
        BitmapCoreUtils bitmapCoreUtils = new BitmapCoreUtils();
        // The first decode, with false, sets isImageRotated. Only a rotated image is decoded again
        // with true and replaced by the first path that updateSelectPath returns.
        bitmapCoreUtils.decodeSampledBitmapFromFile(mContext,
                imageFilePath, false);
        if (bitmapCoreUtils.isImageRotated) {
            bitmapCoreUtils.decodeSampledBitmapFromFile(mContext,
                    imageFilePath, true);
            List<String> listItems = bitmapCoreUtils.updateSelectPath();
            List<String> updatedList = new ArrayList<>(listItems);
            bitmapCoreUtils.clearImageList();
            // An empty path list would throw here; processImageAsFlowable turns that into an
            // error, which falls back to the original path.
            imageFilePath = updatedList.get(0);
        }
        // An image that was not rotated keeps its original path.
        return imageFilePath;
    }




}
