/*
 * Builds a header view that inflates a data-binding layout into itself, binds the first two items
 * of a Header and rebinds them whenever the header's observable item list changes. The first
 * item's icon is loaded through ImageLoader into the shared bitmaps list. When it arrives, the
 * bitmap is blurred into an optional target view and cropped round into the header icon, both on
 * the thread pool. Circle tint, background and scrim colors come from the first item's image
 * color, then the header tint, then the app tint. Instances come from HeaderViewBuilder, whose
 * build() runs inflate() once activity, layout and header are set.
 */
package com.lanmetra.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableList;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BitmapUtils;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cache.LocalCache;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

/**
 * Acts as its own ImageLoader listener, so the loaded icon bitmap comes back through
 * onImageLoaded.
 */
public class HeaderView extends RelativeLayout implements ImageLoader.ImageLoadListener {

    /**
     * Set only when the context is an Activity; inflate() and both async image tasks use it for
     * the inflater and for findViewById.
     */
    private Activity activity = null;

    private int targetViewId;
    private int layoutId;
    /**
     * ImageLoader fills this list, and onImageLoaded reads its first entry.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private Header header = null;
    private ViewDataBinding binding = null;

    /**
     * Held in a field so the registered list callback stays referenced for as long as this view
     * exists.
     */
    private ObservableList.OnListChangedCallback<ObservableList<HeaderItem>> itemsCallback = null;

    /**
     * Collects the settings on one HeaderView before build() inflates it, so inflate() never runs
     * on a half-configured view.
     */
    public static class HeaderViewBuilder {

        HeaderView view = null;

        public HeaderViewBuilder(Context context) {
            view = new HeaderView(context);

            if (view.getContext() instanceof Activity) {
                view.activity = (Activity) view.getContext();
            }
        }

        /**
         * Returns null instead of a view when the context was not an Activity, the layout id is -1
         * or no header was set.
         */
        public HeaderView build() {

            if (view.activity == null
                    || view.layoutId == -1
                    || view.header == null)
                return null;

            return view.inflate();
        }

        public HeaderViewBuilder setTargetViewId(int targetViewId) {
            view.targetViewId = targetViewId;
            return this;
        }

        public HeaderViewBuilder setHeader(Header header) {
            view.header = header;
            return this;
        }

        public HeaderViewBuilder setLayoutId(int layoutId) {
            view.layoutId = layoutId;
            return this;
        }
    }

    public HeaderView(Context context) {
        super(context);
    }

    /**
     * Asks the first item's ImageSet for the spec that best fits the icon size and returns its
     * color string. Returns null when there is no first item or it has no images.
     */
    private String getAverageColorHex() {
        HeaderItem item = getHeaderItem(0);
        ImageSet image = item != null ? item.images : null;

        if (image != null) {
            return image.getOptimalImageSpec(getIconSize(), 0, null).color;
        }

        return null;
    }

    private int getIconSize() {

        return (int) getResources().getDimension(R.dimen.settings_header_icon_size);
    }

    private URL getIconUrl() {

        HeaderItem item = getHeaderItem(0);
        if (item == null) {
            return null;
        }
        return item.getImageUrl(getIconSize());
    }

    private void observeItems() {

        if (header.items != null) {
            itemsCallback = new ObservableList.OnListChangedCallback<ObservableList<HeaderItem>>() {

                @Override
                public void onChanged(ObservableList<HeaderItem> list) {

                    // Every index is visited, but refreshItem only acts on positions 0 and 1, so a
                    // large list costs only empty calls.
                    for (int i = 0; i < list.size(); i++) {
                        refreshItem(i);
                    }
                }

                @Override
                public void onItemRangeChanged(ObservableList<HeaderItem> list, int position, int numItems) {

                    for (int i = position; i < position + numItems; i++) {
                        refreshItem(i);
                    }
                }

                @Override
                public void onItemRangeInserted(ObservableList<HeaderItem> list, int position, int numItems) {

                    for (int i = position; i < position + numItems; i++) {
                        refreshItem(i);
                    }
                }

                // Moves trigger no refresh, so positions 0 and 1 stay bound to the items they held
                // before the move.
                @Override
                public void onItemRangeMoved(ObservableList<HeaderItem> list, int fromPosition, int toPosition, int numItems) {

                }

                @Override
                public void onItemRangeRemoved(ObservableList<HeaderItem> list, int position, int numItems) {

                    // After a removal the same indices are refreshed and now hold later items or
                    // nothing. For example, removing one item at 0 from a two-item list rebinds
                    // slot 0 to the former item 1, and slot 1 gets null.
                    for (int i = position; i < position + numItems; i++) {
                        refreshItem(i);
                    }
                }
            };

            header.items.addOnListChangedCallback(itemsCallback);
        }
    }

    /**
     * Returns null for a missing header, a missing or empty list, or a position past the end, so
     * callers can bind null.
     */
    private HeaderItem getHeaderItem(int position) {

        if (header == null || header.items == null || header.items.isEmpty()) {
            return null;
        }

        if (header.items.size() > position) {
            return header.getItem(position);
        }

        return null;
    }

    /**
     * The binding must exist before refreshItem and applyThemeColors, since both call setVariable
     * on it. Items are observed before the first refresh, so changes made after inflation are
     * still caught.
     */
    private HeaderView inflate() {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.inflate(inflater, layoutId, this, true);

        // observe items for changes in order for the header to stay up to date
        observeItems();

        refreshItem(0);
        refreshItem(1);

        loadIcon();

        applyThemeColors();

        return this;
    }

    private void applyThemeColors() {

        ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();

        // data binding variable ids of the header layout
        binding.setVariable(3, ColorUtils.parseColor(palette.block));
        binding.setVariable(19, ColorUtils.parseColor(palette.secondaryAccent));

        updateCircleTint();
    }

    private void loadIcon() {

        // Cleared first so onImageLoaded sees only the bitmap from this load.
        bitmaps.clear();
        URL url = getIconUrl();

        if (url != null) {
            ImageLoader.loadBitmaps(bitmaps, url.toString(), true, this);
        }

        // The default account icon is set whether or not a URL exists, so something shows until
        // the round icon replaces it.
        ImageView iv_icon = (ImageView) findViewById(R.id.header_icon_default);
        if (iv_icon != null) {
            iv_icon.setImageBitmap(LocalCache.getCachedBitmap("icon_account_user", (int) getResources().getDimension(R.dimen.app_menu_header_icon_default_size)));
        }
    }

    private void applyBlurredImage(Bitmap bit, int targetViewId) {

        // The pending task holds only a weak reference, so it does not keep a discarded view
        // alive. Both stages return early once the view is gone.
        final WeakReference<HeaderView> headerViewWeakReference = new WeakReference<>(this);

        new AsyncTask<Object, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Object... bitmaps) {

                if (headerViewWeakReference.get() == null) {
                    return null;
                }

                if (bitmaps.length > 0) {
                    try {
                        Bitmap bit = (Bitmap) bitmaps[0];
                        // Any failure while blurring yields null, and onPostExecute then sets that
                        // null bitmap on the target.
                        return BitmapUtils.Effects.blur(bit);
                    } catch (Exception e) {
                        return null;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bit) {

                HeaderView headerView = headerViewWeakReference.get();
                if (headerView == null)
                    return;

                View targetView = headerView.activity.findViewById(targetViewId);
                if (targetView instanceof ImageView) {
                    ((ImageView) targetView).setImageBitmap(bit);
                    // The view is hidden first so animateVisibility can reveal it holding the new
                    // bitmap.
                    targetView.setVisibility(INVISIBLE);
                    ViewUtils.animateVisibility(targetView, true, headerView.getContext());
                } else if (targetView != null) {
                    // Targets that are not ImageViews get the blurred bitmap as their background
                    // instead.
                    targetView.setBackgroundDrawable(new BitmapDrawable(bit));
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bit);
    }

    private void applyRoundImage(Bitmap bit, int targetViewId) {

        final WeakReference<HeaderView> headerViewWeakReference = new WeakReference<>(this);

        new AsyncTask<Object, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Object... bitmaps) {

                if (headerViewWeakReference.get() == null)
                    return null;

                if (bitmaps.length > 0) {
                    try {
                        Bitmap bit = (Bitmap) bitmaps[0];
                        int size = bit.getWidth();
                        // Uses the width for both sides and half of it as the corner radius. A
                        // 96-pixel bitmap becomes 96 by 96 with radius 48, which is a circle.
                        return BitmapUtils.Companion.roundCorners(bit, size, size, size / 2.0f);
                    } catch (Exception e) {
                        return null;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bit) {

                HeaderView headerView = headerViewWeakReference.get();
                if (headerView == null)
                    return;

                ImageView targetView = (ImageView) headerView.activity.findViewById(targetViewId);
                if (targetView != null)
                    targetView.setImageBitmap(bit);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bit);
    }

    /**
     * Only slots 0 and 1 have binding variables. Slot 0 also drives the circle tint, so it is
     * refreshed along with the item.
     */
    private void refreshItem(int position) {

        HeaderItem item = getHeaderItem(position);

        if (position == 0) {
            binding.setVariable(7, item);
            updateCircleTint();
        } else if (position == 1) {
            binding.setVariable(15, item);
        }
    }

    private void updateCircleTint() {

        HeaderItem item = getHeaderItem(0);

        int color;
        // Items with a subtitle take the computed background color, while all others, including a
        // missing item, use the default circle color.
        if (item != null && item.getHasSubtitle()) {
            color = getBackgroundColor();
        } else {
            color = getResources().getColor(R.color.app_menu_header_icon_background_circle_default);
        }

        View v_root = findViewById(R.id.background_circle);

        if (v_root != null) {
            ViewCompat.setBackgroundTintList(v_root, ColorStateList.valueOf(color));
        }
    }

    @Override
    public void onImageLoaded(ImageView iv, boolean result) {

        // Only the first bitmap is used, and an empty list does nothing.
        if (bitmaps.size() > 0) {
            Bitmap bitmap = bitmaps.get(0);

            // A target id of -1 skips the blur, but the round header icon is still applied.
            if (targetViewId != -1) {
                applyBlurredImage(bitmap, targetViewId);
            }

            applyRoundImage(bitmap, R.id.header_icon);
        }
    }

    /**
     * On failure the default icon set in loadIcon stays in place.
     */
    @Override
    public void onImageLoadFailed(ImageView iv) {

    }

    /**
     * Tries the image color first, then the header's tint hex, then the app root tint. For
     * example, an item with no images but a header tint hex gives the parsed header tint.
     */
    public int getBackgroundColor() {
        int color;
        String headerColor = getAverageColorHex();

        if (StringUtils.isNullOrEmpty(headerColor)) {
            headerColor = header.tintColorHex;
        }

        if (StringUtils.isNotEmpty(headerColor)) {
            color = ColorUtils.parseColor(headerColor);
        } else {
            color = ApplicationInstance.getRootInstance().getTintColor();
        }

        return color;
    }

    public int getScrimColor() {
        int color;

        // With an icon URL present, the image color is parsed directly and the fallbacks in
        // getBackgroundColor are skipped.
        if (getIconUrl() != null) {
            color = ColorUtils.parseColor(getAverageColorHex());
        } else {
            color = getBackgroundColor();
        }

        return color;
    }
}
