/*
 * A ViewPager adapter with one page per row of a CarouselTableHandler. A new page shows the cached
 * large image, or else the row's small thumbnail. When a page becomes primary, its large image
 * from the parsed content loads behind a spinner. currentView and currentPosition track the
 * primary page, so refreshItem can redraw it when content arrives later. release preloads images
 * and then clears the context, view and handler references; after that, calls that read the table
 * handler will fail.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;

import java.net.URL;

public class CarouselTableAdapter extends PagerAdapter {

	private Context context;

	private View.OnClickListener clickListener = null;

	private View currentView = null;
	private int currentPosition = -1;

	private int imageWidth;

	private CarouselTableHandler tableHandler;

	public CarouselTableAdapter(Context context, CarouselTableHandler handler, int width, int height) {
		this.context = context;
		this.tableHandler = handler;
		this.imageWidth = width;
	}

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Release the page's view before removing it.
        ViewUtils.recycleView((View)object);
		container.removeView((ViewGroup) object);
	}

	private String getItemImageUrl(int position) {
		CarouselContentHandler handler = tableHandler.getItemContent(position);
		// Yields null until the row's content exists and has data, so callers fall back or skip
		// loading.
		URL thumbnailUrl = handler != null && handler.hasData() ? handler.images.getOptimalUrl(-1, 0, null) : null;
		return thumbnailUrl != null ? thumbnailUrl.toString() : null;
	}

	private void loadLargeImage(View view, String itemImageUrl) {
		final Context ctx = context;

		final View spinner = view.findViewById(R.id.loading_spinner);
		ImageView largeImage = (ImageView) view.findViewById(R.id.carousel_image_large);

		// Skip loading if the view's tag already holds this URL.
		if (itemImageUrl != null && !itemImageUrl.equals((String) largeImage.getTag())) {
			// The tag check keeps a page that already shows this URL from reloading and flashing
			// the spinner on each setPrimaryItem.
			spinner.setVisibility(View.VISIBLE);
			ImageLoader.loadImageWithListener(largeImage, itemImageUrl, true, new ImageLoader.ImageLoadListener() {
				@Override
				public void onLoadFinished(ImageView imageView, boolean loaded) {
					ViewUtils.setVisible(spinner, false, ctx);
				}

				@Override
				public void onLoadStarted(ImageView imageView) {

				}
			});
		}
	}

	private void preloadImages() {
		// Preloads at imageWidth, not at the thumbnail size used in instantiateItem.
		for (int i = 0; i < tableHandler.tableRows.size(); i++) {
			CarouselContentHandler contentHandler = tableHandler.getItemContent(i);
			if (contentHandler != null && contentHandler.hasData()) {
				URL imgUrl = contentHandler.images.getOptimalUrl(imageWidth, 0, null);
				ImageLoader.preload(imgUrl.toString());
			}
		}
	}

	@Override
	public int getCount() {
		return tableHandler.tableRows.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d("CarouselTableAdapter", "instantiateItem(" + position + ")");

		TableRow tableRow = tableHandler.tableRows.get(position);
		// Row numbers are one-based, so page 0 is labelled "1".
		tableRow.setPosition(Integer.toString(position + 1)); // Duct tape to
																// include the
																// item number

		View v = ViewUtils.inflate(
				R.layout.table_carousel_item, null, context);

        container.addView(v);

		ImageView image = (ImageView) v.findViewById(R.id.carousel_image_large);
		image.setOnClickListener(clickListener);
		String itemImageUrl = getItemImageUrl(position);
		// If the large image is cached it is shown at once; otherwise the row's thumbnail, sized
		// to small_carousel_thumbnail_width, stands in until setPrimaryItem loads the large one.
		if (itemImageUrl == null || !ImageLoader.isCached(itemImageUrl)) {
			int size = (int) context.getResources().getDimension(R.dimen.small_carousel_thumbnail_width);
			itemImageUrl = tableRow.getOptimalUrl(size, 0, null).toString();
			CarouselContentHandler handler = tableHandler.getItemContent(position);
			// The spinner shows only when content exists but has no data yet; a null handler gets
			// no spinner.
			if (handler != null && !handler.hasData()) {
				v.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
			}
		}
		ImageLoader.loadImage(image, itemImageUrl, true);

		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		
		// The page object returned by instantiateItem is the inflated view itself, so identity
		// comparison is enough.
		return view == (ViewGroup)object;
	}

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Kept so refreshItem can redraw this page when its content finishes loading.
        currentView = (ViewGroup) object;
		currentPosition = position;
		String itemImageUrl = getItemImageUrl(position);
		loadLargeImage(currentView, itemImageUrl);
		super.setPrimaryItem(container, position, object);
    }

    public void refreshItem(int position) {
		// Re-draw image if the page contains newly-loaded content.
		if (position == currentPosition && currentView != null) {
			String itemImageUrl = getItemImageUrl(position);
			loadLargeImage(currentView, itemImageUrl);
		}
    }

	public void release() {
		// Must run before tableHandler is cleared, since it reads the rows.
		preloadImages();
		context = null;
        currentView = null;
		tableHandler = null;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) { }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
