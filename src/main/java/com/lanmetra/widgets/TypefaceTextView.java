/*
 * Text view that applies a font loaded from an asset path given in layout attributes and can fade
 * its text out at the right or bottom edge. Fonts are cached in a static table keyed by path, and
 * each view applies its font only once, on creation or on the first non-empty text change. The
 * fade is a gradient shader on the text paint, rebuilt only when a layout pass reports a change
 * and only when the text overflows the view.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ColorUtils;

import java.util.Hashtable;

public class TypefaceTextView extends TextView
{
	/**
	 * Shared by every instance, so each asset font is created only once per process.
	 */
	private static Hashtable<String, Typeface> typefaceCache = new Hashtable<>(3);

	private String assetPath = null;
	private FadingEdge fadingEdge = FadingEdge.NONE;

	public enum FadingEdge
	{
		NONE,
		HORIZONTAL,
		VERTICAL
	}

	public TypefaceTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		// In the layout editor, attributes are skipped and neither a font nor a fade is applied.
		if (isInEditMode()) return;

		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView, defStyle, 0);
			assetPath = a.getString(R.styleable.TypefaceTextView_tf_assetPath);

			if (getText() != null)
			{
				applyTypeface();
			}

			String fadingEdgeStr = a.getString(R.styleable.TypefaceTextView_tf_fadingEdge);
			if (fadingEdgeStr != null)
			{
				try
				{
					// Parsing ignores case and surrounding spaces, so " horizontal" becomes
					// HORIZONTAL; an unknown value leaves the fade at NONE.
					fadingEdge = FadingEdge.valueOf(fadingEdgeStr.trim().toUpperCase());
				}
				catch (Exception ignored)
				{
				}
			}
			a.recycle();
		}
	}

	private void applyTypeface()
	{
		if (assetPath != null)
		{
			Typeface typeface = typefaceCache.get(assetPath);
			if (typeface == null)
			{
				typeface = Typeface.createFromAsset(getContext().getAssets(), assetPath);

				// cache the typeface so we don't need to recreate it every time
				typefaceCache.put(assetPath, typeface);
			}

			setTypeface(typeface);
			// Clearing the path makes later text changes skip this method, so the font is set only
			// once.
			assetPath = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// The shader stays as it was on layout passes with no change, and a new fade mode from
		// setFadingEdge takes effect only on the next changed layout.
		if (fadingEdge != FadingEdge.NONE && changed)
		{
			Shader shader = null;
			int c = getCurrentTextColor();
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();

			if (fadingEdge == FadingEdge.HORIZONTAL)
			{
				float textWidth = getLayout().getLineWidth(0);
				if (textWidth > width)
				{
					int restOfOpacityRange = height;
					int[] gradientColors = new int[] { c, c, ColorUtils.withAlpha(c, 0.0f) };
					// The fade covers the last stretch as wide as the view is tall: with a width
					// of 300 and a height of 40, the text is opaque up to 260/300 (about 0.87) and
					// then fades to transparent.
					float[] gradientPositions = new float[] { 0.0f, (width - restOfOpacityRange) / (float)width, 1.0f };
					shader = new LinearGradient(0, 0, width, 0, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
				}
			}

			if (fadingEdge == FadingEdge.VERTICAL)
			{
				int totalLines = getLineCount();
				// Integer division counts only whole lines: a height of 100 with 10 px padding top
				// and bottom and a line height of 24 gives 80/24 = 3 lines.
				int maxLinesInView = (height - getPaddingTop() - getPaddingBottom()) / getLineHeight();
				if (totalLines > maxLinesInView)
				{
					int[] gradientColors = new int[] { c, c, ColorUtils.withAlpha(c, 0.0f) };
					// Text fades out over the bottom 12% of the view's height.
					float[] gradientPositions = new float[] { 0.0f, 0.88f, 1.0f };
					shader = new LinearGradient(0, 0, 0, height, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
				}
			}

			// set (or reset with null) based on whether or not we really want a fading edge
			this.getPaint().setShader(shader);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		// Only non-empty new text triggers the pending font.
		if (lengthAfter > 0)
		{
			applyTypeface();
		}
	}

	public void setFadingEdge(FadingEdge fadingEdge)
	{
		this.fadingEdge = fadingEdge;
	}
}
