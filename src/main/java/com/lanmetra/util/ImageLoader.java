/*
 * Wraps Glide to load images by URL into ImageViews, into caller-owned bitmap lists, or as
 * background preloads, and to show tinted indicator images from the local cache. Most loads report
 * through a RequestListener built by createRequestListener. That listener records each
 * successfully loaded URL in a shared set and forwards success or failure to an optional
 * ImageLoadListener. Calls that may arrive from a background thread are moved to the main thread
 * first, as Glide requires for starting loads and clearing memory.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.glide.GlideRequests;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads images by URL into image views or bitmap lists on top of Glide, and reports the results to a listener.
 */
public class ImageLoader {
    /**
     * Every callback has an empty default, so an implementer overrides only what it needs. In this
     * class, onImageLoaded or onImageLoadFailed is always followed by onLoadFinished with the
     * matching flag.
     */
    public interface ImageLoadListener {
        default void onLoadStarted(ImageView imageView) {
        }

        default void onImageLoaded(ImageView imageView, boolean fromCache) {
        }

        default void onImageLoadFailed(ImageView imageView) {
        }

        default void onLoadFinished(ImageView imageView, boolean loaded) {
        }
    }

    /**
     * Holds the URLs that finished loading during this process. It is not persisted, and
     * clearMemoryCache does not empty it. The synchronized wrapper lets isCached read it from any
     * thread.
     */
    private static final Set<String> loadedUrls = Collections.synchronizedSet(new HashSet<String>());

    private static Context getContext() {
        return TheChurchApp.getAppContext();
    }

    /**
     * Runs the work inline when already on the main looper; otherwise it posts it there, so the
     * work may complete after the caller returns.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Switches only disk caching: with false (NONE) the result is not cached on disk, while
     * Glide's memory cache still applies.
     */
    private static DiskCacheStrategy getCacheStrategy(boolean cache) {
        return cache ? DiskCacheStrategy.ALL : DiskCacheStrategy.NONE;
    }

    /**
     * REMOTE and LOCAL sources count as fresh loads, and so does a null source; only Glide's
     * memory cache and its two disk caches count as cached.
     */
    private static boolean isFromCache(DataSource dataSource) {
        return dataSource == DataSource.MEMORY_CACHE || dataSource == DataSource.RESOURCE_DISK_CACHE || dataSource == DataSource.DATA_DISK_CACHE;
    }

    /**
     * Both callbacks return false, so Glide still delivers the result or the error to the target
     * itself.
     */
    private static <T> RequestListener<T> createRequestListener(final String url, final ImageView imageView, final ImageLoadListener listener) {
        return new RequestListener<T>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<T> target, boolean isFirstResource) {
                if (listener != null) {
                    listener.onImageLoadFailed(imageView);
                    listener.onLoadFinished(imageView, false);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
                // The view's tag is set to the URL that filled it, alongside recording the URL as
                // loaded.
                loadedUrls.add(url);
                if (imageView != null) {
                    imageView.setTag(url);
                }
                if (listener != null) {
                    listener.onImageLoaded(imageView, isFromCache(dataSource));
                    listener.onLoadFinished(imageView, true);
                }
                return false;
            }
        };
    }

    /**
     * Calling Glide.get initialises the Glide singleton before the first load.
     */
    public static void init() {
        Glide.get(getContext());
    }

    public static void clearMemoryCache() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Glide.get(getContext()).clearMemory();
            }
        });
    }

    /**
     * Requires non-blank text that URLUtil accepts as a URL; a bare word such as logo fails.
     */
    public static boolean isValid(String url) {
        return StringUtils.hasText(url) && URLUtil.isValidUrl(url);
    }

    /**
     * Reflects only loads that succeeded through this class since launch, not what Glide holds on
     * disk; null gives false.
     */
    public static boolean isCached(String url) {
        return url != null && loadedUrls.contains(url);
    }

    /**
     * Uses the application context, so the preload is not tied to an activity lifecycle; a
     * successful preload still adds the URL to loadedUrls.
     */
    public static void preload(final String url) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Glide.with(getContext())
                        .load(url)
                        .listener(ImageLoader.<Drawable>createRequestListener(url, null, null))
                        .preload();
            }
        });
    }

    /**
     * On success the decoded bitmap is appended to the caller's list. Every listener callback
     * receives a null ImageView because no view is involved.
     */
    public static void loadBitmaps(final List<Bitmap> bitmaps, final String url, final boolean cache, final ImageLoadListener listener) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadStarted(null);
                }

                // This one-slot array lets the RequestListener pass the data source to the target.
                // Glide calls the listener's onResourceReady before the target's, so the slot is
                // already filled when the target reads it.
                final DataSource[] dataSource = new DataSource[1];

                Glide.with(getContext())
                        .asBitmap()
                        .load(url)
                        .diskCacheStrategy(getCacheStrategy(cache))
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource source, boolean isFirstResource) {
                                dataSource[0] = source;
                                return false;
                            }
                        })
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                bitmaps.add(resource);
                                loadedUrls.add(url);
                                if (listener != null) {
                                    listener.onImageLoaded(null, isFromCache(dataSource[0]));
                                    listener.onLoadFinished(null, true);
                                }
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                if (listener != null) {
                                    listener.onImageLoadFailed(null);
                                    listener.onLoadFinished(null, false);
                                }
                            }

                            // Nothing is released here, so a bitmap already added to the list
                            // stays there.
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });
            }
        });
    }

    public static void loadImage(ImageView imageView, String url, boolean cache) {
        loadImageWithListener(imageView, url, cache, null);
    }

    /**
     * Loads without an ImageLoadListener. With scale true, fitCenter fits the image inside the
     * view; otherwise dontTransform leaves it untransformed.
     */
    public static void loadImage(ImageView imageView, String url, boolean cache, boolean scale) {
        RequestBuilder<Drawable> request = Glide.with(imageView)
                .load(url)
                .diskCacheStrategy(getCacheStrategy(cache))
                .listener(ImageLoader.<Drawable>createRequestListener(url, imageView, null));

        if (scale) {
            request = request.fitCenter();
        } else {
            request = request.dontTransform();
        }
        request.into(imageView);
    }

    /**
     * onLoadStarted fires synchronously before the request is issued; the remaining callbacks
     * arrive through createRequestListener. Glide.with(imageView) ties the load to that view's
     * lifecycle.
     */
    public static void loadImageWithListener(ImageView imageView, String url, boolean cache, ImageLoadListener listener) {
        if (listener != null) {
            listener.onLoadStarted(imageView);
        }

        Glide.with(imageView)
                .load(url)
                .diskCacheStrategy(getCacheStrategy(cache))
                .listener(ImageLoader.<Drawable>createRequestListener(url, imageView, listener))
                .into(imageView);
    }

    /**
     * The tint is set before loading so the indicator image takes the colour. override forces a
     * square decode of size by size pixels of the LocalCache item for the key.
     */
    public static void loadIndicator(GlideRequests glideRequests, ImageView imageView, int size, int color, String cacheKey) {
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));
        glideRequests.load(LocalCache.getCacheImageItem(cacheKey, size))
                .override(size, size)
                .into(imageView);
    }
}
