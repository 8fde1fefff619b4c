// Stand-in for one rendition of a GIF or sticker (com.giphy.sdk.core.models), written only from
// how the sticker/GIF popup and the conversation presenter read it. Plain fields, so Gson can
// cache it.
package com.giphy.sdk.core.models;

/**
 * Where one rendition of a media item is and how big it is.
 */
public class Image {

    /** A file: URL of the image, which the image loader opens like any other URL. */
    private String gifUrl;
    private int width;
    private int height;

    public Image(String gifUrl, int width, int height) {
        this.gifUrl = gifUrl;
        this.width = width;
        this.height = height;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
