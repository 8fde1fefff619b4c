package com.norrerex.uisdk.cache;

/**
 * What a cache read found under a key: the stored object, or null when nothing is stored.
 */
public class Result<T> {

    private T cachedObject;

    Result(T cachedObject) {
        this.cachedObject = cachedObject;
    }

    public T getCachedObject() {
        return cachedObject;
    }
}
