/*
 * Wraps an inflated layout holding a Button and a TextView that always get the same text and size:
 * the button takes clicks and the clickable state, and the text view is drawn with a right-edge
 * fade when its text is wider than this view. Styling attributes are read once at construction,
 * and every draw pass decides again whether the fade is needed.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;

import java.util.Arrays;

public class FadingTextView extends RelativeLayout
{
	/**
	 * Backs isClickable, which reports this field instead of the inherited View flag; it starts
	 * false, so styled inflation leaves the button non-clickable until setClickable(true) is
	 * called.
	 */
	private boolean clickable = false;
	private Button button = null;
	private TextView textView = null;

	/*
	 * Constructors
	 */
	public FadingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context, attrs, 0);
	}

	/*
	 * Initialization
	 */
	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		View v = View.inflate(getContext(), R.layout.fadingtextview_widget, null);
		button = (Button)v.findViewById(R.id.button);
		textView = (TextView)v.findViewById(com.lanmetra.thechurchapp.resources.R.id.text);

		// try to apply styling if attributes were provided
		if (attrs != null)
		{
			int[] attrsArray = new int[] {
				android.R.attr.text,
				android.R.attr.textColor,
				android.R.attr.textSize
			};
			// obtainStyledAttributes needs the ids in ascending order, and getIndex returns a
			// position in this sorted array, which is why the switch maps it back through
			// attrsArray.
			Arrays.sort(attrsArray);
			TypedArray a = getContext().obtainStyledAttributes(attrs, attrsArray, 0, defStyle);

			int n = a.getIndexCount();
			for (int i = 0; i < n; ++i)
			{
				int attr = a.getIndex(i);

				switch (attrsArray[attr])
				{
					case android.R.attr.textSize:
						// The size is already resolved to pixels, so applying it with the pixel
						// unit avoids scaling it a second time.
						setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(attr, 0));
						break;
					case android.R.attr.textColor:
						textView.setTextColor(a.getColor(attr, 0));
						break;
					case android.R.attr.text:
						setText(a.getString(attr));
						break;
				}
			}
			a.recycle();

			setClickable(clickable);
		}

		this.addView(v);
	}

	/*
	 * Public Methods
	 */
	public void setTextSizeWithUnit(int unit, float size)
	{
		button.setTextSize(unit, size);
		textView.setTextSize(unit, size);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if (textView != null)
		{
			String text = textView.getText().toString();
			int width = getMeasuredWidth();
			float textWidth = textView.getPaint().measureText(text);
			if (textWidth > width)
			{
				int restOfOpacityRange = getResources().getDimensionPixelSize(R.dimen.action_bar_title_fadingedge_width);
				int c = textView.getCurrentTextColor();
				int[] gradientColors = new int[] { c, c, ColorUtils.withAlpha(c, 0.0f) };
				// The color stays opaque up to the middle stop and then ramps to transparent at
				// the right edge; for example, width 400 and a fade width of 40 put the middle
				// stop at 360 / 400 = 0.9.
				float[] gradientPositions = new float[] { 0.0f, (width - restOfOpacityRange) / (float)width, 1.0f };
				Shader textShader = new LinearGradient(0, 0, width, 0, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
				textView.getPaint().setShader(textShader);
			}
			else
			{
				// Clearing the shader keeps a fade from an earlier pass from lingering once the
				// text fits again.
				textView.getPaint().setShader(null);
			}
		}

		// Runs after the shader is chosen, so the child text in this same pass is drawn with it.
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean isClickable()
	{
		return clickable;
	}

	@Override
	public void setClickable(boolean clickable)
	{
		this.clickable = clickable;
		ViewUtils.applyClickable(button, clickable);

		button.setClickable(clickable);
	}

	public void setForegroundColor(int foregroundColor)
	{
		textView.setTextColor(foregroundColor);
		ViewUtils.applyForegroundColor(button, foregroundColor);
	}

	@Override
	public void setOnClickListener(OnClickListener l)
	{
		button.setOnClickListener(l);
	}

	public void setText(String text)
	{
		button.setText(text);
		textView.setText(text);
	}

	public void setTextSize(float size)
	{
		button.setTextSize(size);
		textView.setTextSize(size);
	}
}
