/*
 * A horizontal toolbar that builds four checkable buttons in code, for bold, italic, numbered list
 * and bulleted list. Each button is tinted so its drawable shows the tint color when checked and
 * black when not. Taps reach a delegate only as the tapped view's id, and the caller keeps checked
 * states in sync by passing the same ids to setButtonChecked.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;

import androidx.core.graphics.drawable.DrawableCompat;

public class RichTextToolbar extends LinearLayout implements View.OnClickListener
{
	/*
	 * Constructors
	 */
	public RichTextToolbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initButtons();
	}

	/*
	 * Fields
	 */
	private int tintColor = -1;

	/*
	 * Data
	 */
	private ToolbarDelegate delegate = null;

	/*
	 * Initialization
	 */
	private void initButtons()
	{
		int buttonSize = (int)getResources().getDimension(R.dimen.toolbar_item_size);
		int buttonMargin = (int)getResources().getDimension(R.dimen.toolbar_item_margin);
		// One params object is shared by all four buttons: square at the toolbar item size,
		// centered, with equal left and right margins.
		LayoutParams defaultLayoutParams = new LayoutParams(buttonSize, buttonSize);
		defaultLayoutParams.gravity = Gravity.CENTER;
		defaultLayoutParams.rightMargin = buttonMargin;
		defaultLayoutParams.leftMargin = buttonMargin;

		CheckableFrameLayout boldLayout = new CheckableFrameLayout(getContext());
		boldLayout.setBackgroundResource(0);
		boldLayout.setId(R.id.button_bold);
		boldLayout.setOnClickListener(this);
		applyButtonDrawable(boldLayout, R.drawable.button_bold_selector);
		addView(boldLayout, defaultLayoutParams);

		CheckableFrameLayout italicLayout = new CheckableFrameLayout(getContext());
		italicLayout.setLayoutParams(defaultLayoutParams);
		italicLayout.setBackgroundResource(0);
		italicLayout.setId(R.id.button_italic);
		italicLayout.setOnClickListener(this);
		applyButtonDrawable(italicLayout, R.drawable.button_italic_selector);
		addView(italicLayout, defaultLayoutParams);

		CheckableFrameLayout numberedListLayout = new CheckableFrameLayout(getContext());
		numberedListLayout.setLayoutParams(defaultLayoutParams);
		numberedListLayout.setBackgroundResource(0);
		numberedListLayout.setId(R.id.button_numberedlist);
		numberedListLayout.setOnClickListener(this);
		applyButtonDrawable(numberedListLayout, R.drawable.button_numberedlist_selector);
		addView(numberedListLayout, defaultLayoutParams);

		CheckableFrameLayout bulletedListLayout = new CheckableFrameLayout(getContext());
		bulletedListLayout.setLayoutParams(defaultLayoutParams);
		bulletedListLayout.setBackgroundResource(0);
		bulletedListLayout.setId(R.id.button_bulletedlist);
		bulletedListLayout.setOnClickListener(this);
		applyButtonDrawable(bulletedListLayout, R.drawable.button_bulletedlist_selector);
		addView(bulletedListLayout, defaultLayoutParams);
	}

	private void applyButtonDrawable(CheckableFrameLayout buttonLayout, int drawableResId)
	{
		buttonLayout.setBackgroundResource(drawableResId);

		if (tintColor == -1)
		{
			tintColor = ApplicationInstance.getRootInstance().getTintColor();

			// A zero color, or one that ColorUtils finds does not contrast with white, is replaced
			// by black.
			if (tintColor == 0 || !ColorUtils.isContrasting(tintColor, Color.WHITE))
			{
				// fall back to black when there is no usable tint color
				tintColor = Color.BLACK;
			}
		}

		// States are matched in order: the first row matches a checked button, and the second,
		// whose negated id means the state is absent, matches every unchecked one.
		ColorStateList tintColorStateList = new ColorStateList(new int[][] {
			new int[] { android.R.attr.state_checked, },
			new int[] { -android.R.attr.state_checked, }, },
			new int[] { tintColor, Color.BLACK, }
		);

		// The background is wrapped so the tint list can be applied through the compat wrapper,
		// and the wrapped drawable then becomes the background.
		Drawable tempDrawable = DrawableCompat.wrap(buttonLayout.getBackground());
		DrawableCompat.setTintList(tempDrawable, tintColorStateList);
		buttonLayout.setBackground(tempDrawable);
	}

	/*
	 * Public Methods
	 */
	private void setViewChecked(View v, boolean isChecked)
	{
		// An id that resolves to no view, or to a view that is not checkable, is ignored.
		if (!(v instanceof CheckableFrameLayout)) return;
		((CheckableFrameLayout)v).setChecked(isChecked);
	}

	public void setButtonChecked(int viewId, boolean isChecked)
	{
		setViewChecked(this.findViewById(viewId), isChecked);
	}

	/*
	 * OnClickListener Implementation
	 */
	@Override
	public void onClick(View v)
	{
		if (delegate != null)
		{
			// The delegate receives the clicked view's id, which is one of the button ids set in
			// initButtons.
			delegate.onToolbarButtonClick(v.getId());
		}
	}

	/*
	 * Getters / Setters
	 */
	public void setDelegate(ToolbarDelegate delegate)
	{
		this.delegate = delegate;
	}

	/*
	 * Interfaces
	 */
	public interface ToolbarDelegate
	{
		void onToolbarButtonClick(int buttonResourceId);
	}
}
