/*
 * Lists media store entries of one kind (images, images and videos, videos, or audio) in a grid,
 * lets the user pick one item or several, and reports each pick or camera capture to the host
 * activity through Callback. onAttach takes the callback from the host, and onViewCreated reads
 * the arguments and builds the query filter. onActivityCreated then starts the loader, whose
 * callback turns each row into an Image and, on the first load only, groups rows by parent
 * directory into the folder list. The folder popup swaps the grid between all items and one
 * folder. Grid taps pass through selectImageFromGrid, which applies the count and size limits. A
 * camera capture writes to mTmpFile, which survives recreation through the saved state and is
 * checked in onActivityResult.
 */
package com.norrerex.uisdk.mediaPicker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Files.FileColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.Utils;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.mediaPicker.adapter.FolderAdapter;
import com.norrerex.uisdk.mediaPicker.adapter.ImageRecyclerViewAdapter;
import com.norrerex.uisdk.mediaPicker.bean.Folder;
import com.norrerex.uisdk.mediaPicker.bean.Image;
import com.norrerex.uisdk.mediaPicker.utils.FileUtils;
import com.norrerex.uisdk.mediaPicker.utils.TimeUtils;
import com.norrerex.uisdk.ui.VerticalSpaceItemDecoration;
import com.norrerex.uisdk.utils.AlertDialogWithAction;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;
import com.norrerex.uisdk.utils.PermissionsUtils;
import com.norrerex.uisdk.utils.SnackbarUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A mediaPicker fragment class
 *
 */

public class MediaPickerFragment extends Fragment implements View.OnClickListener, OnItemClickListener {

    /**
     * Request code for a photo capture; onActivityResult uses it to tell a photo result from a
     * video result.
     */
    private static final int REQUEST_CAMERA = 100;
    /**
     * Request code for a video capture, checked against the photo code in onActivityResult.
     */
    private static final int REQUEST_VIDEO = 200;
    /**
     * Loader id shared by initLoader and the restartLoader call in the folder popup, so both reach
     * the same mLoaderCallback.
     */
    private static final int LOADER_ALL = 0;

    /**
     * Argument keys read in onViewCreated; any key that is missing falls back to the Bundle
     * default or to the field initialiser.
     */
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_result";
    public static final String DISPLAY_FILE_TYPE = "display_file_type";

    /**
     * Accepted values for DISPLAY_FILE_TYPE; each one picks a MediaStore filter, a category label
     * and, for audio, a single-column list.
     */
    public static final String SHOW_IMAGES = "show_images";
    public static final String SHOW_IMAGES_VIDEOS = "show_images_videos";
    public static final String SHOW_VIDEOS = "show_videos";
    public static final String SHOW_AUDIOS = "show_audios";

    /**
     * Without arguments, mode stays 0 and so behaves as MODE_SINGLE.
     */
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private View rootView;
    private TextView mCategoryText;
    private TextView mTimeLineText;
    private Button mPreviewBtn;
    private TextView tvAddPhoto;
    private TextView tvAddVideo;
    private RecyclerView recyclerView;

    //Popup window sizes for folders layouts
    private int popUpWindowWidth;
    private int popUpWindowHeight;

    /**
     * The grid adapter is created in onViewCreated before initViews, because initViews sets its
     * column width.
     */
    private ImageRecyclerViewAdapter imageAdapter;
    private FolderAdapter mFolderAdapter;

    /**
     * Created lazily on the first tap of the category label, after the folder adapter exists.
     */
    private ListPopupWindow mFolderPopupWindow;

    private String categoryText;
    /**
     * Cap on multi-select picks; a new pick is refused once resultList.size() equals it, and it is
     * 0 when no arguments are given.
     */
    private int mDesireImageCount;
    /**
     * Size limits taken from NorrerexUI; they are compared with Image.size, which the loader
     * stores in whole megabytes.
     */
    private int maxImageSize;
    private int maxAudioSize;
    private int maxVideoSize;
    private int mode;

    private boolean mIsShowCamera = false;
    private Context mContext;

    private Callback mCallback;

    /**
     * Output file of the current capture, set when the camera is launched and read in
     * onActivityResult; it is saved and restored across recreation.
     */
    private File mTmpFile;
    private String displayFileType = SHOW_IMAGES;


    /**
     * Remembers which capture button was tapped last, so that a permission grant runs the same
     * action that asked for it.
     */
    private boolean isCameraUploadRequest = true;
    private AlertDialogWithAction mAlertDialogWithAction;

    private GridLayoutManager gridLayoutManager;

    /**
     * Paths picked in multi mode, kept in tap order; it can be replaced by the default list from
     * the arguments and is re-applied to the adapter whenever the grid data changes.
     */
    private ArrayList<String> resultList = new ArrayList<>();
    /**
     * SQL filter on MEDIA_TYPE, built in onViewCreated and read by onCreateLoader, so it must be
     * set before the loader starts.
     */
    private String selection;

    /**
     * Folders built from the loaded rows; after the first non-empty load, hasFolderGenerated stops
     * later loads from adding to them again.
     */
    private ArrayList<Folder> mResultFolder = new ArrayList<>();
    private boolean hasFolderGenerated = false;
    private View mPopupAnchorView;

    /**
     * Implemented by the host activity; it receives picks, unpicks in multi mode, single picks by
     * media type, and camera captures, with isImage telling a photo from a video.
     */
    public interface Callback {

        void onSingleImageSelected(String path);
        void onImageSelected(String path);
        void onImageUnselected(String path);

        void onSingleVideoSelected(String path);
        void onVideoSelected(String path);
        void onVideoUnselected(String path);

        void onAudioSelected(String path);
        void onCameraShot(File imageFile, boolean isImage);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.mContext = context;
            // The cast fails for any host that does not implement Callback, and the failure is
            // rethrown with a readable message.
            mCallback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("The Activity must implement MediaPickerFragment.Callback interface...");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The dialog helper is built with the context from onAttach, which always runs before
        // onCreateView.
        rootView = inflater.inflate(R.layout.pm_fragment_multi_image, container, false);
        mAlertDialogWithAction = new AlertDialogWithAction(mContext);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getContext();
        // A capture started before the screen was recreated still writes to its file.
        if (savedInstanceState != null && savedInstanceState.getString("tmp_file") != null) {
            mTmpFile = new File(savedInstanceState.getString("tmp_file"));
        }

        // If the arguments are missing, the fields keep their defaults: single mode, images only,
        // and no camera tile.
        if (getArguments() != null) {
            mDesireImageCount = getArguments().getInt(EXTRA_SELECT_COUNT);
            mode = getArguments().getInt(EXTRA_SELECT_MODE);
            // Without arguments, displayFileType stays at images.
            displayFileType = getArguments().getString(DISPLAY_FILE_TYPE, SHOW_IMAGES);
            mIsShowCamera = getArguments().getBoolean(EXTRA_SHOW_CAMERA, true);
        }

        categoryText = getResources().getString(R.string.pm_multi_img_btn_title);
        imageAdapter = new ImageRecyclerViewAdapter(mContext, mIsShowCamera, this);
        imageAdapter.setDisplayFileType(displayFileType);
        // Selection markers in the grid appear only in multi mode.
        imageAdapter.showSelectIndicator(mode == MODE_MULTI);

        NorrerexUI norrerexUI = NorrerexUI.getInstance();
        maxImageSize = norrerexUI.getMaxImageFileSize();
        maxAudioSize = norrerexUI.getMaxAudioFileSize();
        maxVideoSize = norrerexUI.getMaxVideoFileSize();

        initViews(view);
        addScrollListener();

        recyclerView.setAdapter(imageAdapter);
        // The folder popup height is five eighths of the screen height; for example, a 1920-pixel
        // screen gives 1920 * 5 / 8 = 1200.
        popUpWindowHeight = GlobalFunctionsUtil.getDisplayMetricsHeight(mContext) * 5 / 8;
        popUpWindowWidth = GlobalFunctionsUtil.getDisplayMetricsWidth(mContext);

        // A value outside the four constants matches no case and leaves selection null, so the
        // loader query has no filter.
        switch (displayFileType){
            case SHOW_IMAGES_VIDEOS:
                // MediaStore numeric type codes are joined into a WHERE clause; only the mixed
                // mode shows both capture buttons.
                selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                        " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                tvAddPhoto.setVisibility(View.VISIBLE);
                tvAddVideo.setVisibility(View.VISIBLE);
                categoryText = getResources().getString(R.string.pm_gallery);
                break;

            case SHOW_IMAGES:
                selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                categoryText = getResources().getString(R.string.pm_multi_img_btn_title);
                break;

            case SHOW_VIDEOS:
                selection =  MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                categoryText = getResources().getString(R.string.pm_videos_all);
                break;

            case SHOW_AUDIOS:
                selection =  MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
                categoryText = getResources().getString(R.string.pm_audio_all);
                break;
        }

        if (mode == MODE_MULTI) {
            // Default picks are used only in multi mode, and only when the list is non-empty;
            // otherwise resultList stays as the empty list from the initialiser.
            ArrayList<String> defaultSelected = getArguments().getStringArrayList(EXTRA_DEFAULT_SELECTED_LIST);
            if (defaultSelected != null && defaultSelected.size() > 0) {
                resultList = defaultSelected;
            }
        }

        mTimeLineText.setVisibility(View.GONE);
        mCategoryText.setText(categoryText);
        mCategoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on the first tap so that it uses the folder adapter and the
                // sizes already computed here.
                if (mFolderPopupWindow == null) {
                    createPopupFolderList();
                }

                if(mFolderPopupWindow.isShowing()){
                    mFolderPopupWindow.dismiss();
                }else{
                    mFolderPopupWindow.show();
                    // The list is scrolled to one row above the selected folder, so that the row
                    // is not pinned to the top edge; index 4 gives setSelection(3), and index 0
                    // stays 0.
                    int index = mFolderAdapter.getSelectIndex();
                    index = index == 0 ? index : index - 1;
                    mFolderPopupWindow.getListView().setSelection(index);
                }
            }
        });

        // With no default picks, the preview button starts disabled with a label that has no
        // count.
        if (resultList == null || resultList.size() <= 0) {
            mPreviewBtn.setText(R.string.pm_preview);
            mPreviewBtn.setEnabled(false);
        }

        // The folder adapter is created here but gets its data only when the loader finishes.
        mFolderAdapter = new FolderAdapter(mContext);
        mFolderAdapter.setDisplayFileType(displayFileType);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTmpFile != null) {
            // Only the path is saved; onViewCreated rebuilds the File from it under the same key.
            outState.putString("tmp_file", mTmpFile.getAbsolutePath());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onViewCreated, so selection and both adapters exist before the loader
        // callback can use them.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ALL, null, mLoaderCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // A null temp file also ends in the size-limit message instead of the callback.
                if (mTmpFile != null && GlobalFunctionsUtil.getFileSize(mTmpFile.getAbsolutePath()) <= maxImageSize) {
                    if (mCallback != null) {
                        mCallback.onCameraShot(mTmpFile, true);
                    }
                } else {
                    showFileLimitError(maxImageSize);
                }
            } else {
                // On a cancelled or failed capture, the reserved output file is deleted so that no
                // empty file is left behind.
                if (mTmpFile != null && mTmpFile.exists()) {
                    mTmpFile.delete();
                }
            }
        } else if (requestCode == REQUEST_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                if (mTmpFile != null && GlobalFunctionsUtil.getFileSize(mTmpFile.getAbsolutePath()) <= maxVideoSize) {
                    if (mCallback != null) {
                        mCallback.onCameraShot(mTmpFile, false);
                    }
                } else {
                    showFileLimitError(maxVideoSize);
                }
            } else {
                if (mTmpFile != null && mTmpFile.exists()) {
                    mTmpFile.delete();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Only the photo button sets this to true; any other clicked view sets it to false, which
        // makes a later permission grant start video capture.
        isCameraUploadRequest = v.getId() == R.id.pm_camera_add;
        if (v.getId() == R.id.pm_camera_add) {
            if (PermissionsUtils.checkManifestPermission(mContext, Manifest.permission.CAMERA)) {
                showCameraAction();
            } else {
                // Both buttons share request code 23, so onRequestPermissionsResult uses
                // isCameraUploadRequest to tell them apart.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 23);
            }
        } else if (v.getId() == R.id.pm_video_add) {
            if (PermissionsUtils.checkManifestPermission(mContext, Manifest.permission.CAMERA)) {
                showVideoCameraAction();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 23);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // When the camera tile is shown it sits at position 0, so a tap there starts a photo
        // capture and other positions go to selection.
        if (imageAdapter.isShowCamera()) {
            if (position == 0) {
                if (PermissionsUtils.checkManifestPermission(mContext, Manifest.permission.CAMERA)) {
                    showCameraAction();
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 23);
                }
                return;
            }

            selectImageFromGrid(imageAdapter.getItem(position), mode);
        } else {
            selectImageFromGrid(imageAdapter.getItem(position), mode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if(requestCode == 23){
            // Only the first result is checked, because a single permission was requested.
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){

                if (isCameraUploadRequest) {
                    showCameraAction();
                } else {
                    showVideoCameraAction();
                }
            }
            else{

                // When the system will still show a rationale, the dialog is used; otherwise the
                // user declined permanently, and a snackbar is shown instead.
                if(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
                    mAlertDialogWithAction.showDialogForAccessPermission(Manifest.permission.CAMERA, 23);
                }
                else{
                    SnackbarUtils.displaySnackbarOnPermissionResult(mContext, rootView, 23);
                }
            }
        }
    }

    private void initViews(View view) {

        // The two capture buttons are looked up in the host activity's layout, not in this
        // fragment's view, so the host must contain them.
        tvAddPhoto = getActivity().findViewById(R.id.pm_camera_add);
        tvAddVideo = getActivity().findViewById(R.id.pm_video_add);
        mPopupAnchorView = view.findViewById(R.id.footer);
        mTimeLineText = view.findViewById(R.id.timeline_area);
        mCategoryText = view.findViewById(R.id.category_btn);
        mPreviewBtn = view.findViewById(R.id.preview);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Turning off change animations lets a selection toggle redraw the item in place without a
        // cross-fade.
        if(animator instanceof SimpleItemAnimator){
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // Audio rows use one column; other types use three columns, each one third of the screen
        // width, so a 1080-pixel screen gives 360.
        if(displayFileType.equals(SHOW_AUDIOS)){
            gridLayoutManager = new GridLayoutManager(mContext,1);
        }
        else {
            int width = GlobalFunctionsUtil.getDisplayMetricsWidth(mContext) / 3;
            gridLayoutManager = new GridLayoutManager(mContext, 3);
            imageAdapter.setColumnWidth(width);
        }

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(8));
        tvAddPhoto.setOnClickListener(this);
        tvAddVideo.setOnClickListener(this);
    }

    private void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                // Glide image loads are paused while the list moves and resumed when it stops, so
                // off-screen thumbnails are not fetched mid-scroll.
                final RequestManager requestManager = Glide.with(mContext);

                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    requestManager.resumeRequests();
                } else {
                    requestManager.pauseRequests();
                }

                // The date label appears only while dragging and is hidden on idle; while
                // settling, it keeps its state.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    mTimeLineText.setVisibility(View.GONE);
                } else if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mTimeLineText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (mTimeLineText.getVisibility() == View.VISIBLE) {
                    // The label reads the item after the first visible one, clamped to the last
                    // index; with 10 items and the first visible at 9, the value 10 becomes 9.
                    int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition() + 1;
                    if (firstVisibleItem == imageAdapter.getItemCount()) {
                        firstVisibleItem = imageAdapter.getItemCount() - 1;
                    }

                    Image image = imageAdapter.getItem(firstVisibleItem);
                    if (image != null) {
                        mTimeLineText.setText(TimeUtils.formatPhotoDate(image.path));
                    }
                }
            }
        });
    }

    private void createPopupFolderList() {
        mFolderPopupWindow = new ListPopupWindow(mContext);
        mFolderPopupWindow.setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT));
        mFolderPopupWindow.setAdapter(mFolderAdapter);
        mFolderPopupWindow.setContentWidth(popUpWindowWidth);
        mFolderPopupWindow.setWidth(popUpWindowWidth);

        // With three or fewer folders, no height is set, so the popup takes the height of its
        // rows; with more, it uses the fixed five-eighths height.
        if(mFolderAdapter.getCount() > 3){
            mFolderPopupWindow.setHeight(popUpWindowHeight);
        }

        mFolderPopupWindow.setAnchorView(mPopupAnchorView);
        mFolderPopupWindow.setModal(true);
        mFolderPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, final int index, long l) {

                // The tapped row is marked right away, while the dismiss and the data change run
                // 100 ms later on the main thread.
                mFolderAdapter.setSelectIndex(index);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mFolderPopupWindow.dismiss();

                        // Row 0 means all items: the loader is restarted with the current
                        // selection, and the camera tile returns if the arguments asked for it.
                        if(index == 0){
                            getActivity().getSupportLoaderManager().restartLoader(LOADER_ALL,null,mLoaderCallback);
                            mCategoryText.setText(categoryText);
                            if(mIsShowCamera) {
                                imageAdapter.setShowCamera(true);
                            }
                            else {
                                imageAdapter.setShowCamera(false);
                            }
                        }
                        else {
                            // Other rows show that folder's images with no camera tile, and
                            // existing picks are re-marked in the new data.
                            Folder folder = (Folder) adapterView.getAdapter().getItem(index);

                            if (null != folder) {
                                imageAdapter.setData(folder.images);
                                mCategoryText.setText(folder.name);
                                if(resultList != null && resultList.size() > 0){
                                    imageAdapter.setDefaultSelected(resultList);
                                }
                            }

                            imageAdapter.setShowCamera(false);
                        }


                        // The grid scrolls to the top after either choice, so the new list starts
                        // at its first item.
                        gridLayoutManager.scrollToPosition(0);
                    }
                }, 100);
            }
        });
    }

    // Show camera for image
    private void showCameraAction() {
        // Start Camera application
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The temp file is created only when an app can handle the capture intent; otherwise only
        // a toast is shown.
        if (cameraIntent.resolveActivity(mContext.getPackageManager()) != null) {

            // create temp file
            mTmpFile = FileUtils.createTmpFile(mContext);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, GlobalFunctionsUtil.getFileUri(mContext, mTmpFile));
            // The result comes back to onActivityResult under REQUEST_CAMERA, where mTmpFile is
            // checked against the image limit.
            startActivityForResult(cameraIntent, REQUEST_CAMERA);
        } else {
            Toast.makeText(mContext, R.string.pm_msg_no_camera, Toast.LENGTH_SHORT).show();
        }
    }


    // Show camera for video
    private void showVideoCameraAction() {

        Intent cameraIntentRecord = null;

        // The file name uses a per-second timestamp, so two recordings in the same second would
        // get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String filepath = Environment.getExternalStorageDirectory().toString();
        File folder = new File(filepath + "/appname");
        // mkdir creates only this one directory level under the external storage root.
        if (!folder.exists()) {
            folder.mkdir();
        }

        // Unlike the photo path, the video file is chosen before checking that an app can handle
        // the intent.
        mTmpFile = new File(folder, "myvideo" + "-" + timeStamp + ".mp4");
        cameraIntentRecord = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (cameraIntentRecord.resolveActivity(mContext.getPackageManager()) != null){
            cameraIntentRecord.putExtra(MediaStore.EXTRA_OUTPUT, GlobalFunctionsUtil.getFileUri(mContext, mTmpFile));
            startActivityForResult(cameraIntentRecord, REQUEST_VIDEO);
        }
        else {
            Toast.makeText(mContext, R.string.pm_msg_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    private void selectImageFromGrid(Image image, int mode) {
        // Items whose MIME type starts with image, video or audio are accepted; anything else, and
        // a null item, only produces the invalid-file toast.
        if (image != null && (GlobalFunctionsUtil.getMimeType(image.path).startsWith("image") ||
                GlobalFunctionsUtil.getMimeType(image.path).startsWith("video") ||
                GlobalFunctionsUtil.getMimeType(image.path).startsWith("audio"))) {

            // Multi mode toggles: a path already in resultList is removed, and any other path is
            // added if the count and size limits allow.
            if (mode == MODE_MULTI) {
                if (resultList.contains(image.path)) {
                    resultList.remove(image.path);
                    // The preview label shows the count in parentheses after each change, and the
                    // button is disabled again when the list becomes empty.
                    if (resultList.size() != 0) {
                        mPreviewBtn.setEnabled(true);
                        mPreviewBtn.setText(getResources().getString(R.string.pm_preview) + "(" + resultList.size() + ")");
                    } else {
                        mPreviewBtn.setEnabled(false);
                        mPreviewBtn.setText(R.string.pm_preview);
                    }

                    if(mCallback !=null){
                        // Any media type other than image is reported as a video unpick.
                        if(image.mediaType == FileColumns.MEDIA_TYPE_IMAGE){
                            mCallback.onImageUnselected(image.path);
                        }
                        else {
                            mCallback.onVideoUnselected(image.path);
                        }
                    }

                    imageAdapter.select(image);
                } else {
                    // The cap is tested before the size check; with a cap of 9 and nine picks, the
                    // tenth tap shows the limit toast and changes nothing.
                    if (mDesireImageCount == resultList.size()) {
                        Toast.makeText(mContext, String.format(mContext.getResources().getString(R.string.pm_image_amount_limit), mDesireImageCount), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A new pick is recorded only when a callback exists, so the list and the host
                    // stay in step.
                    if(mCallback !=null){
                        if(image.mediaType == FileColumns.MEDIA_TYPE_IMAGE){
                            // Both sides are whole megabytes; with a limit of 5, a 5,242,881-byte
                            // file rounds up to 6 and is rejected.
                            if (image.size <= maxImageSize) {
                                setSelectedFile(image);
                                mCallback.onImageSelected(image.path);
                            } else {
                                showFileLimitError(maxImageSize);
                            }
                        }
                        else {

                            if (image.size <= maxVideoSize) {
                                setSelectedFile(image);
                                mCallback.onVideoSelected(image.path);
                            } else {
                                showFileLimitError(maxVideoSize);
                            }
                        }
                    }
                }
            } else if (mode == MODE_SINGLE) {

                // Single mode keeps no list; each accepted tap is passed straight to the host,
                // sorted by type, with anything that is neither image nor video treated as audio.
                if(mCallback !=null){

                    if(image.mediaType == FileColumns.MEDIA_TYPE_IMAGE){
                        if (image.size <= maxImageSize) {
                            mCallback.onSingleImageSelected(image.path);
                        } else {
                            showFileLimitError(maxImageSize);
                        }
                    }
                    else if(image.mediaType == FileColumns.MEDIA_TYPE_VIDEO){
                        if (image.size <= maxVideoSize) {
                            mCallback.onSingleVideoSelected(image.path);
                        } else {
                            showFileLimitError(maxVideoSize);
                        }
                    }
                    else {
                        if (image.size <= maxAudioSize) {
                            mCallback.onAudioSelected(image.path);
                        } else {
                            showFileLimitError(maxAudioSize);
                        }
                    }
                }
            }

        } else
            Toast.makeText(mContext,mContext.getResources().getString(R.string.pm_file_invalid),Toast.LENGTH_SHORT).show();
    }

    private void setSelectedFile(Image image) {
        // This is the only place where resultList grows; the adapter call then marks the item in
        // the grid.
        resultList.add(image.path);
        mPreviewBtn.setEnabled(true);
        mPreviewBtn.setText(getResources().getString(R.string.pm_preview) + "(" + resultList.size() + ")");
        imageAdapter.select(image);
    }

    private void showFileLimitError(int maxFileSize){
        // The limit value is passed through as given, and the helper builds the message text from
        // it.
        Toast.makeText(mContext, GlobalFunctionsUtil.getMaxFileSizeError(mContext, maxFileSize), Toast.LENGTH_SHORT).show();
    }


    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Columns are read by array index in onLoadFinished, so reordering this array changes
        // which column each index reads.
        private final String[] FILE_PROJECTION = {
                FileColumns._ID,
                FileColumns.DATA, FileColumns.DATE_ADDED,
                FileColumns.DISPLAY_NAME,
                FileColumns.MEDIA_TYPE,
                FileColumns.MIME_TYPE,
                FileColumns.TITLE,
                FileColumns.SIZE,
                AudioColumns.DURATION,
                AudioColumns.ALBUM_ID,
                AudioColumns.COMPOSER
        };

        // The query runs on the shared Files table of external storage, with the MEDIA_TYPE filter
        // restricting it to the chosen kinds.
        Uri queryUri = MediaStore.Files.getContentUri("external");

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Newest items come first, so each folder's cover is its most recently added item.
            return new CursorLoader(mContext, queryUri, FILE_PROJECTION, selection, null, FileColumns.DATE_ADDED + " DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

            if (cursor != null) {
                List<Image> images = new ArrayList<>();
                int count = cursor.getCount();

                // An empty result leaves both adapters unchanged and does not mark the folders as
                // built.
                if (count > 0) {
                    cursor.moveToFirst();
                    do {
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(FILE_PROJECTION[1]));
                        long dateTime = cursor.getLong(cursor.getColumnIndexOrThrow(FILE_PROJECTION[2]));
                        String name = cursor.getString(cursor.getColumnIndexOrThrow(FILE_PROJECTION[3]));
                        int mediaType = cursor.getInt(cursor.getColumnIndexOrThrow(FILE_PROJECTION[4]));
                        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(FILE_PROJECTION[5]));
                        String title = cursor.getString(cursor.getColumnIndexOrThrow(FILE_PROJECTION[6]));

                        long size = cursor.getLong(cursor.getColumnIndexOrThrow(FILE_PROJECTION[7]));
                        // Stored size is whole megabytes, rounded up so that a file over a limit
                        // fails it. For example, 5,242,880 bytes gives 5, and 1,500,000 bytes gives 2.
                        if(size != 0)
                            size = (long) Math.ceil(size / (1024 * 1024d));

                        // Duration holds milliseconds as text; when present, it is parsed and
                        // formatted for display, and it stays null for rows without one.
                        String duration = cursor.getString(cursor.getColumnIndexOrThrow(FILE_PROJECTION[8]));
                        String albumId = cursor.getString(cursor.getColumnIndexOrThrow(FILE_PROJECTION[9]));
                        String composer = cursor.getString(cursor.getColumnIndexOrThrow(FILE_PROJECTION[10]));

                        if(duration != null){
                            duration =  Utils.getDuration(Long.parseLong(duration));
                        }

                        Uri albumArtUri = null;
                        Uri artworkUri = Uri.parse("content://media/external/audio/albumart");

                        // An album id becomes a content URI under the album art path; items
                        // without one keep a null art URI.
                        if(albumId != null && !albumId.isEmpty()){
                            albumArtUri = ContentUris.withAppendedId(artworkUri, Long.parseLong(albumId));
                        }

                        if(composer != null && !composer.isEmpty()){
                            // Square brackets are stripped from the composer, and a missing or
                            // empty composer shows the unknown-artist string.
                            composer = composer.replaceAll("\\[", "").replaceAll("\\]","");
                        }
                        else {
                            composer = mContext.getResources().getString(R.string.pm_unknown_artist);
                        }

                        Image image = new Image(path, name, mimeType, mediaType, dateTime, title, size, duration, composer, albumArtUri);
                        images.add(image);

                        // Folders are built only on the first non-empty load, so restarting the
                        // loader from the popup reuses the existing list.
                        if (!hasFolderGenerated) {
                            File folderFile = new File(path).getParentFile();

                            Folder folder = new Folder();
                            folder.name = folderFile.getName();
                            folder.path = folderFile.getAbsolutePath();
                            folder.mimeType = mimeType;
                            folder.cover = image;

                            // The match depends on Folder equality; the first row seen for a
                            // folder creates it with that row's image as cover, and later rows are
                            // appended.
                            if (!mResultFolder.contains(folder)) {
                                List<Image> imageList = new ArrayList<>();
                                imageList.add(image);
                                folder.images = imageList;
                                mResultFolder.add(folder);
                            } else {
                                Folder f = mResultFolder.get(mResultFolder.indexOf(folder));
                                f.images.add(image);
                            }
                        }
                    } while (cursor.moveToNext());

                    // update UI
                    imageAdapter.setData(images);
                    // Picks are re-applied after new data is set, so the selection markers survive
                    // a reload.
                    if(resultList != null && resultList.size() > 0){
                        imageAdapter.setDefaultSelected(resultList);
                    }

                    mFolderAdapter.setData(mResultFolder);
                    // The flag is set after the folder adapter gets the list, so later loads skip
                    // the grouping step.
                    hasFolderGenerated = true;
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) { }
    };


}
