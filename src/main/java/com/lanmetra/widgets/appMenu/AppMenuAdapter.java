/*
 * Builds the rows and header of the side app menu on top of TableRowAdapter. The constructor keeps
 * the context and works out the accent and selected colors once from the side menu palette and the
 * app tint, and every later bind reuses them. bindItemView fills each TableRow row: its indicator
 * image or loading spinner, its name, its selected highlight and an optional share button.
 * createHeaderView builds either an icon header, whose taps send the user through the navigation
 * handlers of header items 0 and 1 and then close the drawer, or a plain header layout.
 */
package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.HeaderView;

import java.lang.ref.WeakReference;
import java.util.List;

import com.lanmetra.util.glide.GlideRequests;

/**
 * Adapter class used to show app menu items in the ListView inside the app menu.
 */
public class AppMenuAdapter<T> extends TableRowAdapter<T> {

    /**
     * Also cast to BaseActivity in bindShareButton, so this adapter must be built with a
     * BaseActivity context.
     */
    private Context context = null;
    /**
     * Stays white until initThemeColors runs, and tints row names, indicators and share buttons.
     */
    private int accentColor = Color.WHITE;
    /**
     * Fills the indicator strip of the selected row only.
     */
    private int selectedColor = Color.WHITE;

    public AppMenuAdapter(Context context, View.OnClickListener imOnClickListener, GlideRequests img, int rowResId, List<T> items, Header header) {
        super(context, imOnClickListener, img, rowResId, items, header);
        this.context = context;

        // Colors are read only here, so palette or tint changes after construction show up only in
        // a new adapter.
        initThemeColors();
    }

    private Intent createShareIntent(SharingData sharingData) {
        // A null return here or for no network makes bindShareButton hide the button, so the
        // button shows only if the device was online when the row was bound.
        if (sharingData == null) {
            return null;
        }

        if (!NetworkUtils.isNetworkConnected()) {
            return null;
        }

        return Intent.createChooser(sharingData.createShareIntent(), "Share via");
    }

    /**
     * Sets the selected state for a view.
     *
     * @param v the row view
     * @param isSelected whether the row is the selected one
     */
    private void applySelectionState(View v, boolean isSelected) {
        if (v == null) return;

        View selectedIndicator = v.findViewById(R.id.row_selected_indicator);
        if (selectedIndicator != null) {
            // Unselected rows are set to transparent rather than left alone, so a view bound again
            // never keeps an earlier highlight.
            int bg = (isSelected) ? selectedColor : ContextCompat.getColor(getContext(), R.color.transparent);
            selectedIndicator.setBackgroundColor(bg);
        }

        View rowAlpha = v.findViewById(R.id.row_alpha);
        // Fade row name for unselected.
        float alpha = isSelected ? 1f : 0.55f;
        // Selected rows draw at full opacity and all others at 0.55.
        ViewUtils.setViewAlpha(rowAlpha, alpha);
    }

    private void bindShareButton(TableRow row, ImageButton shareButton, int shareButtonSize) {
        SharingData sharingData = row.getSharingData();

        // This cast throws ClassCastException if the context is not a BaseActivity, even when the
        // row has no sharing data.
        final BaseActivity toolbarActivity = (BaseActivity) context;
        final Intent shareIntent = createShareIntent(sharingData);

        if (shareIntent != null) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setImageResource(R.drawable.appmenu_button_share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toolbarActivity.startActivity(shareIntent);
                }
            });
        } else {
            // INVISIBLE keeps the button's space, so row layout is the same whether or not a row
            // can be shared.
            shareButton.setVisibility(View.INVISIBLE);
        }

        // The tint is applied even when the button is hidden, so it is already correct if a later
        // bind shows it.
        ViewUtils.setImageTint(shareButton, accentColor);
    }

    /**
     * Get theme's tint and highlight colors from tint color.
     */
    private void initThemeColors() {
        ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
        accentColor = ColorUtils.toColor(palette.primaryAccent);

        // Set selected color, and check against drawer bg color.
        int drawerBgColor = ColorUtils.toColor(palette.primary);
        int tintColor = ApplicationInstance.getCurrentInstance().getTintColor();
        selectedColor = tintColor;
        // This falls back in order: tint, then white, then black. For example, on a white drawer
        // with a near-white tint, the tint and then white fail isDistinct, so black is used. If
        // black also failed, black would still be kept.
        if (!ColorUtils.isDistinct(selectedColor, drawerBgColor)) {
            selectedColor = Color.WHITE;
        }
        if (!ColorUtils.isDistinct(selectedColor, drawerBgColor)) {
            selectedColor = Color.BLACK;
        }
    }

    @Override
    protected void bindItemView(int position, View itemView, T t) {
        // The listener and tag are set before the type check, so items that are not TableRows
        // still click and carry their data but get no further binding.
        itemView.setOnClickListener(getOnItemClickListener());
        itemView.setTag(t);
        if (!(t instanceof TableRow)) return;
        TableRow row = (TableRow) t;

        // This one pixel size both picks the image key and sizes the loaded indicator.
        int indicatorSize = context.getResources().getDimensionPixelSize(R.dimen.app_menu_row_indicator_size);

        ImageView rowIndicator = (ImageView) itemView.findViewById(R.id.row_indicator);
        ImageButton shareButton = (ImageButton) itemView.findViewById(R.id.row_secondary_action);

        // Load Indicator
        String indicatorKey = row.getOptimalKey(indicatorSize, 0, null);
        ImageLoader.loadIndicator(imageLoader, rowIndicator, indicatorSize, accentColor, indicatorKey);
        // For this key the spinner and the indicator swap places. The spinner shows until
        // appMenuCurrent is true, and then the indicator shows.
        if (indicatorKey.equals("logo_loader")) {
            ProgressBar loadingSpinner = (ProgressBar) itemView.findViewById(R.id.loading_spinner);
            if (ApplicationInstance.getCurrentInstance().appMenuCurrent) {
                loadingSpinner.setVisibility(View.INVISIBLE);
                rowIndicator.setVisibility(View.VISIBLE);
            } else {
                loadingSpinner.setVisibility(View.VISIBLE);
                rowIndicator.setVisibility(View.INVISIBLE);
            }
        } else {
            ProgressBar loadingSpinner = (ProgressBar) itemView.findViewById(R.id.loading_spinner);
            // This branch checks for a missing spinner, so layouts without one still bind.
            if (loadingSpinner != null) {
                loadingSpinner.setVisibility(View.INVISIBLE);
            }
            rowIndicator.setVisibility(View.VISIBLE);
        }

        // Screen readers announce the row by its name.
        itemView.setContentDescription(row.getName());

        ViewUtils.setText(itemView, R.id.row_name, row.getName(), false);
        ViewUtils.setTextColor(itemView, R.id.row_name, accentColor);

        // Selected State
        boolean isSelected = position == selectionCount;
        applySelectionState(itemView, isSelected);

        // Share Button
        bindShareButton(row, shareButton, indicatorSize);
    }

    @Override
    protected View createHeaderView(ViewGroup parent, Header.HeaderStyle style) {
        View view;

        // The choice reads the style of getHeader(), not the style parameter.
        if (getHeader() != null && getHeader().getStyle() == Header.HeaderStyle.ICON) {
            view = new HeaderView.HeaderViewBuilder(getContext())
                    .setHeader(getHeader())
                    .setLayoutId(R.layout.app_menu_icon_header).build();
            view.setContentDescription(TheChurchApp.getInstance().getResources().getString(R.string.accessibility_profile));


            // The listeners hold weak references, so they do not keep the header or activity
            // alive. Once either is gone, or the context is not a BaseActivity, a tap does
            // nothing.
            final WeakReference<Header> headerRef = new WeakReference(getHeader());
            final WeakReference<Context> contextRef = new WeakReference(getContext());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Header header = headerRef.get();
                    Context context = contextRef.get();

                    if (header == null || !(context instanceof BaseActivity)) return;

                    // handler 0 is the me handler.
                    NavigationHandler meTapHandler = null;
                    // The handler is set up with setExtraWithRootAppAssociation before navigating,
                    // and the drawer is closed only after navigate has run.
                    HeaderItem headerItem = (HeaderItem) header.getItem(0);
                    if (headerItem != null) {
                        meTapHandler = headerItem.getNavigationHandler();
                    }

                    if (meTapHandler != null) {
                        meTapHandler.setExtraWithRootAppAssociation();
                        meTapHandler.navigate(context);
                        AppMenuController appMenu = ((BaseActivity) context).getAppMenu();
                        if (appMenu != null) {
                            appMenu.closeDrawer();
                        }
                    }
                }
            });

            // The settings button is optional in the icon header layout, and no listener is
            // attached when it is absent.
            ImageButton settingsButton = (ImageButton) view.findViewById(R.id.settings_button);
            if (settingsButton != null) {
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Header header = headerRef.get();
                        Context context = contextRef.get();

                        if (header == null || !(context instanceof BaseActivity)) return;


                        // handler 1 is the settings handler.
                        NavigationHandler settingsTapHandler = null;
                        // Same flow as the header tap, but it uses header item 1.
                        HeaderItem headerItem = (HeaderItem) header.getItem(1);
                        if (headerItem != null) {
                            settingsTapHandler = headerItem.getNavigationHandler();
                        }

                        if (settingsTapHandler != null) {
                            settingsTapHandler.setExtraWithRootAppAssociation();
                            settingsTapHandler.navigate(context);
                            AppMenuController appMenu = ((BaseActivity) context).getAppMenu();
                            if (appMenu != null) {
                                appMenu.closeDrawer();
                            }
                        }
                    }
                });
            }

        } else {
            // The plain header has no click handling and is inflated with no parent.
            view = ViewUtils.inflate(R.layout.app_menu_header, null, getContext());
        }

        return view;
    }

    @Override
    protected boolean headerViewEnabled() {
        // This always returns true, so a header view is always requested.
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 reports type 1 and every other position reports type 0, so views are not
        // exchanged between the first position and the item rows.
        if (position == 0) {
            return 1;
        }
        return 0;
    }

}
