package com.norrerex.uisdk.cache;

/**
 * Answer of CacheManager.getAsync, delivered on the main thread. A missing key is a success with a
 * null cached object; onFailure means the entry could not be read or parsed.
 */
public interface GetCallback<T> {
    void onSuccess(Result<T> result);

    void onFailure(Exception exception);
}
