/*
 * Binds table rows and an optional banner or featured header into list item views. For each row,
 * bindItemView sets the name and alternative text. bindRowIndicator then picks one indicator: a
 * thumbnail image, position text, a month/day date, a plain tinted block, or nothing. That single
 * choice drives the thumbnail, shadow, blurred overlay and logo loader background.
 * createHeaderView builds the header view and bindHeaderView fills it, while a Boolean list sized
 * by setSelectionSize tracks selected rows and protected hooks let subclasses change colors, sizes
 * and which indicators are allowed.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.SortMode;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BlurUtils;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.MemoryModeManager;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.FeaturedView;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import androidx.core.content.ContextCompat;
import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.util.glide.GlideUtil;
import com.lanmetra.util.PendingTask;

/**
 * Adapter for TableHandler.
 * <p/>
 * By default this implementation will display a list of {@link TableRow} objects and possibly a {@link Header} as well.
 * The {@link #setSelectionSize} method sets up the selection state, which {@link #countSelected()} counts
 * and {@link #clearSelection()} resets.
 */
public class TableRowAdapter<T> extends BaseArrayAdapter<T> {
    /**
     * The single outstanding task. clearSelection cancels it and hasPendingTask reports whether
     * one is set; nothing shown here assigns it.
     */
    protected PendingTask pendingTask;
    protected GlideRequests imageLoader;
    /**
     * Holds one flag per row and is created only by setSelectionSize. countSelected and
     * clearSelection dereference it, so setSelectionSize must run before either of them.
     */
    protected ArrayList<Boolean> selection;
    public int selectionCount;
    /**
     * Banner height as a fraction of its width. It is static, so every adapter instance shares one
     * value; createHeaderView traces its use.
     */
    protected static double bannerAspectRatio = 0.353125;

    /**
     * The image loader passed here serves thumbnails, header banners and the blurred backgrounds,
     * and also clears recycled thumbnails.
     */
    public TableRowAdapter(Context context, View.OnClickListener listener, GlideRequests imageLoader, int defaultAction, List<T> items, Header header) {
        super(context, listener, defaultAction, items, header);
        selectionCount = 0;
        pendingTask = null;
        this.imageLoader = null;
        this.imageLoader = imageLoader;
    }

    /**
     * Chooses the row indicator, applies it, and returns the chosen mode. A null row fails the
     * instanceof test and returns NONE without touching the view. The thumbnail's layout size,
     * after MemoryModeManager adjusts it, is what selects the image spec.
     */
    protected SortMode bindRowIndicator(int position, View view, TableRow row) {
        if (!(row instanceof TableRow)) {
            return SortMode.NONE;
        }
        SortMode sortBy = SortMode.DEFAULT;
        ImageView thumbnail = (ImageView) view.findViewById(R.id.row_thumbnail);
        int width = thumbnail.getLayoutParams().width;
        int height = thumbnail.getLayoutParams().height;
        Point safeSize = new Point(width, height);
        safeSize = MemoryModeManager.getInstance().clampToSafeSize(safeSize);
        width = safeSize.x;
        height = safeSize.y;

        //Try to load the correct image for this density if possible
        ImageSet.ImageSpec imageSpec = row.getOptimalImageSpec(width, height, null);

        //Pick the indicator: image, else an allowed position, else an allowed date, else none.
        if (imageSpec != null && imageSpec.url != null) {
            // An image wins whenever the spec has a URL, because IMAGE is never passed to
            // isIndicatorTypeAllowed.
            sortBy = SortMode.IMAGE;
        } else if (!StringUtils.isEmpty(row.getPosition()) && isIndicatorTypeAllowed(SortMode.POSITION)) {
            sortBy = SortMode.POSITION;
        } else if (row.getDate() != null && isIndicatorTypeAllowed(SortMode.DATE)) {
            sortBy = SortMode.DATE;
        } else {
            // When no other mode applies, NONE is used only if it is allowed. Otherwise DEFAULT is
            // used, which the overlay and loader steps below treat like IMAGE, giving a tinted
            // block with no picture.
            sortBy = SortMode.NONE;
            if (!isIndicatorTypeAllowed(SortMode.NONE)) {
                sortBy = SortMode.DEFAULT;
            }
        }
        // Cancelling and clearing any running animation keeps a recycled view from carrying the
        // previous row's animation onto this thumbnail.
        if (thumbnail.getAnimation() != null) {
            thumbnail.getAnimation().cancel();
            thumbnail.getAnimation().reset();
        }
        thumbnail.clearAnimation();

        //Prepare and apply the image
        bindThumbnailImage(position, view, thumbnail, imageSpec, sortBy == SortMode.IMAGE);
        // bindThumbnailImage has just loaded or cleared the thumbnail; the shadow follows the same
        // IMAGE test.
        View imageShadow = view.findViewById(R.id.row_thumbnail_shadow);
        com.lanmetra.util.ViewUtils.setVisible(imageShadow, sortBy == SortMode.IMAGE);

        TextView tv_position = (TextView) view.findViewById(R.id.row_position);
        if (tv_position != null) {
            if (sortBy == SortMode.POSITION) {
                tv_position.setText(row.getPosition());
                tv_position.setVisibility(View.VISIBLE);
                int positionSize = R.dimen.table_row_indicator_position_text_size;
                // Positions longer than two characters use the smaller text size on screens that
                // are not large. For example, "12" keeps the normal size and "123" gets the small
                // one.
                if (row.getPosition().length() > 2 && !DeviceUtils.isLargeScreen()) {
                    positionSize = R.dimen.table_row_indicator_position_text_size_small;
                }
                tv_position.setTextSize(com.lanmetra.util.ViewUtils.getDimension(getContext(), positionSize));
            } else {
                tv_position.setVisibility(View.GONE);
            }
        }

        // month and day stay null unless DATE was chosen, so both date labels are given null.
        String month = null;
        String day = null;
        if (sortBy == SortMode.DATE) {
            // The formatter starts in the device's default time zone and locale. Only all-day rows
            // with a non-empty zone name switch to their own zone.
            SimpleDateFormat df = new SimpleDateFormat();
            if (row.isAllDay()) {
                if (StringUtils.isNotEmpty(row.getTimeZone())) {
                    df.setTimeZone(TimeZone.getTimeZone(row.getTimeZone()));
                }
            }
            // One formatter, two patterns: "MMM" gives the abbreviated month name, then
            // upper-cased, and "d" gives the day with no leading zero, e.g. "7".
            df.applyPattern("MMM");
            month = df.format(row.getDate()).toUpperCase();
            df.applyPattern("d");
            day = df.format(row.getDate());
        }
        com.lanmetra.util.ViewUtils.setText(view, R.id.row_month, month, true);
        com.lanmetra.util.ViewUtils.setText(view, R.id.row_dayOfMonth, day, true);

        // The overlay shows for DEFAULT and IMAGE. useImageColor needs IMAGE plus a non-null
        // color; for the overlay it only keeps the average_color_accent resource as the base. The
        // color string itself is parsed only for the loader background below.
        boolean shouldShowOverlay = sortBy == SortMode.DEFAULT || sortBy == SortMode.IMAGE;
        boolean useImageColor = sortBy == SortMode.IMAGE && imageSpec != null && imageSpec.color != null;

        if (shouldShowOverlay) {
            int baseColor = ContextCompat.getColor(getContext(), R.color.average_color_accent);
            if (!useImageColor) {
                //No image color available, so tint with the theme's accent color
                baseColor = getAccentColor();
            }
            // For example, a DEFAULT row, or an IMAGE row whose spec has no color, is tinted with
            // getAccentColor() at the default alpha of 0.7.
            BlurUtils.applyThumbnailBackground(imageLoader, view, getThumbnailWidth(), getThumbnailHeight(), baseColor, getIndicatorAlpha(), isShadowEnabled());
        }
        // This runs after bindThumbnailImage, so it sets the final background visibility. A
        // DEFAULT row has the background hidden there and shown here.
        BlurUtils.setBackgroundVisibility(view, shouldShowOverlay ? View.VISIBLE : View.GONE);

        //Apply the optional logo loader background color
        View logLoaderContainer = view.findViewById(getLogoLoaderId());
        if (logLoaderContainer != null) {
            // The image color string is parsed only when useImageColor holds, so a null color is
            // never parsed here. Color 0 is fully transparent; it is used when isBackgroundVisible
            // rejects the mode, which by default means POSITION, DATE and NONE.
            int loaderBgColor = useImageColor ? ColorUtils.parseColor(imageSpec.color) : getBlockColor();
            if (!isBackgroundVisible(sortBy)) {
                loaderBgColor = 0;
            }
            // A CardView draws its background through the card, so it takes setCardBackgroundColor
            // instead of setBackgroundColor.
            if (logLoaderContainer instanceof CardView) {
                ((CardView) logLoaderContainer).setCardBackgroundColor(loaderBgColor);
            } else {
                logLoaderContainer.setBackgroundColor(loaderBgColor);
            }
        }

        // The indicator container is hidden only for NONE. DEFAULT keeps it visible, showing just
        // the overlay.
        com.lanmetra.util.ViewUtils.setVisible(view.findViewById(R.id.row_indicator), sortBy != SortMode.NONE);

        return sortBy;
    }

    /**
     * Fills the view made by createHeaderView, and a null header counts as NONE and leaves the
     * view unchanged. A banner without a URL hides the whole header view; otherwise only the first
     * URL in the list is loaded.
     */
    @Override
    protected void bindHeaderView(View view, Header header) {
        Header.HeaderStyle headerStyle = header != null ? header.getStyle() : Header.HeaderStyle.NONE;
        switch (headerStyle) {
            case BANNER:
                URL imageUrl = null;
                if (header != null) {
                    List<URL> urls = header.getImageUrls(-1);
                    if (urls != null && !urls.isEmpty()) {
                        imageUrl = urls.get(0);
                    }
                }

                com.lanmetra.util.ViewUtils.setVisible(view, imageUrl != null);
                if (imageUrl != null) {
                    ImageView banner = (ImageView) view.findViewById(R.id.table_banner);
                    GlideUtil.load(imageUrl.toString(), imageLoader)
                            .into(banner);
                }
                break;
            case FEATURED:
                if (view instanceof FeaturedView) {
                    ((FeaturedView) view).bindHeader(header);
                }
        }
    }

    /**
     * The base binding runs first, and only TableRow items get the content description, the name
     * (bold per isNameBoldEnabled), the alternative text and the indicator. Other item types get
     * only the base binding.
     */
    @Override
    protected void bindItemView(int position, View view, T item) {
        super.bindItemView(position, view, item);

        if (!(item instanceof TableRow)) {
            return;
        }

        TableRow row = (TableRow) item;
        view.setContentDescription(row.getName());
        com.lanmetra.util.ViewUtils.setText(view, R.id.row_name, row.getName(), isNameBoldEnabled());
        com.lanmetra.util.ViewUtils.setText(view, R.id.row_alt, row.getAlternative(), true);
        bindRowIndicator(position, view, row);
    }

    /**
     * Counts the true flags in one pass and returns 0 for an empty list.
     */
    public int countSelected() {
        int result = 0;
        for (boolean selected : selection) {
            if (selected) {
                result++;
            }
        }
        return result;
    }

    /**
     * The field is cleared before cancel runs, so hasPendingTask already reports false during and
     * after cancel. The flags are reset but the list keeps its size, and notifyDataSetChanged then
     * rebinds the visible rows.
     */
    public void clearSelection() {
        if (pendingTask != null) {
            PendingTask t = pendingTask;
            pendingTask = null;
            t.cancel();
        }
        Collections.fill(selection, false);
        notifyDataSetChanged();
    }

    protected int getAccentColor() {
        return ApplicationInstance.getThemePalette().getBlockAccentColor();
    }

    protected int getBlockColor() {
        return ColorUtils.parseColor(ApplicationInstance.getThemePalette().block);
    }

    /**
     * The float dimension is truncated to whole pixels, e.g. 47.6 becomes 47.
     */
    protected int getDimensionPixels(int id) {
        return (int) getContext().getResources().getDimension(id);
    }

    public String getBlockHex() {
        return ApplicationInstance.getThemePalette().block;
    }

    public String getBlockAccentHex() {
        return ApplicationInstance.getThemePalette().blockAccent;
    }

    protected int getThumbnailHeight() {
        return getDimensionPixels(R.dimen.table_row_thumbnail_height);
    }

    protected int getThumbnailWidth() {
        return getDimensionPixels(R.dimen.table_row_thumbnail_width);
    }

    /**
     * By default every type is allowed. Subclasses can return false to skip POSITION, DATE or NONE
     * in bindRowIndicator.
     */
    protected boolean isIndicatorTypeAllowed(SortMode type) {
        return true;
    }

    protected boolean isNameBoldEnabled() {
        return false;
    }

    protected boolean isShadowEnabled() {
        return true;
    }

    /**
     * Decides whether the logo loader keeps a color or turns transparent, and by default matches
     * the overlay rule.
     */
    protected boolean isBackgroundVisible(SortMode type) {
        return type == SortMode.DEFAULT || type == SortMode.IMAGE;
    }

    protected int getLogoLoaderId() {
        return R.id.logo_loader_container;
    }

    protected float getIndicatorAlpha() {
        return 0.7f;
    }

    /**
     * Replaces any earlier list with size entries. Arrays.asList over a new Boolean array yields
     * nulls, which the fill turns into false, and a negative size throws
     * NegativeArraySizeException.
     */
    public void setSelectionSize(int size) {
        selection = new ArrayList<>(Arrays.asList(new Boolean[size]));
        Collections.fill(selection, false);
    }

    /**
     * BANNER inflates the banner layout and sizes it from the shorter display side. FEATURED
     * builds a FeaturedView in the theme's block colors, and any other style uses the base class.
     */
    @Override
    protected View createHeaderView(ViewGroup parent, Header.HeaderStyle headerStyle) {
        View retView = null;
        switch (headerStyle) {
            case BANNER:
                retView = com.lanmetra.util.ViewUtils.inflate(R.layout.table_header, null, getContext());

                // Using the smaller of width and height gives the same banner size in portrait and
                // landscape.
                int screenWidth = (int) Math.min(DeviceUtils.getDisplayMetrics().widthPixels, DeviceUtils.getDisplayMetrics().heightPixels);
                // Worked example for a 1080-pixel short side: bannerWidth = (int) 381.375 = 381
                // and bannerHeight = (int) (381 / 0.353125) = 1078. So bannerHeight ends up near
                // the screen width and bannerWidth holds the shorter extent.
                int bannerWidth = (int) (bannerAspectRatio * screenWidth);
                int bannerHeight = (int) (bannerWidth / bannerAspectRatio);

                View bg = retView.findViewById(R.id.table_header_background);
                if (bg != null) {
                    bg.setBackgroundColor(ColorUtils.parseColor(getBlockHex()));
                }
                // In the same example this receives 1078 and then 381, in that order.
                BlurUtils.applyBannerBackground(imageLoader, retView, bannerHeight, bannerWidth, ColorUtils.parseColor(getBlockAccentHex()));

                ImageView banner = (ImageView) retView.findViewById(R.id.table_banner);
                ViewGroup.LayoutParams lp = banner.getLayoutParams();
                // In that example the image view gets width 1078 and height 381, a strip across
                // the screen.
                lp.width = bannerHeight;
                lp.height = bannerWidth;
                banner.setLayoutParams(lp);
                break;
            case FEATURED:
                retView = new FeaturedView(getContext());
                ((FeaturedView) retView).setBackgroundColorHex(getBlockHex());
                ((FeaturedView) retView).setForegroundColorHex(getBlockAccentHex());
                break;
            default:
                retView = super.createHeaderView(parent, headerStyle);
        }
        return retView;
    }

    /**
     * Called only from bindThumbnailImage, and only when the row shows an image; subclasses can
     * override it to change the loading.
     */
    protected void loadImage(int position, ImageView imageView, String url) {
        GlideUtil.load(url, imageLoader)
                .into(imageView);
    }

    public boolean hasPendingTask() {
        return pendingTask != null;
    }

    /**
     * Loads the URL when the row shows an image and otherwise clears the view's request, so a
     * recycled view does not keep the previous row's picture. The background visibility set here
     * is replaced afterwards in bindRowIndicator.
     */
    protected void bindThumbnailImage(int position, View view, ImageView imageView, ImageSet.ImageSpec imageSpec, boolean shouldShowImage) {
        String imageUrl = (imageSpec == null || imageSpec.url == null) ? null : imageSpec.url.toString();
        if (shouldShowImage) {
            loadImage(position, imageView, imageUrl);
            BlurUtils.setBackgroundVisibility(view, View.VISIBLE);
        } else {
            if (imageView != null) {
                imageLoader.clear(imageView);
            }
            BlurUtils.setBackgroundVisibility(view, View.GONE);
        }
    }
}
