package com.norrerex.uisdk.interfaces;

/**
 * Play-button callback for audio items, identified by their position in the list.
 */
public interface OnSongPlay {
    /**
     * Interface to pass play button click action
     *
     * @param position - of the audio in list
     */
    void onPlayButtonClicked(int position);
}
