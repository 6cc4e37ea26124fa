/*
 * Shows a full-screen paged carousel with a horizontal strip of thumbnails below it, and keeps the
 * two in step. Selecting a page scrolls the strip, moves the indicator and loads that item's
 * description; tapping a thumbnail jumps the pager to its page. onCreateView records the display
 * size and registers the page listener, and initializeContent must run after it to build the
 * adapter and the thumbnails from that size. The "chrome" (description, thumbnail strip and, in a
 * FullscreenFragmentActivity, the action bar) hides when the user starts dragging and toggles when
 * a page is tapped. The showChrome field tracks its current state.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;

public class CarouselTableFragment extends HandlerFragment
{
	// Fields
	private static final String TAG = "CarouselTableFragment";
	/**
	 * Current chrome state; toggleChrome flips whatever this holds, so every change must go
	 * through showChrome(boolean).
	 */
	private boolean showChrome = true;
	/**
	 * Display width in pixels, set in onCreateView. It is the page width and the reference for
	 * centring thumbnails, and stays 0 until onCreateView runs.
	 */
	private int largeCarouselWidth;
	private int largeCarouselHeight;

	// Constructors
	@SuppressLint("ValidFragment")
	public CarouselTableFragment(CarouselTableHandler handler)
	{
		super(handler);
	}
	public CarouselTableFragment()
	{

	}

	// Properties
	@Override public int getBackgroundResourceId()
	{
		return R.color.carousel_background;
	}
	@Override public int getLayoutResourceId()
	{
		return R.layout.table_carousel;
	}
	
	// Private methods
	private ImageView createSmallCarouselThumbnail(int width, int height, int marginLeft, int marginTop, int marginRight, int marginBottom)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		
		ImageView imageView = new ImageView(getActivity());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(lp);
		
		return imageView;
	}
	
	/**
	 * The container carries the border and only horizontal margins: the spacing between
	 * thumbnails, or the end padding for the first and last ones.
	 */
	private ViewGroup createSmallCarouselThumbnailContainer(int width, int height, int marginLeft, int marginRight)
	{
		ViewGroup imageContainer = new LinearLayout(getActivity());
		imageContainer.setBackgroundResource(R.drawable.small_carousel_image_border);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		lp.setMargins(marginLeft, 0, marginRight, 0);
		imageContainer.setLayoutParams(lp);
		
		return imageContainer;
	}
	
	/**
	 * Dragging only hides the chrome; nothing here shows it again when scrolling settles, so only
	 * a page tap brings it back.
	 */
	private OnPageChangeListener getOnPageChangeListener()
	{
		return new OnPageChangeListener()
		{
			@Override public void onPageScrollStateChanged(int state)
			{
				if (state == ViewPager.SCROLL_STATE_DRAGGING)
				{
					showChrome(false);
				}
			}
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}
			@Override public void onPageSelected(int position)
			{
				updateUIWithPhotoDetail(position);
				setCurrentImageInSmallCarousel(position);
			}
		};
	}
	
	/**
	 * Jumps without animation. When the page actually changes, ViewPager then calls
	 * onPageSelected, which moves the strip and indicator.
	 */
	private OnClickListener getSmallCarouselImageOnClickListener(final ViewPager largeCarouselViewPager, final int position)
	{
		return new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				largeCarouselViewPager.setCurrentItem(position, false);
			}
		};
	}
	
	/**
	 * The margin is in the indicator's RelativeLayout coordinates; setCurrentImageInSmallCarousel
	 * computes it so the indicator sits centred on the selected thumbnail.
	 */
	private void repositionSmallCarouselIndicator(int leftMargin)
	{
		ImageView indicator = (ImageView) findViewById(R.id.small_carousel_indicator);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
		lp.leftMargin = leftMargin;
	}
	
	private void setCurrentImageInSmallCarousel(int position)
	{
		HorizontalScrollView smallCarouselViewPager = (HorizontalScrollView) findViewById(R.id.small_carousel_container);
		ViewPager largeCarouselViewPager = (ViewPager) findViewById(R.id.large_carousel);
		
		int smallCarouselImageWidth = (int) getResources().getDimension(R.dimen.small_carousel_thumbnail_width);
		int smallIndicatorImageWidth  = (int) getResources().getDimension(R.dimen.small_carousel_indicator_width);
		int smallCarouselImageHeight = (int) getResources().getDimension(R.dimen.small_carousel_thumbnail_height);
		int spaceBetweenSmallCarouselImages = (int) getResources().getDimension(R.dimen.small_carousel_thumbnail_left_margin);
		
		// This is the x of the centre of thumbnail `position` within the strip. Thumbnail 0 starts
		// at W/2 - w/2, and each later one adds spacing plus width. Example: W=1080, w=100,
		// spacing=10, position=2 gives 540-50+20+250 = 760.
		int scrollLeft = this.largeCarouselWidth / 2 - smallCarouselImageWidth / 2 + spaceBetweenSmallCarouselImages * position + (smallCarouselImageWidth * position + smallCarouselImageWidth / 2);
		// Centres the indicator over that thumbnail even though it is wider. Continuing the
		// example with an indicator width of 120: 760-50-10 = 700, spanning 700 to 820 around the
		// centre at 760.
		int indicatorLeft = scrollLeft - smallCarouselImageWidth / 2 - (smallIndicatorImageWidth - smallCarouselImageWidth) / 2;
		
		// Subtracting half the display width brings the thumbnail's centre to the middle of the
		// screen (760-540 = 220 in the example). The y argument is always 0, so only horizontal
		// scrolling happens.
		smallCarouselViewPager.smoothScrollTo(scrollLeft -  (largeCarouselWidth / 2),  smallCarouselImageHeight -  smallCarouselImageHeight );
		repositionSmallCarouselIndicator(indicatorLeft);
	}
	
	private void setupLargeCarouselAdapter()
	{
		// The adapter sizes pages to the display; tapping any page toggles the chrome.
		CarouselTableAdapter largeCarouselPagerAdapter = new CarouselTableAdapter(getActivity(), (CarouselTableHandler)handler, this.largeCarouselWidth, this.largeCarouselHeight);
		largeCarouselPagerAdapter.setClickListener(new OnClickListener()
		{
			@Override public void onClick(View v) {
				// Tapping a page toggles chrome visibility.
				toggleChrome();
			}	
		});
		ViewPager largeCarouselViewPager = (ViewPager) findViewById(R.id.large_carousel);
		largeCarouselViewPager.setAdapter(largeCarouselPagerAdapter);
	}
	
	private void setupSmallCarousel()
	{
		// Local cast of the handler field. tableRows must be non-null here, since the loop reads
		// its size directly.
		final TableHandler handler = (TableHandler)this.handler;
		ViewGroup smallCarousel = (ViewGroup) findViewById(R.id.small_carousel);
		final ViewPager largeCarouselViewPager = (ViewPager) findViewById(R.id.large_carousel);
		
		int smallImageWidth = (int)getResources().getDimension(R.dimen.small_carousel_thumbnail_width);
		int smallImageHeight = (int)getResources().getDimension(R.dimen.small_carousel_thumbnail_height);
		// Padding of half the display minus half a thumbnail (540-50 = 490 in the example). It
		// lets the first thumbnail sit centred at scroll 0 and the last one scroll to the centre.
		int paddingOnLastImage = this.largeCarouselWidth / 2 - smallImageWidth / 2;
		int spaceBetweenSmallImages = (int)getResources().getDimension(R.dimen.small_carousel_thumbnail_left_margin);
		boolean isLastItem = false;
		boolean isFirstItem = true;

		for (int index = 0; index < handler.tableRows.size(); index++)
		{
			TableRow row = handler.tableRows.get(index);
			
			isLastItem = (index == handler.tableRows.size() - 1);
			int marginRight = isLastItem ? paddingOnLastImage : 0;
			// The first item gets the end padding as its left margin and later ones get the normal
			// spacing. A single-row table gets padding on both sides.
			ViewGroup thumbnailContainer = createSmallCarouselThumbnailContainer(smallImageWidth, smallImageHeight, isFirstItem ? paddingOnLastImage : spaceBetweenSmallImages, marginRight);
			ImageView thumbnail = createSmallCarouselThumbnail(smallImageWidth - 2, smallImageHeight - 2, 1, 1, 0, 0);
			thumbnail.setOnClickListener(getSmallCarouselImageOnClickListener(largeCarouselViewPager, index));
			
			thumbnailContainer.addView(thumbnail);
			smallCarousel.addView(thumbnailContainer);
			
			// Asks the row for the URL best suited to the thumbnail width, with height 0.
			ImageLoader.loadImage(thumbnail, row.getOptimalUrl(smallImageWidth, 0, null).toString(), true);
			isFirstItem = false;
		}

		// Syncs the strip and description to page 0 directly, since no page-change event has
		// occurred yet.
		setCurrentImageInSmallCarousel(0);
		updateUIWithPhotoDetail(0);
	}
	
	/**
	 * Updates the flag first, so toggleChrome always sees the latest state. Then it animates the
	 * description and the strip; the action bar is only touched when hosted by
	 * FullscreenFragmentActivity.
	 */
	private void showChrome(boolean shown)
	{
		this.showChrome = shown;
		FragmentActivity activity = getActivity();
		
		ViewUtils.setAnimatedVisibility(findViewById(R.id.description), shown, activity);
		ViewUtils.setAnimatedVisibility(findViewById(R.id.small_carousel_container), shown, activity);
		if (activity instanceof FullscreenFragmentActivity)
		{
			((FullscreenFragmentActivity) activity).setActionBarShown(shown);
		}
	}
	
	private void toggleChrome()
	{
		showChrome(!this.showChrome);
	}
	
	/**
	 * Loads the item's content through the handler and, in the callback, sets the description HTML
	 * and refreshes that page in the adapter so it shows the loaded content. The root view is
	 * captured when the call is made, and the adapter check covers a pager with no adapter set.
	 */
	private void updateUIWithPhotoDetail(final int position)
	{
		final View rootView = contentRootView;
		((CarouselTableHandler) handler).loadItemContent(position, new ContentHandler.OnContentLoadedListener()
		{
			@Override public void onContentLoaded(ContentHandler carouselContent)
			{
				ViewUtils.setHtmlText(rootView, R.id.description, ((CarouselContentHandler) carouselContent).body, false);
				ViewPager largeCarouselViewPager = (ViewPager) rootView.findViewById(R.id.large_carousel);
				CarouselTableAdapter adapter = (CarouselTableAdapter) largeCarouselViewPager.getAdapter();
				if (adapter != null)
				{
					adapter.refreshItem(position);
				}
			}
		});
	}
	
	/**
	 * Order matters: the adapter must exist before setupSmallCarousel, whose call to
	 * updateUIWithPhotoDetail refreshes the adapter's page. Chrome is then forced visible and the
	 * content shown.
	 */
	@Override public void initializeContent()
	{
		setupLargeCarouselAdapter();
		setupSmallCarousel();
		showChrome(true);
		showContent();
	}
	
	/**
	 * The display size taken here feeds every layout calculation above. The page listener is
	 * attached now, before initializeContent sets the adapter.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		setBackgroundResource(getBackgroundResourceId());
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		this.largeCarouselWidth = size.x;
		this.largeCarouselHeight = size.y;
		
		ViewPager largeCarouselViewPager = (ViewPager) findViewById(R.id.large_carousel);
		largeCarouselViewPager.addOnPageChangeListener(getOnPageChangeListener());

	    return v;
	}

	/**
	 * Recycles the pager and strip views, then releases the pager's adapter if one was set, all
	 * before the base class tears the view down.
	 */
	@Override public void onDestroyView()
	{
		ViewPager largeCarouselViewPager =  (ViewPager) findViewById(R.id.large_carousel);
		View smallCarousel = findViewById(R.id.small_carousel);
		View smallCarouselContainer = findViewById(R.id.small_carousel_container);
		ViewUtils.recycleView(largeCarouselViewPager);
		ViewUtils.recycleView(smallCarousel);
		ViewUtils.recycleView(smallCarouselContainer);
		
		CarouselTableAdapter adapter = (CarouselTableAdapter) largeCarouselViewPager.getAdapter();
		if (adapter != null) adapter.release();
		
	    super.onDestroyView();
	}
}
