/*
 * ImageView that can crop its drawable to fill the view around a focal point chosen by
 * android:gravity, and round the corners of bitmaps set on it. Gravity is read once in the
 * constructor, which sets the focus fractions and switches to matrix scaling. When gravity is set,
 * setFrame and onLayout then rebuild the image matrix. Rounding only affects bitmaps passed to
 * setImageBitmap after setCornerRadius.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.lanmetra.util.BitmapUtils;

public class BetterImageView extends ImageView {

    /**
     * Checked only in setImageBitmap, so changing it does not reprocess an image already shown.
     */
    private double cornerRadius = 0.0;
    private int gravity = Gravity.NO_GRAVITY;

    /**
     * Fractions from 0 to 1 of the cropped-off overflow kept before the visible area: 0 pins the
     * left or top edge, 1 the right or bottom, 0.5 centres.
     */
    private float focusX = 0f;
    private float focusY = 0f;

    public BetterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readGravityAttributes(context, attrs, 0);
    }

    private void readGravityAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            int[] gravityAttrs = new int[] {android.R.attr.gravity};
            TypedArray a = context.obtainStyledAttributes(attrs, gravityAttrs, defStyleAttr, 0);

            // Default 0 equals Gravity.NO_GRAVITY, so without the attribute the view behaves like
            // a plain ImageView.
            gravity = a.getInt(0, 0);
            if (gravity != Gravity.NO_GRAVITY)
                applyGravity();

            a.recycle();
        }
    }

    private void applyGravity() {
        // Only these exact values match. A combined value such as LEFT|TOP matches no case, leaves
        // the focus at (0,0), and still switches to matrix scaling.
        switch (gravity) {
            case Gravity.LEFT:
                setFocus(0f, 0.5f);
                break;
            case Gravity.RIGHT:
                setFocus(1f, 0.5f);
                break;
            case Gravity.TOP:
                setFocus(0.5f, 0);
                break;
            case Gravity.BOTTOM:
                setFocus(0.5f, 1f);
                break;
            case Gravity.CENTER:
                setFocus(0.5f, 0.5f);
                break;
        }
        // MATRIX makes the view draw with the matrix built in updateImageMatrix rather than its
        // own scaling.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    private void setFocus(float focusX, float focusY) {
        this.focusX = focusX;
        this.focusY = focusY;
    }

    private void updateImageMatrix() {
        int drawableWidth = null != getDrawable() ? this.getDrawable().getIntrinsicWidth() : 0;
        int drawableHeight = null != getDrawable() ? this.getDrawable().getIntrinsicHeight() : 0;
        // Stops when there is no drawable or a zero intrinsic size, which would otherwise divide
        // by zero below.
        if (drawableWidth == 0 || drawableHeight == 0)
            return;

        int viewWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int viewHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();

        // Cross-multiplied aspect comparison, true when the drawable is relatively wider than the
        // view. Scaling by height then fills the view and crops width, and otherwise width fills
        // and height is cropped.
        boolean widthScaled = drawableWidth * viewHeight > viewWidth * drawableHeight;
        float newScale;
        if (widthScaled)
            newScale = (float)viewHeight / (float)drawableHeight;
        else
            newScale = (float)viewWidth / (float)drawableWidth;

        float cropWidth = (float)viewWidth / newScale;
        float cropHeight = (float)viewHeight / newScale;

        // Example: drawable 200x100, view 100x100. Scale is 1, crop is 100x100, and focusX 0.5
        // gives originX 0.5*(200-100)=50, keeping the middle.
        float originX = focusX * (drawableWidth - cropWidth);
        float originY = focusY * (drawableHeight - cropHeight);

        RectF mappedRect = new RectF(originX, originY, originX+cropWidth, originY+cropHeight);
        RectF viewRect = new RectF(0,0, viewWidth, viewHeight);
        Matrix newMatrix = getImageMatrix();
        // Both rectangles share an aspect ratio, so FILL yields a uniform scale plus translation.
        newMatrix.setRectToRect(mappedRect, viewRect, Matrix.ScaleToFit.FILL);
        setImageMatrix(newMatrix);
    }

    /**
     * Returns the corner radius applied to bitmaps.
     * @return the corner radius, 0 being no rounding
     */
    public double getCornerRadius() {
        return cornerRadius;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputes with the final size, because setFrame runs its update before the new frame is
        // applied.
        if (gravity != Gravity.NO_GRAVITY)
            updateImageMatrix();
    }

    /**
     * Sets the corner radius to apply to bitmaps set on this view.
     * @param cornerRadius the corner radius, 0 being no rounding
     */
    public void setCornerRadius(double cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Runs before super.setFrame, so getWidth and getHeight still report the previous frame
        // here.
        if (gravity != Gravity.NO_GRAVITY)
            updateImageMatrix();
        return super.setFrame(l, t, r, b);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (cornerRadius > 0d) {
            // Transparent background keeps any colour from showing behind the cut-off corners.
            setBackgroundColor(Color.TRANSPARENT);
            bm = BitmapUtils.Companion.roundCorners(bm, this.getWidth(), this.getHeight(), cornerRadius);
        }

        super.setImageBitmap(bm);
    }
}
