package com.norrerex.uisdk.cache;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.norrerex.apisdk.utils.Logcat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps objects on disk as JSON under a key and reads them back as a given class. Async calls run
 * one after another on a single background thread, so a read queued after a write sees that write;
 * their callbacks are delivered on the main thread.
 */
public class CacheManager {

    private static CacheManager sInstance;

    private final DiskCache diskCache;
    private final Gson gson = new Gson();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isDebug;

    /**
     * Told when an async write is done or failed.
     */
    public interface PutCallback {
        void onSuccess();

        void onFailure(Exception exception);
    }

    private CacheManager(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    /**
     * One manager is shared; asking with another disk cache replaces it.
     */
    public static synchronized CacheManager getInstance(DiskCache diskCache) {
        if (sInstance == null || sInstance.diskCache != diskCache) {
            sInstance = new CacheManager(diskCache);
        }
        return sInstance;
    }

    /**
     * Logs every read and write when enabled.
     */
    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * Reads on the calling thread. A missing entry gives a result holding null, and so does an
     * entry that can no longer be read or parsed.
     */
    public <T> Result<T> get(String key, Class<T> type) {
        try {
            return read(key, type);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result<>(null);
        }
    }

    public <T> void getAsync(final String key, final Class<T> type, final GetCallback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Result<T> result = read(key, type);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores value as JSON of the given type, replacing what was under key. The callback may be
     * null.
     */
    public void putAsync(final String key, final Object value, final Class<?> type, final PutCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    diskCache.put(key, gson.toJson(value, type));
                    log("put " + key);
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(e);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Deletes every entry at once, on the calling thread.
     */
    public void clear() {
        diskCache.clear();
        log("clear");
    }

    private <T> Result<T> read(String key, Class<T> type) throws Exception {
        String json = diskCache.get(key);
        log("get " + key + (json == null ? " (miss)" : ""));
        return new Result<>(json == null ? null : gson.fromJson(json, type));
    }

    private void log(String message) {
        if (isDebug) {
            Logcat.d(CacheManager.class, message);
        }
    }
}
