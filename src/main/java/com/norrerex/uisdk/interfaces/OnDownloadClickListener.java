package com.norrerex.uisdk.interfaces;

/**
 * Callback, keyed by list position, for a tapped media download control.
 */
public interface OnDownloadClickListener {
    /**
     * method to callback when download audio/video/image/gif is clicked
     *
     * @param position
     */
    void onClickDownload(int position);
}
