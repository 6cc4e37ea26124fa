/*
 * Adapter that lays out items as grid cells or horizontal rows according to ListDisplayOptions,
 * sizing each thumbnail from the available width and those options. updateLayout works out the
 * column count and sets it on a GridLayoutManager whose header spans every column. createItemView
 * sizes each view, and bindItemView fills TableRow items with text, image and selection colour.
 * Selection is a list of flags indexed by position, set up by initSelection and reset by
 * clearSelection, which also ends the action mode. updateDisplayOptions reruns the layout and
 * rebinds when options or the RecyclerView change.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.widgets.FeaturedView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lays out items as a grid, stacked cards or rows by the list display options, with a header and multi-selection.
 */
public class GridRowAdapter<T> extends BaseArrayAdapter<T> {
    /**
     * The banner header's height is the available width times this, e.g. a 1080 px width gives a
     * 381 px banner.
     */
    private static final float BANNER_ASPECT_RATIO = 0.353125f;

    private RecyclerView recyclerView;

    protected ListDisplayOptions displayOptions;
    protected GlideRequests glideRequests;
    /**
     * One flag per position; positions past its end count as unselected when binding.
     */
    protected List<Boolean> selectedStates = new ArrayList<>();
    /**
     * Current span count, also used as the header's span size; it is at least 1 because
     * calculateColumnCount returns at least 1.
     */
    protected int columnCount = 1;

    public GridRowAdapter(Context context, RecyclerView recyclerView, View.OnClickListener onItemClickListener, ListDisplayOptions displayOptions, GlideRequests glideRequests, List<T> items, Header header) {
        super(context, onItemClickListener, R.layout.grid_item_container, items, header);
        this.recyclerView = recyclerView;
        this.displayOptions = displayOptions;
        this.glideRequests = glideRequests;

        updateLayout();
    }

    private boolean isRowStyle() {
        // Missing options mean rows, and so does the Rows style.
        return displayOptions == null || displayOptions.style == DisplayOptions.Style.Rows;
    }

    private int getAvailableWidth() {
        // A RecyclerView that has not been laid out reports width 0, so the screen width is used
        // instead.
        if (recyclerView != null && recyclerView.getWidth() > 0) {
            return recyclerView.getWidth();
        }
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    private int getMaxContentWidth() {
        // maxWidth is in dp and multiplying by density gives pixels, e.g. 160 dp at density 2.0 is
        // 320 px. It is 0 without options, which means no limit.
        return displayOptions != null ? Math.round(displayOptions.itemOptions.maxWidth * getContext().getResources().getDisplayMetrics().density) : 0;
    }

    private float getContentWidthRatio() {
        return displayOptions != null && displayOptions.contentWidthRatio > 0 ? displayOptions.contentWidthRatio : 1f;
    }

    private float getIndicatorAspectRatio() {
        return displayOptions != null ? displayOptions.itemOptions.indicatorAspectRatio : 1f;
    }

    private int calculateColumnCount() {
        int maxContentWidth = getMaxContentWidth();
        if (maxContentWidth <= 0) {
            return 1;
        }

        // A cell may be wider than its content by 1/ratio, so the count is the number of widest
        // cells needed to fill the width, rounded up. E.g. 320 px content, ratio 0.8 and 1080 px
        // width give cells up to 400 px and ceil(2.7) = 3 columns.
        float maxCellWidth = maxContentWidth / getContentWidthRatio();
        return Math.max(1, (int) Math.ceil(getAvailableWidth() / maxCellWidth));
    }

    protected void updateLayout() {
        columnCount = calculateColumnCount();

        // The column count is kept even without a RecyclerView so content sizes can still be
        // computed.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // An existing grid manager only gets the new span count. Any other manager, or none, is
        // replaced by a grid manager whose span lookup reads columnCount on each call, so the
        // header stays full width after later updates.
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(columnCount);
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columnCount);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == VIEW_TYPE_HEADER ? columnCount : 1;
                }
            });
            recyclerView.setLayoutManager(gridLayoutManager);
        }
    }

    public void updateDisplayOptions(ListDisplayOptions displayOptions, RecyclerView recyclerView) {
        this.displayOptions = displayOptions;
        this.recyclerView = recyclerView;

        updateLayout();
        // Rebinds every item so text, images and selection follow the new options.
        notifyDataSetChanged();
    }

    protected int getDimensionPx(int dimenResId) {
        return getContext().getResources().getDimensionPixelSize(dimenResId);
    }

    protected int getRowHeight() {
        return getDimensionPx(R.dimen.table_row_thumbnail_height);
    }

    /**
     * Rows fix the height and derive the width from the indicator ratio, while cells fix the width
     * and derive the height. The two getters call each other only in those directions, so neither
     * recurses endlessly.
     */
    protected int getContentWidth() {
        if (isRowStyle()) {
            return Math.round(getContentHeight() * getIndicatorAspectRatio());
        }

        // E.g. 1080 px over 3 columns at ratio 0.8 gives 288 px, capped by the max content width
        // when one is set.
        int width = Math.round((getAvailableWidth() / (float) columnCount) * getContentWidthRatio());
        int maxContentWidth = getMaxContentWidth();
        return maxContentWidth > 0 ? Math.min(width, maxContentWidth) : width;
    }

    protected int getContentHeight() {
        if (isRowStyle()) {
            return getRowHeight();
        }

        // Height follows width by the indicator ratio, e.g. 288 px at ratio 1.5 gives 192 px.
        return Math.round(getContentWidth() / getIndicatorAspectRatio());
    }

    protected int getRowBackgroundColor() {
        ColorPalette palette = displayOptions != null ? displayOptions.getPalette("theme") : null;
        // Selected rows are painted in the theme palette's block colour.
        return ColorUtils.parseColor(palette != null ? palette.block : null);
    }

    protected int getLayoutResId() {
        return getItemLayoutResourceId();
    }

    /**
     * Does nothing when this layout has no view with that id.
     */
    protected void setViewSize(View parent, int viewId, int width, int height) {
        View view = parent.findViewById(viewId);
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected View createItemView(ViewGroup parent, int layoutResId) {
        return createItemView();
    }

    protected View createItemView() {
        View view = super.createItemView(recyclerView, getLayoutResId());

        // Row style turns the container into a horizontal strip of fixed row height; the cast
        // requires the layout root to be a LinearLayout.
        if (isRowStyle()) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = getRowHeight();
            view.setLayoutParams(layoutParams);
            ((LinearLayout) view).setOrientation(LinearLayout.HORIZONTAL);
        }
        // The thumbnail gets the size computed for the current style, which bindItemView reuses
        // when choosing the image URL.
        setViewSize(view, R.id.row_thumbnail, getContentWidth(), getContentHeight());

        return view;
    }

    @Override
    protected void bindItemView(int position, RecyclerView.ViewHolder holder, T item) {
        View view = holder.itemView;
        // The base binding runs first; the rest applies only to TableRow items.
        bindItemView(position, view, item);

        if (!(item instanceof TableRow)) {
            return;
        }

        TableRow row = (TableRow) item;
        view.setContentDescription(row.getName());

        // Text is hidden when the options place it nowhere; without options it is shown.
        boolean showText = displayOptions == null || displayOptions.itemOptions.textPosition != ItemDisplayOptions.TextPosition.None;
        ViewUtils.setText(view, R.id.row_name, showText ? row.getName() : null, true);
        ViewUtils.setText(view, R.id.row_alt, showText ? row.getAlternative() : null, true);

        ImageView thumbnail = (ImageView) view.findViewById(R.id.row_thumbnail);
        if (thumbnail != null) {
            // The URL is chosen for the thumbnail's own size. With no URL the view is cleared so a
            // recycled view does not keep an earlier image.
            URL imageUrl = row.getOptimalUrl(getContentWidth(), getContentHeight(), null);
            if (imageUrl != null) {
                glideRequests.load(imageUrl.toString()).into(thumbnail);
            } else {
                glideRequests.clear(thumbnail);
            }
        }

        View container = view.findViewById(R.id.row_container);
        if (container != null) {
            // The bounds check leaves positions beyond the flag list unselected, for example
            // before initSelection has sized it.
            boolean selected = position < selectedStates.size() && selectedStates.get(position);
            // Colour 0 is transparent, which removes the highlight.
            container.setBackgroundColor(selected ? getRowBackgroundColor() : 0);
        }
    }

    @Override
    protected View createHeaderView(ViewGroup parent, Header.HeaderStyle style) {
        // Featured headers get a FeaturedView in the theme colours; every other style gets a
        // full-width image banner whose height follows BANNER_ASPECT_RATIO.
        if (style == Header.HeaderStyle.FEATURED) {
            ColorPalette palette = displayOptions != null ? displayOptions.getPalette("theme") : null;
            FeaturedView featuredView = new FeaturedView(getContext());
            if (palette != null) {
                featuredView.setBackgroundColorHex(palette.block);
                featuredView.setForegroundColorHex(palette.blockAccent);
            }
            return featuredView;
        }

        ImageView banner = new ImageView(getContext());
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(getAvailableWidth() * BANNER_ASPECT_RATIO)));
        return banner;
    }

    @Override
    protected void bindHeaderView(View view, Header header) {
        if (view instanceof FeaturedView) {
            ((FeaturedView) view).bindHeader(header);
        } else if (view instanceof ImageView) {
            // Only the first URL returned for the available width is loaded; with none, the banner
            // is cleared.
            List<URL> urls = header.getImageUrls(getAvailableWidth());
            if (urls != null && !urls.isEmpty()) {
                glideRequests.load(urls.get(0).toString()).into((ImageView) view);
            } else {
                glideRequests.clear(view);
            }
        }
    }

    public void initSelection(int size) {
        // Replaces the flags with size unselected entries; positions past size read as unselected
        // in bindItemView.
        selectedStates = new ArrayList<>(Collections.nCopies(size, false));
    }

    public int getSelectedCount() {
        int count = 0;
        for (Boolean selected : selectedStates) {
            if (selected) {
                count++;
            }
        }
        return count;
    }

    public boolean isEditMode() {
        // Edit mode lasts while the actionMode field from the base adapter is set.
        return actionMode != null;
    }

    public void clearSelection() {
        // Keeps the list's size, so positions stay valid after clearing.
        Collections.fill(selectedStates, false);

        if (actionMode != null) {
            // The field is cleared before finish() so isEditMode() already reports false while
            // finish runs the mode's callbacks.
            ActionMode mode = actionMode;
            actionMode = null;
            mode.finish();
        }

        // Rebinds every item so highlights disappear from views already on screen.
        notifyDataSetChanged();
    }
}
