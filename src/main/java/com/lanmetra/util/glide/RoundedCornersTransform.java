/*
 * Glide transformation that redraws a bitmap inside a rounded rectangle on a pooled ARGB_8888
 * bitmap of the same size. The source is painted through a clamped BitmapShader, so each pixel
 * inside the shape comes from the same coordinates in the source and the area outside is left
 * unpainted. equals, hashCode and the disk key are built from radius and margin.
 */
package com.lanmetra.util.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Clips a bitmap to a rounded rectangle of the given corner radius, inset by the given margin.
 */
public class RoundedCornersTransform extends BitmapTransformation {

    private static final String ID = "com.lanmetra.util.glide.RoundedCornersTransform";

    private final float radius;
    private final int margin;

    public RoundedCornersTransform(Context context, float radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();

        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // Marks the result as having transparency so the cut corners and the margin are not
        // treated as opaque.
        bitmap.setHasAlpha(true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Canvas canvas = new Canvas(bitmap);
        // The margin insets every side: a 200x100 source with margin 8 is drawn within
        // (8,8)-(192,92), with the corner radius applied on both axes.
        canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);
        canvas.setBitmap(null);
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornersTransform && ((RoundedCornersTransform) o).radius == radius && ((RoundedCornersTransform) o).margin == margin;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + Float.floatToIntBits(radius) * 10 + margin;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The float radius is appended in Java's decimal form, such as 12.0, and the margin
        // follows it.
        messageDigest.update((ID + radius + margin).getBytes(CHARSET));
    }
}
