// Stand-in for a GIF or sticker of the GIF/sticker service (com.giphy.sdk.core.models), written
// only from how the sticker/GIF popup and the conversation presenter use it. Plain fields, so
// Gson can cache it under "stickers"/"gif".
package com.giphy.sdk.core.models;

/**
 * One item of the catalog: its id there and its renditions.
 */
public class Media {

    private String id;
    private Images images;

    public Media(String id, Images images) {
        this.id = id;
        this.images = images;
    }

    public Images getImages() {
        return images;
    }
}
