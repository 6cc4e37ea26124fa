/*
 * Entry points that start Glide requests from a GlideRequests object. Each call gets a fresh,
 * empty RequestOptions from defaultOptions, and getInstance returns one of these rather than a
 * shared object. The two-argument load passes a null listener, and loadUrl forwards the URL string
 * as the model.
 */
package com.lanmetra.util.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Builds Glide requests for the app's image models with its request options.
 */
public class GlideUtil {

    public static RequestOptions defaultOptions() {
        return new RequestOptions();
    }

    public static RequestOptions getInstance() {
        return defaultOptions();
    }

    public static GlideRequest<Drawable> load(Object model, GlideRequests requests) {
        return load(model, requests, defaultOptions(), null);
    }

    public static GlideRequest<Drawable> load(Object model, GlideRequests requests, RequestOptions options, RequestListener<Drawable> listener) {
        return requests.load(model)
                .apply(options)
                .listener(listener);
    }

    public static GlideRequest<Drawable> loadUrl(String url, GlideRequests requests) {
        return load(url, requests);
    }

    public static GlideRequest<Bitmap> loadBitmap(String url, GlideRequests requests) {
        // asBitmap comes before load so that the request decodes to a Bitmap rather than a
        // Drawable.
        return requests.asBitmap()
                .load(url)
                .apply(defaultOptions());
    }
}
