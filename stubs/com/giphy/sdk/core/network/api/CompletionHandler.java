// Stand-in for the GIF/sticker service's callback (com.giphy.sdk.core.network.api), written only
// from how the sticker/GIF popup implements it.
package com.giphy.sdk.core.network.api;

/**
 * Gets the answer of a request on the main thread: the result, or null and the error.
 */
public interface CompletionHandler<T> {
    void onComplete(T result, Throwable e);
}
