package com.norrerex.uisdk.interfaces;

/**
 * Reports a tapped file download with its list position and source URL.
 */
public interface OnFileDownloadListener {
    /**
     * to notify when file download is tapped
     *
     * @param position
     * @param url
     */
    void onFileDownload(int position, String url);
}
