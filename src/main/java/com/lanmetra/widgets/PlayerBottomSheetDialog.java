/*
 * A bottom sheet dialog for media playback that enables the playback manager's previous control
 * while the dialog is attached or shown, and disables it on detach. On creation its window width
 * is capped at the smaller of the configured maximum sheet width and the screen width. When shown,
 * it sets a state on the behavior of the sheet found by the design bottom sheet id.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.DeviceUtils;

public class PlayerBottomSheetDialog extends BottomSheetDialog implements DialogInterface.OnShowListener
{
	/*
	 * Constructors
	 */
	public PlayerBottomSheetDialog(Context context)
	{
		super(context);

		setOnShowListener(this);
	}

	/*
	 * View Lifecycle
	 */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		MediaPlaybackManager.getInstance().setPreviousEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// limit the dialog width to the bottom sheet's maximum width
		Window window = getWindow();
		if (window != null)
		{
			int bottomSheetWidth = (int)TheChurchApp.getAppContext().getResources().getDimension(R.dimen.bottom_sheet_max_width);
			int deviceWidth = (int)DeviceUtils.getScreenWidth();
			// For example, a 600 px maximum on a 400 px wide screen gives a 400 px wide window,
			// and the height fills the parent.
			window.setLayout(Math.min(bottomSheetWidth, deviceWidth), WindowManager.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		MediaPlaybackManager.getInstance().setPreviousEnabled(false);
	}

	/*
	 * DialogInterface.OnShowListener Implementation
	 */
	@Override
	public void onShow(DialogInterface dialog)
	{
		MediaPlaybackManager.getInstance().setPreviousEnabled(true);

		BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from((View)findViewById(R.id.design_bottom_sheet));
		bottomSheetBehavior.setState(3);
	}
}
