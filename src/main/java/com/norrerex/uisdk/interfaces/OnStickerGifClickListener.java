package com.norrerex.uisdk.interfaces;

import com.giphy.sdk.core.models.Media;

/**
 * Receives the Giphy Media object for a tapped sticker or GIF item.
 */
public interface OnStickerGifClickListener {

    /**
     * interface to pass sticker/gif click action
     *
     * @param media
     * @param isGif true when it was picked from the GIF tab (or a search on it), false from the sticker tab
     */
    void onStickerGifClick(Media media, boolean isGif);
}
