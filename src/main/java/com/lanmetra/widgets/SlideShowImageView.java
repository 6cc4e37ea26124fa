/*
 * Shows a list of bitmaps as slides in an ImageSwitcher holding two full-size ImageViews,
 * crossfading between them. Each change the observable bitmap list reports calls refresh, which
 * shows the first bitmap once the list has one item and starts the timer once it has two. Each
 * advance loads the next bitmap into whichever view is off screen and then flips to it, so only
 * two views are ever used. A Handler re-posts the timer every 10 seconds, and window attach and
 * detach cancel and re-post it.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanmetra.util.ObservableList;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * A view that displays image slides with simple crossfade animations. Automatically advances through all of the slides
 * every 10 seconds.
 */
public class SlideShowImageView extends RelativeLayout implements Observer
{
	/*
	 * Constructors
	 */
	public SlideShowImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Fade in and fade out get the same 1100 ms duration, so the outgoing and incoming slides
		// overlap as a crossfade.
		Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		in.setDuration(1100);
		Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		out.setDuration(1100);

		this.imageSwitcher = new ImageSwitcher(context);
		this.imageSwitcher.setInAnimation(in);
		this.imageSwitcher.setOutAnimation(out);
		this.bitmaps = new ObservableList<Bitmap>();
		this.bitmaps.addObserver(this);

		firstImage = new ImageView(context);
		firstImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		secondImage = new ImageView(context);
		secondImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		RelativeLayout.LayoutParams defaultLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		imageSwitcher.addView(firstImage, 0, defaultLayoutParams);
		imageSwitcher.addView(secondImage, 1, defaultLayoutParams);
		// Starting on child 0 makes firstImage the displayed view and secondImage the off-screen
		// one.
		imageSwitcher.setDisplayedChild(0);

		addView(imageSwitcher, defaultLayoutParams);
	}

	/*
	 * Fields
	 */
	private ImageView firstImage;
	private ImageView secondImage;
	private ImageSwitcher imageSwitcher;
	private int currentIndex = 0;
	/**
	 * Keeps the first timer run from advancing, because refresh has just put the second slide off
	 * screen and it should only appear after the first 10 seconds; it is never set back to true.
	 */
	private boolean firstTick = true;
	private Handler handler = new Handler();
	private Runnable autoAdvance = new Runnable()
	{
		@Override
		public void run()
		{
			if (!firstTick)
			{
				advance(true);
			}

			firstTick = false;

			// The runnable re-posts itself, so after one run it keeps firing every 10 seconds
			// until its callbacks are removed.
			handler.postDelayed(this, 10000);
		}
	};

	/*
	 * Data
	 */
	private final ObservableList<Bitmap> bitmaps;

	/*
	 * Private Methods
	 */
	private void refresh()
	{
		// show the first image as soon as it arrives
		if (bitmaps.size() == 1)
		{
			getDisplayedView().setImageBitmap(bitmaps.get(0));
		}

		// once a second image arrives, load it off screen and start the auto-advance timer
		if (bitmaps.size() == 2)
		{
			// The second bitmap goes into the hidden view so that the first timed advance can fade
			// straight to it.
			getOffScreenView().setImageBitmap(bitmaps.get(1));
			autoAdvance.run();
		}
	}

	private ImageView getDisplayedView()
	{
		return imageSwitcher.getCurrentView() != firstImage ? secondImage : firstImage;
	}

	private ImageView getOffScreenView()
	{
		return imageSwitcher.getCurrentView() == firstImage ? secondImage : firstImage;
	}

	/*
	 * Public Methods
	 */
	public void advance(boolean forward)
	{
		// nothing to advance with fewer than two slides
		if (bitmaps.size() < 2)
		{
			currentIndex = 0;
			return;
		}

		// Wraps at both ends: with 3 slides, forward from index 2 gives 3, which becomes 0;
		// backward from 0 gives -1, which becomes 2.
		currentIndex = forward ? currentIndex + 1 : currentIndex - 1;

		if (currentIndex < 0)
		{
			currentIndex = bitmaps.size() - 1;
		}
		else if (currentIndex >= bitmaps.size())
		{
			currentIndex = 0;
		}

		// Whichever direction is asked for, the new bitmap goes into the hidden child and the
		// switcher flips to that child, so the two views simply alternate.
		if (imageSwitcher.getCurrentView() == firstImage)
		{
			secondImage.setImageBitmap(bitmaps.get(currentIndex));
			imageSwitcher.showNext();
		}
		else
		{
			firstImage.setImageBitmap(bitmaps.get(currentIndex));
			imageSwitcher.showPrevious();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// resume the auto-advance timer if it was stopped on detach
		handler.removeCallbacks(autoAdvance);
		// The timer is only re-posted when there are slides to cycle through, and it waits a full
		// interval before the first advance.
		if (bitmaps.size() >= 2)
		{
			handler.postDelayed(autoAdvance, 10000);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		handler.removeCallbacks(autoAdvance);

		super.onDetachedFromWindow();
	}

	/*
	 * Getters / Setters
	 */
	public List<Bitmap> getBitmapCollection()
	{
		// Returns the live observable list rather than a copy, so callers fill the slide show by
		// changing this list.
		return bitmaps;
	}

	/*
	 * Observer Implementation
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		refresh();
	}
}
