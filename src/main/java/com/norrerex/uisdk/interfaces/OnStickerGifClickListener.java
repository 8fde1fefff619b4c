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
     */
    void onStickerGifClick(Media media);
}
