package com.norrerex.uisdk.interfaces;

import android.media.MediaPlayer;

/**
 * Passes the MediaPlayer created for a list position back to its owner.
 */
public interface OnMediaMapUpdateListener {
    /**
     * Method to pass media player instance
     * @param position
     * @param mediaPlayer
     */
    void onMediaMapUpdate(Integer position, MediaPlayer mediaPlayer);
}
