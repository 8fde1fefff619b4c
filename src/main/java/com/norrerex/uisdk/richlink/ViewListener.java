package com.norrerex.uisdk.richlink;

/**
 * Result of RichLinkView.setLink(url, listener).
 */
public interface ViewListener {
    /**
     * Called on the main thread once the page's preview is shown.
     */
    void onSuccess(boolean status);

    /**
     * Called on the fetching thread when the page could not be read.
     */
    void onError(Exception e);
}
