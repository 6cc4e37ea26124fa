/*
 * Paints a cached logo image, blurred or plain and optionally tinted, into a placeholder ImageView
 * placed beneath a container's other children. getPlaceholder finds that view by its tag or
 * inserts a new one, applyPlaceholder sets the tint and loads the image through Glide into it, and
 * the public entry points are thin variants choosing blur and tint settings. The visibility
 * helpers later show or hide the same tagged view.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.glide.GlideRequests;

/**
 * Draws the app's logo loader image, optionally blurred and tinted, as a placeholder behind a view's content.
 */
public class BlurUtils {
    /**
     * Marks the placeholder view so later calls find and reuse it instead of adding another.
     */
    private static final String PLACEHOLDER_TAG = "BlurUtils.placeholder";
    /**
     * Key passed to LocalCache.getCacheImageItem for the logo image.
     */
    private static final String LOGO_LOADER_KEY = "logo_loader";

    private static ImageView getPlaceholder(View view, int width, int height) {
        // findViewWithTag also searches descendants, so a placeholder added earlier is reused and
        // only resized to the new width and height.
        ImageView placeholder = (ImageView) view.findViewWithTag(PLACEHOLDER_TAG);
        // Only a ViewGroup can receive a new placeholder; any other view without one gets null,
        // and applyPlaceholder then does nothing.
        if (placeholder == null && view instanceof ViewGroup) {
            placeholder = new ImageView(view.getContext());
            placeholder.setTag(PLACEHOLDER_TAG);
            // CENTER_CROP fills the given size without distortion, and insertion at index 0 makes
            // the placeholder draw behind the container's existing children.
            placeholder.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((ViewGroup) view).addView(placeholder, 0, new ViewGroup.LayoutParams(width, height));
        } else if (placeholder != null) {
            ViewGroup.LayoutParams layoutParams = placeholder.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            placeholder.setLayoutParams(layoutParams);
        }
        return placeholder;
    }

    private static void applyPlaceholder(GlideRequests glideRequests, View view, int width, int height, int tintColor, float tintAlpha, final boolean blur) {
        final ImageView placeholder = getPlaceholder(view, width, height);
        if (placeholder == null) {
            return;
        }

        if (tintAlpha > 0) {
            // The tint alpha is tintAlpha scaled by the colour's own alpha: 0x80FFFFFF with
            // tintAlpha 1 gives 128/255, which withAlpha rounds back to 128. SRC_ATOP tints only
            // the image's non-transparent pixels.
            placeholder.setColorFilter(ColorUtils.withAlpha(tintColor, tintAlpha * (tintColor >>> 24) / 255f), PorterDuff.Mode.SRC_ATOP);
        } else {
            // A zero tint removes any filter left on the reused placeholder by an earlier call.
            placeholder.clearColorFilter();
        }

        // The larger side is the size requested from the cache.
        int size = Math.max(width, height);
        glideRequests.asBitmap()
                .load(LocalCache.getCacheImageItem(LOGO_LOADER_KEY, size))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Blurring runs on each delivered bitmap; the placeholder captured here is
                        // the one resolved for this call.
                        placeholder.setImageBitmap(blur ? BitmapUtils.Effects.blur(resource) : resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable drawable) {
                        // When Glide clears the load the image is dropped, so the placeholder
                        // stops showing a bitmap Glide may reuse.
                        placeholder.setImageDrawable(null);
                    }
                });
    }

    public static void applyBlur(GlideRequests glideRequests, View view, int width, int height) {
        // Blurred logo with no tint.
        applyPlaceholder(glideRequests, view, width, height, 0, 0, true);
    }

    public static void blur(GlideRequests glideRequests, View view, int width, int height) {
        applyBlur(glideRequests, view, width, height);
    }

    public static void blurBackground(GlideRequests glideRequests, View view, int width, int height) {
        applyBlur(glideRequests, view, width, height);
    }

    public static void applyBlur(GlideRequests glideRequests, View view, int width, int height, int tintColor, float tintAlpha, boolean shadow) {
        applyPlaceholder(glideRequests, view, width, height, tintColor, tintAlpha, true);
    }

    public static void applyThumbnailBackground(GlideRequests glideRequests, View view, int width, int height, int tintColor, float tintAlpha, boolean shadow) {
        applyBlur(glideRequests, view, width, height, tintColor, tintAlpha, shadow);
    }

    public static void applyBannerBackground(GlideRequests glideRequests, View view, int width, int height, int tintColor) {
        // tintAlpha 1 applies the tint at the tint colour's own alpha.
        applyBlur(glideRequests, view, width, height, tintColor, 1f, false);
    }

    public static void showLoadingPlaceholder(GlideRequests glideRequests, ViewGroup view, int width, int height, int tintColor) {
        // Unblurred logo, tinted at the colour's own alpha.
        applyPlaceholder(glideRequests, view, width, height, tintColor, 1f, false);
    }

    public static void bindPlaceholder(GlideRequests glideRequests, View view, int width, int height) {
        // Unblurred logo with no tint.
        applyPlaceholder(glideRequests, view, width, height, 0, 0, false);
    }

    public static void setVisibility(View view, int visibility) {
        // Does nothing when the view is null or has no placeholder yet.
        View placeholder = view != null ? view.findViewWithTag(PLACEHOLDER_TAG) : null;
        if (placeholder != null) {
            placeholder.setVisibility(visibility);
        }
    }

    public static void setBackgroundVisibility(View view, int visibility) {
        setVisibility(view, visibility);
    }

    public static void setPlaceholderVisibility(View view, int visibility) {
        setVisibility(view, visibility);
    }
}
