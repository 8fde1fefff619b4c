/*
 * Wraps Glide to load images into ImageViews from URLs, local files, content URIs and video files,
 * most calls with a drawable shown while loading and on error. Each public setter checks its
 * source first: a null or empty string, a missing file or a null URI skips the load, and
 * loadDefaultImage puts the fallback drawable in the view instead. The private option builders
 * turn the drawable id and an optional width and height into RequestOptions, which each call
 * installs as Glide's default options. Listener variants report success or failure through
 * OnImageLoadListener without consuming the event. Exceptions thrown while starting a load are
 * printed and not rethrown.
 */
package com.norrerex.uisdk.utils;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.interfaces.OnBitmapLoadListener;
import com.norrerex.uisdk.interfaces.OnImageLoadListener;

import java.io.File;

public class ImageLoader {

    /**
     * Used for every Glide.with call except cancelRequest, which takes the context from the view.
     */
    private Context mContext;

    public ImageLoader(Context context) {
        this.mContext = context;
    }

    public void setUserImage(final String imageUrl, final ImageView imageView) {
        // Width and height of 0 mean no size override, because the option builders only override
        // when both are non-zero.
        setImageUrl(imageUrl, R.drawable.pm_person_image_empty, 0, 0, imageView);
    }

    public void setUserImage(final String imageUrl, final int imageWidth, final int imageHeight, final ImageView imageView) {
        setImageUrl(imageUrl, R.drawable.pm_person_image_empty, imageWidth, imageHeight, imageView);
    }

    public void setGroupImage(final String imageUrl, final ImageView imageView) {
        setImageUrl(imageUrl, R.drawable.pm_group_default_image, 0, 0, imageView);
    }


    public void setImageUrl(final String imageUrl, final int defaultDrawableId, final ImageView imageView) {
        setImageUrl(imageUrl, defaultDrawableId, 0, 0, imageView);
    }


    /**
     * The same drawable serves as placeholder and error image, with center crop and no crossfade.
     * A width of 100 and height of 0 gives no override, since both dimensions must be non-zero.
     */
    public void setImageUrl(final String imageUrl, final int defaultDrawableId, final int imageWidth, final int imageHeight, final ImageView imageView) {
        try {
            // A null or empty URL shows the fallback directly rather than sending an empty request
            // through Glide.
            if (imageUrl != null && !imageUrl.isEmpty()) {

                Glide.with(mContext)
                        .setDefaultRequestOptions(getRequestOptions(defaultDrawableId, imageWidth, imageHeight))
                        .load(imageUrl)
                        .into(imageView);

            } else {
                loadDefaultImage(defaultDrawableId, imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFullImage(final String imageUrl, final int defaultDrawableId, final ImageView imageView) {
        setFullImage(imageUrl, defaultDrawableId, 0, 0, imageView);
    }

    /**
     * Unlike setImageUrl, the full-image options apply no center crop and keep Glide's default
     * transition.
     */
    public void setFullImage(final String imageUrl, final int defaultDrawableId, final int imageWidth, final int imageHeight, final ImageView imageView) {
        try {
            if (imageUrl != null && !imageUrl.isEmpty()) {

                Glide.with(mContext)
                        .setDefaultRequestOptions(getFullImageRequestOptions(defaultDrawableId, imageWidth, imageHeight))
                        .load(imageUrl)
                        .into(imageView);

            } else {
                loadDefaultImage(defaultDrawableId, imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Going through Glide rather than setting the resource directly means any earlier Glide
     * request for this view is replaced, so a slow earlier load cannot later overwrite the
     * fallback.
     */
    public void loadDefaultImage(int defaultDrawableId, ImageView imageView) {
        Glide.with(mContext)
                .load(defaultDrawableId)
                .into(imageView);
    }

    /**
     * Uses the default error drawable, no size override and, through the next overload, the
     * animated options.
     */
    public void setImageWithListener(final String mediaUrl, final ImageView imageView, final OnImageLoadListener onImageLoadListener) {
        setImageWithListener(mediaUrl, R.drawable.pm_default_error, 0, 0, imageView, onImageLoadListener);
    }

    public void setImageWithListener(final String mediaUrl, final int errorImageId, final ImageView imageView, final OnImageLoadListener onImageLoadListener) {
        setImageWithListener(mediaUrl, errorImageId, 0, 0, imageView, onImageLoadListener);
    }

    /**
     * The local copy is preferred only when the path is non-empty, the file exists and
     * write-external-storage permission is granted; otherwise the URL is loaded. The file branch
     * uses center-crop options, the URL branch uses uncropped full-image options.
     */
    public void setImageWithListener(String mediaUrl, String localPath, int errorImageId, int imageWidth, int imageHeight,
                                  ImageView imageView, OnImageLoadListener onImageLoadListener) {
        // The cheap string checks run first, so the file system and permission are only queried
        // for a non-empty path.
        if (localPath != null && !localPath.isEmpty() &&
                new File(localPath).exists() && PermissionsUtils.checkManifestPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            setImageWithListener(new File(localPath), errorImageId, imageWidth, imageHeight, imageView, onImageLoadListener);

        } else {
            setImageWithListener(mediaUrl, errorImageId, imageWidth, imageHeight, imageView, onImageLoadListener);
        }
    }

    public void setImageWithListener(final String mediaUrl, final int errorImageId, final int imageWidth, final int imageHeight,
                                     final ImageView imageView, final OnImageLoadListener onImageLoadListener) {
        // Passing true selects the full-image options that keep Glide's default transition.
        setImageWithListener(mediaUrl, true, errorImageId, imageWidth, imageHeight, imageView, onImageLoadListener);
    }

    public void setImageWithListener(String mediaUrl, boolean isAnimate, int errorImageId, int imageWidth, int imageHeight,
                                  ImageView imageView, final OnImageLoadListener onImageLoadListener) {
        try {
            if (mediaUrl != null && !mediaUrl.isEmpty()) {

                // isAnimate chooses between the full-image options with and without dontAnimate;
                // neither path crops.
                Glide.with(mContext)
                        .setDefaultRequestOptions(isAnimate ? getFullImageRequestOptions(errorImageId, imageWidth, imageHeight) : getFullImageRequestOptionsWithoutAnimation(errorImageId, imageWidth, imageHeight))
                        .load(mediaUrl)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // On this path the listener is called without a null check, so
                                // callers must pass one.
                                onImageLoadListener.onError();
                                // Returning false lets Glide go on and put the error drawable in
                                // the view.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                onImageLoadListener.onSuccess();
                                return false;
                            }
                        })
                        .into(imageView);

            } else {
                // With no URL the listener is never called; only the fallback drawable is shown.
                loadDefaultImage(errorImageId, imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setImageWithListener(File mediaFile, int errorImageId, int imageWidth, int imageHeight, ImageView imageView, final OnImageLoadListener onImageLoadListener) {
        try {
            if (mediaFile != null && mediaFile.exists()) {
                // getAnimateRequestOptions passes false for withoutAnimation, so this file load
                // keeps the transition and still applies center crop and the error drawable as
                // placeholder.
                Glide.with(mContext)
                        .setDefaultRequestOptions(getAnimateRequestOptions(errorImageId, imageWidth, imageHeight))
                        .load(mediaFile)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                onImageLoadListener.onError();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                onImageLoadListener.onSuccess();
                                return false;
                            }
                        })
                        .into(imageView);
            } else {
                // A null or missing file shows the fallback and, as with an empty URL, calls
                // neither listener method.
                loadDefaultImage(errorImageId, imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a null URL and a null listener, only the local file can be loaded; if it is missing or
     * permission is denied, the error drawable is shown and nobody is told.
     */
    public void setLocalFileFullImage(final String localPath, final ImageView imageView) {
        setFullImageWithListener(null, localPath, imageView, null);
    }

    public void setFullImageWithListener(final String mediaUrl, final ImageView imageView, final OnImageLoadListener onImageLoadListener) {
        setFullImageWithListener(mediaUrl, null, imageView, onImageLoadListener);
    }

    /**
     * The error drawable is fixed and no size override is applied, so the image loads at Glide's
     * default size for the view.
     */
    public void setFullImageWithListener(final String mediaUrl, final String localPath, final ImageView imageView, final OnImageLoadListener onImageLoadListener) {
        try {
            // The file is used only when it exists and may be read; otherwise the first value is loaded.
            boolean isLocalFileAvailable = localPath != null && !localPath.isEmpty() && new File(localPath).exists()
                    && PermissionsUtils.checkManifestPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // && binds tighter than ||, so this reads as "local file available, or URL non-empty".
            if (isLocalFileAvailable || mediaUrl != null && !mediaUrl.isEmpty()) {

                Glide.with(mContext)
                        .setDefaultRequestOptions(getFullImageRequestOptions(R.drawable.pm_default_error, 0, 0))
                        .load(isLocalFileAvailable ? new File(localPath) : mediaUrl)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // The listener is optional on this path, which is why
                                // setLocalFileFullImage can pass null.
                                if (onImageLoadListener != null) {
                                    onImageLoadListener.onError();
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (onImageLoadListener != null) {
                                    onImageLoadListener.onSuccess();
                                }
                                return false;
                            }
                        })
                        .into(imageView);
            } else {
                loadDefaultImage(R.drawable.pm_default_error, imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLocalFileImage(String localPath, ImageView imageView) {
        if (localPath != null && !localPath.isEmpty()) {
            // An empty path goes straight to the fallback; otherwise the File overload checks that
            // the file exists.
            setLocalFileImage(new File(localPath), R.drawable.pm_default_error, 0, 0, imageView);
        } else {
            loadDefaultImage(R.drawable.pm_default_error, imageView);
        }
    }

    public void setLocalFileImage(File file, ImageView imageView) {
        setLocalFileImage(file, R.drawable.pm_default_error, 0, 0, imageView);
    }

    public void setLocalFileImage(final File file, final int imageWidth, final int imageHeight, final ImageView imageView) {
        setLocalFileImage(file, R.drawable.pm_default_error, imageWidth, imageHeight, imageView);
    }

    /**
     * Center crop, no animation and the given drawable as both placeholder and error image.
     */
    public void setLocalFileImage(final File file, final int errorImageId, final int imageWidth, final int imageHeight, final ImageView imageView) {
        try {
            if (file != null && file.exists()) {
                Glide.with(mContext)
                        .setDefaultRequestOptions(getRequestOptions(errorImageId, imageWidth, imageHeight))
                        .load(file)
                        .into(imageView);
            } else {
                loadDefaultImage(errorImageId, imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLocalFileImageFromUri(final Uri uri, final int imageWidth, final int imageHeight, final ImageView imageView) {
        try {
            // The URI is only null-checked; a URI that cannot be read goes to Glide, which then
            // shows the music icon as error image.
            if (uri != null) {
                Glide.with(mContext)
                        .setDefaultRequestOptions(getRequestOptions(R.drawable.pm_ic_music_black_24dp, imageWidth, imageHeight))
                        .load(uri)
                        .into(imageView);
            } else {
                loadDefaultImage(R.drawable.pm_ic_music_black_24dp, imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLocalVideoThumbnail(final String videoPath, final int defaultDrawableId, final ImageView imageView) {
        setLocalVideoThumbnail(videoPath, defaultDrawableId, 0, 0, imageView);
    }

    public void setLocalVideoThumbnail(final String videoPath, final int defaultDrawableId, final int imageWidth, final int imageHeight, final ImageView imageView) {
        try {
            if (videoPath != null && !videoPath.isEmpty()) {

                // asBitmap makes the request yield a Bitmap, which the listener below can store
                // before it reaches the view.
                Glide.with(mContext)
                        .setDefaultRequestOptions(getRequestOptions(defaultDrawableId, imageWidth, imageHeight))
                        .asBitmap()
                        .load(new File(videoPath))
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // Failure is not reported; returning false lets Glide show the
                                // default drawable.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                if (resource != null) {
                                    // The decoded bitmap is stored in the shared LRU cache under
                                    // the video path, so other code can reuse the thumbnail by
                                    // that key; returning false still lets Glide set it in the
                                    // view.
                                    CacheUtils.getInstance(mContext).getLru().put(videoPath, resource);
                                }
                                return false;
                            }
                        })
                        .into(imageView);

            } else {
                loadDefaultImage(defaultDrawableId, imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No null or empty check is made on imageUrl here, no placeholder is set, and failures produce
     * no callback.
     */
    public void getBitMapFromUrl(final String imageUrl, final OnBitmapLoadListener onBitmapLoadListener) {
        RequestOptions options = new RequestOptions();
        options.dontAnimate();
        // dontTransform runs before circleCrop, so the circle crop is the transformation left in
        // effect.
        options.dontTransform();
        options.circleCrop();

        Glide.with(mContext)
                .setDefaultRequestOptions(options)
                .asBitmap()
                .load(imageUrl)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                        // The listener gets the circle-cropped bitmap only when both the listener
                        // and the bitmap are non-null.
                        if (onBitmapLoadListener != null && resource != null) {
                            onBitmapLoadListener.onBitmapLoaded(resource);
                        }
                    }
                });

    }

    public void cancelRequest(ImageView imageView) {
        try {
            // Clearing cancels any pending request for the view and releases its resource before
            // the drawable is emptied.
            Glide.with(imageView.getContext()).clear(imageView);
            imageView.setImageDrawable(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private RequestOptions getNoAnimationOptions() {
        RequestOptions options = new RequestOptions();
        options.dontAnimate();

        return options;
    }

    private RequestOptions getAnimateRequestOptions(int defaultDrawableId) {
        return getRequestOptions(false, defaultDrawableId, 0, 0);
    }

    private RequestOptions getAnimateRequestOptions(int defaultDrawableId, int imageWidth, int imageHeight) {
        return getRequestOptions(false, defaultDrawableId, imageWidth, imageHeight);
    }

    private RequestOptions getRequestOptions(int defaultDrawableId) {
        return getRequestOptions(true, defaultDrawableId, 0, 0);
    }

    private RequestOptions getRequestOptions(int imageWidth, int imageHeight) {
        RequestOptions options = new RequestOptions();
        if (imageWidth != 0 && imageHeight != 0) {
            options.override(imageWidth, imageHeight);
        }
        options.dontAnimate();
        return options;
    }

    private RequestOptions getRequestOptions(int defaultDrawableId, int imageWidth, int imageHeight) {
        return getRequestOptions(true, defaultDrawableId, imageWidth, imageHeight);
    }

    /**
     * The builders ignore each method's return value and rely on a fresh RequestOptions being
     * changed in place. The drawable is both placeholder and error image and center crop is always
     * applied; (true, id, 200, 200) gives no animation and a 200 by 200 override.
     */
    private RequestOptions getRequestOptions(boolean withoutAnimation, int defaultDrawableId, int imageWidth, int imageHeight) {
        RequestOptions options = new RequestOptions();

        if (withoutAnimation) {
            options.dontAnimate();
        }

        options.placeholder(defaultDrawableId);
        options.error(defaultDrawableId);
        options.centerCrop();

        if (imageWidth != 0 && imageHeight != 0) {
            options.override(imageWidth, imageHeight);
        }

        return options;
    }

    /**
     * Same as getFullImageRequestOptions plus dontAnimate, for callers of the listener overload
     * that pass isAnimate false.
     */
    private RequestOptions getFullImageRequestOptionsWithoutAnimation(int defaultDrawableId, int imageWidth, int imageHeight) {
        RequestOptions options = new RequestOptions();
        options.dontAnimate();

        options.placeholder(defaultDrawableId);
        options.error(defaultDrawableId);

        if (imageWidth != 0 && imageHeight != 0) {
            options.override(imageWidth, imageHeight);
        }

        return options;
    }

    /**
     * No crop and no dontAnimate, so the view's own scale type and Glide's default transition
     * apply.
     */
    private RequestOptions getFullImageRequestOptions(int defaultDrawableId, int imageWidth, int imageHeight) {
        RequestOptions options = new RequestOptions();

        options.placeholder(defaultDrawableId);
        options.error(defaultDrawableId);

        if (imageWidth != 0 && imageHeight != 0) {
            options.override(imageWidth, imageHeight);
        }

        return options;
    }

 }
