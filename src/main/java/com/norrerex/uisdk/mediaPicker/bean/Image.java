package com.norrerex.uisdk.mediaPicker.bean;

import android.net.Uri;

/**
 * One MediaStore file (image, video or audio) as the picker lists it.
 */
public class Image {

    public String path;
    /** MediaStore.Files.FileColumns.MEDIA_TYPE_* value. */
    public int mediaType;
    /** Whole megabytes, compared with the size limits in MB. */
    public long size;
    public String title;
    /** Length already formatted for display ("mm:ss"), null for images. */
    public String duration;
    public String composer;
    /** Album art of an audio file, null when it has no album. */
    public Uri albumArtUri;

    /**
     * Takes a whole MediaStore row; name, MIME type and date added are not kept, since nothing
     * shows them.
     */
    public Image(String path, String name, String mimeType, int mediaType, long dateAdded, String title,
                 long size, String duration, String composer, Uri albumArtUri) {
        this.path = path;
        this.mediaType = mediaType;
        this.size = size;
        this.title = title;
        this.duration = duration;
        this.composer = composer;
        this.albumArtUri = albumArtUri;
    }
}
