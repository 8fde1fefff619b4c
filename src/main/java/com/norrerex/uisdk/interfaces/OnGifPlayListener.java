package com.norrerex.uisdk.interfaces;

/**
 * Starts GIF playback for the item at the given list position.
 */
public interface OnGifPlayListener {

    /**
     * Interface to pass play button click action
     *
     * @param position - of the gif in list
     */
    void onGifPlay(int position);
}
