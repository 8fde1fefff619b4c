package com.norrerex.uisdk.interfaces;

public interface OnFileDownloadProgressListener {
    /**
     * Called once the download for this list position has finished.
     */
    void onComplete(int position);

    /**
     * to notify file download progress
     *
     * @param position
     * @param progress
     */
    void onProgressUpdate(int position, int progress);
}
