/*
 * Starts MediaPickerActivity for a result, with each method fixing which media it shows and the
 * request code the caller's onActivityResult receives: 9 for images and videos, 10 for images, 12
 * for videos and 13 for audio. Options travel as intent extras under string keys that the picker
 * must read with the same names. The context must be an Activity, since it is cast to one to call
 * startActivityForResult.
 */
package com.norrerex.uisdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norrerex.uisdk.mediaPicker.MediaPickerActivity;

public class MediaPickerUtils {

    /**
     * selectCountMode and maxSelectCount are passed through unchecked; the picker decides how to
     * treat them.
     */
    public static void openGallery(Context context, int selectCountMode,
                                   boolean isShowCamera, int maxSelectCount,
                                   boolean isOpenPhoto) {

        Intent i = new Intent(context, MediaPickerActivity.class);
        i.putExtra("show_camera", isShowCamera);
        i.putExtra("max_select_count", maxSelectCount);
        i.putExtra("select_count_mode", selectCountMode);
        i.putExtra("display_file_type", "show_images_videos");
        i.putExtra("isOpenPhoto", isOpenPhoto);

        ((Activity) context).startActivityForResult(i, 9);

    }

    /**
     * Differs from openGallery only in showing images alone and in answering with request code 10.
     */
    public static void openPhotoUploadingActivity(Context context,
                                                  int selectCountMode,
                                                  boolean isShowCamera,
                                                  int maxSelectCount,
                                                  boolean isOpenPhoto) {

        Intent i = new Intent(context, MediaPickerActivity.class);
        i.putExtra("show_camera", isShowCamera);
        i.putExtra("max_select_count", maxSelectCount);
        i.putExtra("select_count_mode", selectCountMode);
        i.putExtra("display_file_type", "show_images");
        i.putExtra("isOpenPhoto", isOpenPhoto);

        ((Activity) context).startActivityForResult(i, 10);
    }

    /**
     * Video picking always allows exactly one item in single mode and never opens the photo view,
     * whatever the caller wants.
     */
    public static void openVideoUploadingActivity(Context context,
                                                  boolean isShowCamera) {

        Intent i = new Intent(context, MediaPickerActivity.class);
        i.putExtra("show_camera", isShowCamera);
        i.putExtra("display_file_type", "show_videos");
        i.putExtra("max_select_count", 1);
        i.putExtra("select_count_mode", MediaPickerActivity.MODE_SINGLE);
        i.putExtra("isOpenPhoto", false);

        ((Activity) context).startActivityForResult(i, 12);
    }

    /**
     * Audio picking fixes every option: no camera, one item, single mode and no photo view.
     */
    public static void openAudioUploadingActivity(Context context) {

        Intent i = new Intent(context, MediaPickerActivity.class);
        i.putExtra("show_camera", false);
        i.putExtra("display_file_type", "show_audios");
        i.putExtra("max_select_count", 1);
        i.putExtra("select_count_mode", MediaPickerActivity.MODE_SINGLE);
        i.putExtra("isOpenPhoto", false);

        ((Activity) context).startActivityForResult(i, 13);

    }

}
