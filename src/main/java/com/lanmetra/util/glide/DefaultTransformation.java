/*
 * Glide transformation that caps a bitmap's size using MemoryModeManager.clampToSafeSize. When the
 * clamped size equals the source size, the source is returned as is; otherwise a filtered, scaled
 * copy is made. The class holds no state, so every instance is equal and the cache keys depend
 * only on ID.
 */
package com.lanmetra.util.glide;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.lanmetra.util.MemoryModeManager;

import java.security.MessageDigest;

/**
 * Default transformation: scales bitmaps down to the size allowed by the current memory mode.
 */
public class DefaultTransformation extends BitmapTransformation {

    private static final String ID = "com.lanmetra.util.glide.DefaultTransformation";

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Point size = MemoryModeManager.getInstance().clampToSafeSize(new Point(toTransform.getWidth(), toTransform.getHeight()));
        // Returning the same bitmap lets Glide keep the original resource instead of wrapping a
        // new one.
        if (size.x == toTransform.getWidth() && size.y == toTransform.getHeight()) {
            return toTransform;
        }
        return Bitmap.createScaledBitmap(toTransform, size.x, size.y, true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DefaultTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
    }
}
