/*
 * Drawable that draws an icon and, when the count is positive, a red circle with the count in
 * white over its top-right corner. Bounds, alpha, color filter and tint are passed to the icon.
 * Alpha also reaches both badge paints, while the filter and tint leave the badge colors as set.
 */
package com.lanmetra.widgets;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Toolbar icon with an unread-count badge in its top-right corner.
 */
public class BadgeDrawable extends Drawable {

    private static final int MAX_COUNT = 99;

    private final Drawable icon;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int badgeCount = 0;

    public BadgeDrawable(int drawableRes) {
        // mutate gives this icon its own state, so alpha and tint set here do not change other
        // drawables loaded from the same resource.
        icon = ContextCompat.getDrawable(TheChurchApp.getAppContext(), drawableRes).mutate();

        badgePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBadgeCount(int count) {
        badgeCount = count;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        icon.draw(canvas);

        if (badgeCount <= 0) {
            return;
        }

        Rect bounds = getBounds();
        // The radius is a quarter of the smaller side, so the circle touches the top and right
        // edges. In 48x48 bounds at the origin, the radius is 12 and the center is (36,12).
        float radius = Math.min(bounds.width(), bounds.height()) / 4f;
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);

        // Counts above 99 show as 99+. One-character text is drawn larger: with radius 12 it is
        // 16.8, against 13.2 for longer text.
        String text = badgeCount > MAX_COUNT ? MAX_COUNT + "+" : String.valueOf(badgeCount);
        textPaint.setTextSize(radius * (text.length() > 1 ? 1.1f : 1.4f));
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The text is centered horizontally by its alignment and lowered by half its measured
        // height so that it sits around the circle's center.
        canvas.drawText(text, centerX, centerY + textBounds.height() / 2f, textPaint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        icon.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        icon.setAlpha(alpha);
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        icon.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public void setTintList(ColorStateList tint) {
        icon.setTintList(tint);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
