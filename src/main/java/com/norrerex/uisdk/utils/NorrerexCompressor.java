/*
 * Holds a message id and an output file path, and wraps file work in RxJava Flowables. The path is
 * built by createDestinationDirectoryPath from the app label and the message id, set directly, or
 * replaced when the compress Flowable is subscribed to; getFileName returns whichever ran last.
 * setMessageId must come before createDestinationDirectoryPath, because the id is read into the
 * name at that moment. Thumbnails are written separately as 180x180 PNG files in the app cache
 * directory.
 */
package com.norrerex.uisdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;

import com.norrerex.uisdk.R;

import io.reactivex.Flowable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public class NorrerexCompressor {

    private Context mContext;
    /**
     * fileName is shared mutable state: the last writer among createDestinationDirectoryPath,
     * setFileName and the compress Flowable wins.
     */
    private String messageId, fileName;

    public NorrerexCompressor(Context context){
        mContext = context;
    }

    /**
     * Uses the application label as the folder name under external storage, falling back to the
     * pm_saved_images string; for example, label Chat and id m1 give <external>/Chat/m1.jpeg.
     */
    public NorrerexCompressor createDestinationDirectoryPath(){
        final String defaultDirectoryName = mContext.getResources().getString(R.string.pm_saved_images);
        String directoryName;
        if(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()) != null){
            directoryName = (String) mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
        }else{
            directoryName = defaultDirectoryName;
        }
        File imagedir = new File(Environment.getExternalStorageDirectory().getPath() + "/" +  directoryName);
        imagedir.mkdir();

        fileName = imagedir.getPath() +"/"+messageId+".jpeg";

        return this;
    }

    public NorrerexCompressor setFileName(String fileName){
        this.fileName = fileName;
        return this;
    }

    public NorrerexCompressor setMessageId(String messageId){
        this.messageId = messageId;
        return this;
    }

    /**
     * Because of defer, nothing happens until subscription; the same file is emitted unchanged,
     * and the only effect is that fileName becomes its absolute path.
     */
    public Flowable<File> compressToSpectrumResultAsFlowable(final File imageFile){
        return Flowable.defer(new Callable<Flowable<File>>() {
            @Override
            public Flowable<File> call() {
                try{

                    fileName = imageFile.getAbsolutePath();

                    return Flowable.just(imageFile);
                }catch (Exception e){
                    return Flowable.error(e);
                }
            }
        });
    }

    public Flowable<String> createThumbnailAsFlowable(final boolean isVideo, final String filePath){
        return Flowable.defer(new Callable<Flowable<String>>() {
            @Override
            public Flowable<String> call() {
                try{

                    // Any runtime exception thrown by createThumbnail reaches subscribers as
                    // onError instead of escaping from subscribe.
                    return Flowable.just(createThumbnail(isVideo, filePath));
                }catch (Exception e){
                    return Flowable.error(e);
                }
            }
        });
    }

    private String createThumbnail(boolean isVideo, String filePath){

        File outputDir = mContext.getCacheDir();

        String thumbnailTempName = filePath.substring(filePath.lastIndexOf("/")+1); //gets filename from full file path
        // Strips the last extension and tags the stem, so /x/clip.mp4 gives clip-thumbnail; a name
        // with no dot makes lastIndexOf return -1 and substring throw.
        thumbnailTempName = thumbnailTempName.substring(0, thumbnailTempName.lastIndexOf(".")) + "-thumbnail";

        String path = null;
        try {
            // createTempFile inserts a unique number before .png, so repeated calls for one source
            // get separate files.
            File outputFile = File.createTempFile(thumbnailTempName, ".png", outputDir);
            path = outputFile.getAbsolutePath();
            Bitmap thumbImage = null;

            if(isVideo){
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
                thumbImage = ThumbnailUtils.extractThumbnail(thumb, 180, 180);
            }else {
                Bitmap bmp = BitmapFactory.decodeFile(filePath);
                thumbImage = ThumbnailUtils.extractThumbnail(bmp, 180, 180);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            thumbImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            try (FileOutputStream fo = new FileOutputStream(outputFile)) {
                fo.write(stream.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return path;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getFileName() {
        return fileName;
    }
}
