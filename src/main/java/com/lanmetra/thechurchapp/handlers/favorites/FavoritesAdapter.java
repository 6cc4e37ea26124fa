/*
 * Shows the favorites handler's app rows as a menu list, with a header at position 0, an optional
 * "FAVORITES" label row at position 1, and the rows after them. The rows come from the APPS
 * favorites handler when the adapter is built, and again whenever a local "favoritesEvent"
 * broadcast reports REFRESHED. getItemViewType, itemIndexOffset and the label row all depend on
 * the search provider flag, so they stay in step. The owner must call registerFavoritesReceiver to
 * get refreshes and unregisterFavoritesReceiver to stop them, because the constructor registers
 * nothing.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.appMenu.AppMenuController;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter<T> extends TableRowAdapter<T> {

    /**
     * Passes every broadcast it gets to handleFavoritesEvent, but it only gets broadcasts between
     * registerFavoritesReceiver and unregisterFavoritesReceiver.
     */
    private BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleFavoritesEvent(intent);
        }
    };

    public FavoritesAdapter(Context context, View.OnClickListener onClickListener, com.lanmetra.util.glide.GlideRequests requests) {
        // The empty list only satisfies the base constructor, because the next line replaces it
        // with the loaded app rows.
        super(context, onClickListener, requests, R.layout.favorites_item, new ArrayList<T>(), null);
        setItems(loadAppRows());
    }

    @SuppressWarnings("unchecked")
    private List<T> loadAppRows() {
        // The cast does not copy, so the adapter gets the handler's own tableRows list as List<T>.
        return (List<T>) FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS).tableRows;
    }

    @Override
    protected View createItemView(ViewGroup parent, int position) {
        View view = super.createItemView(parent, position);

        // Layouts without a row_container keep their default height; item rows otherwise use
        // favorites_item_height.
        View rowContainer = view.findViewById(R.id.row_container);
        if (rowContainer != null) {
            ViewGroup.LayoutParams layoutParams = rowContainer.getLayoutParams();
            layoutParams.height = getDimensionPixels(R.dimen.favorites_item_height);
            rowContainer.setLayoutParams(layoutParams);
        }

        ImageView indicator = (ImageView) view.findViewById(R.id.row_indicator);
        ViewUtils.setVisible(indicator, true);

        return view;
    }

    @Override
    protected View createTopMarginView(ViewGroup parent) {
        // Uses the same item layout, but with the header height and no indicator, so the row works
        // as a text label filled by bindTopMarginView.
        View view = ViewUtils.inflate(getItemLayoutResourceId(), null, getContext());

        View rowContainer = view.findViewById(R.id.row_container);
        if (rowContainer != null) {
            ViewGroup.LayoutParams layoutParams = rowContainer.getLayoutParams();
            layoutParams.height = getDimensionPixels(R.dimen.favorites_item_header_height);
            rowContainer.setLayoutParams(layoutParams);
        }

        View indicator = view.findViewById(R.id.row_indicator);
        ViewUtils.setVisible(indicator, false);

        return view;
    }

    @Override
    protected View createHeaderView(ViewGroup parent, Header.HeaderStyle headerStyle) {
        // showSearch is true exactly when the provider reports search as disabled, which is also
        // the condition topMarginViewEnabled uses.
        boolean showSearch = !ApplicationInstance.getSearchProviderInstance().isSearchEnabled();
        int layoutResource = showSearch ? R.layout.favorites_menu_header : R.layout.favorites_menu_header_without_search_action;
        View view = ViewUtils.inflate(layoutResource, null, getContext());

        // update bg color
        ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
        view.setBackgroundColor(ColorUtils.parseColor(palette.primary));

        // update title color and text
        final TextView titleView = (TextView) view.findViewById(com.lanmetra.thechurchapp.resources.R.id.title);
        if (titleView != null) {
            // When showSearch is true the title reads "Search" in secondaryAccent; otherwise it
            // reads "Favorites" in primaryAccent.
            titleView.setTextColor(ColorUtils.parseColor(showSearch ? palette.secondaryAccent : palette.primaryAccent));
            titleView.setText(showSearch ? "Search" : "Favorites");
        }

        final AppMenuController appMenu;
        if (getContext() instanceof BaseActivity) {
            appMenu = ((BaseActivity) getContext()).getAppMenu();
        } else {
            appMenu = null;
        }

        if (appMenu != null) {
            // The listener holds the menu only weakly, so a click after the menu has been
            // collected does nothing.
            final WeakReference<AppMenuController> appMenuRef = new WeakReference<>(appMenu);
            View container = view.findViewById(R.id.content_container);
            if (container != null) {
                // Only the showSearch header gets a click handler on its container: it goes to the
                // menu's first item, then closes the drawer.
                if (showSearch) {
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppMenuController menu = appMenuRef.get();

                            if (menu != null) {
                                menu.navigateToFirstItem();
                                menu.closeDrawer();
                            }
                        }
                    });
                }
            }
        }

        final BaseActivity activity;
        if (getContext() instanceof BaseActivity) {
            activity = (BaseActivity) getContext();
        } else {
            activity = null;
        }

        if (activity != null) {
            // The activity is held weakly as well; the close button hides the favorites_list panel
            // through ViewUtils.showPanel with false.
            final WeakReference<BaseActivity> activityRef = new WeakReference<>(activity);
            ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BaseActivity activity = activityRef.get();

                        if (activity != null) {
                            View favoritesList = activity.findViewById(R.id.favorites_list);
                            ViewUtils.showPanel(favoritesList, false, activity);
                        }
                    }
                });
            }
        }

        return view;
    }

    @Override
    protected boolean headerViewEnabled() {
        // The header is always on, so position 0 is always the header.
        return true;
    }

    @Override
    protected boolean topMarginViewEnabled() {
        return !ApplicationInstance.getSearchProviderInstance().isSearchEnabled();
    }

    @Override
    public int getItemViewType(int position) {
        // View types are 1 for the header, 2 for the label row and 0 for items. With search
        // disabled, positions 0, 1 and 2 are the header, the label and the first row; with search
        // enabled, position 1 is already the first row.
        if (position == 0) { // header
            return 1;
        } else if (position == 1 && topMarginViewEnabled()) { // top margin
            return 2;
        }

        return 0; // item view type
    }

    @Override
    protected void bindTopMarginView(View holder) {
        ViewUtils.setText(holder, R.id.row_name, "FAVORITES", false);
    }

    @Override
    protected int itemIndexOffset() {
        // Must agree with getItemViewType: the offset is 2 when search is disabled and 1 when it
        // is enabled.
        return (1 + (topMarginViewEnabled() ? 1 : 0));
    }

    @Override
    protected void bindItemView(int position, View view, T item) {
        // The listener and the tag are set before the TableRow check, so items that are not rows
        // still get both.
        view.setOnClickListener(getOnItemClickListener());
        view.setTag(item);

        if (!(item instanceof TableRow)) {
            return;
        }

        TableRow row = (TableRow) item;

        // Rows without a handler are drawn as section headers, with the header text style, 0.1
        // letter spacing and no checked state.
        boolean isHeader = hasNoHandler(row);

        ImageView indicator = (ImageView) view.findViewById(R.id.row_indicator);
        // The icon is asked for as a square of favorites_icon_size; when there is no URL, null is
        // passed on to loadImage.
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.favorites_icon_size);
        URL imageUrl = row.getOptimalUrl(size, size, null);
        loadImage(position, indicator, imageUrl == null ? null : imageUrl.toString());

        // The home badge and its shadow appear only when the row has an image URL and its handler
        // is an AppHandler marked isHome.
        boolean isHome = imageUrl != null && row.getHandler() instanceof AppHandler && ((AppHandler) row.getHandler()).isHome;
        ViewUtils.setVisible(view.findViewById(R.id.home_indicator), isHome);
        ViewUtils.setVisible(view.findViewById(R.id.home_indicator_shadow), isHome);

        view.setContentDescription(row.getName());

        ViewUtils.setText(view, R.id.row_name, row.getName(), false);

        // checkedPosition is compared directly with the adapter position, so header and label
        // offsets count toward it.
        boolean isSelected = position == checkedPosition && !isHeader;
        TextView titleView = (TextView) view.findViewById(R.id.row_name);
        if (titleView != null) {
            TextViewCompat.setTextAppearance(titleView, isHeader ?
                    R.style.FavoritesItemTitle_Header :
                    (isSelected ? R.style.FavoritesItemTitle_Checked : R.style.FavoritesItemTitle));

            ColorPalette palette = ApplicationInstance.getRootInstance().displayOptions.getPalette("theme");
            titleView.setTextColor(ColorUtils.parseColor(isSelected ? palette.primaryAccent : palette.secondaryAccent));
            titleView.setLetterSpacing(isHeader ? .1f : 0);
        }
    }

    private boolean hasNoHandler(TableRow row) {
        return row.getHandler() == null;
    }

    private FavoritesHandler.FavoritesEventType handleFavoritesEvent(Intent intent) {
        // Only REFRESHED has an effect, and the event type is returned to the caller either way.
        FavoritesHandler.FavoritesEventType eventType = (FavoritesHandler.FavoritesEventType) intent.getSerializableExtra("eventType");
        switch (eventType) {
            case REFRESHED:
                // If the context is not a live BaseActivity, the refresh is dropped and the old
                // rows stay.
                if (getContext() instanceof BaseActivity && ((BaseActivity) getContext()).isAlive()) {
                    setItems(loadAppRows());
                }
                break;
            default:
                break;
        }

        return eventType;
    }

    public void registerFavoritesReceiver() {
        // Receives only local broadcasts whose action is "favoritesEvent".
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(favoritesReceiver, new IntentFilter("favoritesEvent"));
    }

    public void unregisterFavoritesReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(favoritesReceiver);
    }
}
