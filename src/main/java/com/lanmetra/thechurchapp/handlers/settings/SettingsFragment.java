/*
 * Shows a SettingsHandler's rows as a list inside a coordinator layout with a collapsing toolbar.
 * onCreateView installs that toolbar as the activity's action bar. initializeContent then sets the
 * title or builds an icon header, decides on dividers, builds or reuses the SettingsAdapter and
 * shows the content. With an icon header, the app bar is themed from the header's scrim colour,
 * and a scroll listener shows the title only while the bar is fully collapsed. Clicks navigate or
 * flip switches, and every pause asks the handler to upload settings that changed.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.BottomBarTheme;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.HeaderView;

import java.util.List;

// *******************************************************************
// Class definition
// *******************************************************************


public class SettingsFragment extends HandlerListFragment
{

    // ***************************************************************
    // Data model
    // ***************************************************************


    private SettingsHandler settingsHandler = null;
    /**
     * Reused across content reloads to keep its state; onDestroy clears it, and
     * setupTableRowAdapter clears it on large screens.
     */
    private SettingsAdapter adapter;
    /**
     * Set only when an icon header is built; when non-null, getThemeBuilderForTopBar themes the
     * app bar from it instead of the "topBar" palette key.
     */
    private ColorPalette customActionBarPalette = null;
    /**
     * A single instance, so the remove-then-add in setupHeaderView never leaves it registered
     * twice.
     */
    private ToolbarScrollListener toolbarScrollListener = new ToolbarScrollListener();


    // Shows the title only while the app bar is fully collapsed
    private class ToolbarScrollListener implements AppBarLayout.OnOffsetChangedListener
    {
        /**
         * Last collapsed state that was applied to the title, used to update the title only when
         * that state changes.
         */
        boolean collapsed = false;
        /**
         * Forces the next offset callback to re-read the scroll range and set the title even if
         * the collapsed state did not change.
         */
        boolean firstRun = true;

        /**
         * -1 means the range has not been read yet.
         */
        int totalScrollRange = -1;


        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
        {
            // The range is re-read on a first run because a replaced header can change the app
            // bar's height.
            if (totalScrollRange == -1 || firstRun) totalScrollRange = appBarLayout.getTotalScrollRange();
            // verticalOffset is 0 when expanded and grows negative as the bar scrolls up, e.g.
            // range 300 and offset -300 sum to 0 (collapsed), while offset -299 does not.
            boolean fullyCollapsed = totalScrollRange + verticalOffset == 0;
            if (collapsed != fullyCollapsed || firstRun)
            {
                // Shows the handler title only when fully collapsed and clears it otherwise, since
                // the expanded header already shows the content.
                setTitle(fullyCollapsed ? handler.getTitle() : "");
                collapsed = fullyCollapsed;
                if (firstRun) firstRun = false;
            }
        }
    }


    // ***************************************************************
    // Lifecycle
    // ***************************************************************


    public SettingsFragment()
    {
        super();

    }

    /**
     * The lint check is silenced for this non-default constructor; the no-argument one leaves
     * settingsHandler null, which onPause checks for.
     */
    @SuppressLint("ValidFragment")
    public SettingsFragment(NavigationHandler handler)
    {
        super(handler);

        // The cast requires the handler passed in to be a SettingsHandler.
        settingsHandler = (SettingsHandler) handler;
    }


    // ***************************************************************
    // Private methods
    // ***************************************************************

    private void setupCollapsingToolbar()
    {
        ViewGroup toolbarContainer = (ViewGroup)viewPort.findViewById(R.id.collapsing_toolbar);
        ViewUtils.setVisible(toolbarContainer, true);

        Toolbar toolbar = (Toolbar)toolbarContainer.findViewById(R.id.toolbar);
        // Without a toolbar in the layout or a BaseActivity host, the container stays visible but
        // no action bar is set up.
        if (toolbar == null || !(getActivity() instanceof BaseActivity)) return;

        BaseActivity activity = (BaseActivity)getActivity();

        // The home-as-up flag is set after setSupportActionBar, because getSupportActionBar
        // returns the bar built from this toolbar.
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (activity.getAppMenu() != null)
        {
            // The drawer toggle is cleared and set up again after the action bar has been
            // replaced.
            activity.getAppMenu().clearDrawerToggle();
            activity.getAppMenu().setupDrawerToggle();
        }
    }


    private void setupHeaderView()
    {
        // Without a handler or header there is nothing to build, and the default toolbar is left
        // as it is.
        if (handler == null || handler.header == null) return;

        // Only the ICON style builds a header here; other styles keep the plain toolbar and rely
        // on setTitleInViewPort.
        switch (handler.getHeaderStyle())
        {
            case ICON:
                AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.app_bar);
                CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) appBarLayout.findViewById(R.id.collapsing_toolbar);
                ViewGroup toolbarContent = (ViewGroup) toolbarLayout.findViewById(R.id.toolbar_content);

                // Existing children mean the header is being rebuilt, so the listener is made to
                // re-read the range and reapply the title.
                if (toolbarContent.getChildCount() > 0) toolbarScrollListener.firstRun = true;

                HeaderView headerView = new HeaderView.HeaderViewBuilder(getActivity())
                .setTargetViewId(R.id.collapsing_background)
                .setHeader(handler.header)
                .setLayoutId(R.layout.settings_icon_header)
                .build();

                // Clears any earlier header so repeated initialization does not stack header
                // views.
                toolbarContent.removeAllViews();
                toolbarContent.addView(headerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                ViewUtils.setVisible(toolbarLayout, true);

                // Nested scrolling lets list scrolls drive the collapsing of the app bar.
                ViewCompat.setNestedScrollingEnabled(findViewById(R.id.recycler_view), true);

                ColorPalette colorPalette = new ColorPalette();
                // The app bar takes the header's scrim colour as primary with white as accent, so
                // it matches the header when collapsed.
                colorPalette.primary = ColorUtils.fromColorInt(headerView.getScrimColor());
                colorPalette.primaryAccent = ColorUtils.fromColorInt(Color.WHITE);
                customActionBarPalette = colorPalette;
                getThemeBuilderForTopBar().apply();

                // Removing first keeps the listener registered once even when this runs again.
                appBarLayout.removeOnOffsetChangedListener(toolbarScrollListener);
                appBarLayout.addOnOffsetChangedListener(toolbarScrollListener);
                break;
        }
    }

    private void setupRecyclerView()
    {

        // Returns with no divider when there are no rows.
        List<SettingsRow> tableRows = settingsHandler.tableRows;
        if (tableRows == null) return;
        boolean hasMasterSetting = false;
        for (SettingsRow row : tableRows)
        {
            // SettingsHandler.parseJson inserts a MASTER row when notification channels exist;
            // lists with that row get no divider decoration.
            if (row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER)
            {
                hasMasterSetting = true;
                break;
            }
        }

        if (!hasMasterSetting)
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
    }


    // ***************************************************************
    // Overrides

    @Override
    protected ViewGroup.LayoutParams generateViewStatesLayoutParams()
    {
        // ScrollingViewBehavior places the content below the AppBarLayout and ties its scrolling
        // to the bar's collapse.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        return params;
    }

    @Override
    public BottomBarTheme.BottomBarThemeBuilder getThemeBuilderForTopBar()
    {
        BottomBarTheme.BottomBarThemeBuilder themeBuilder = super.getThemeBuilderForTopBar();
        // Both branches clear the background and foreground and target the app_bar view; they
        // differ only in the palette source.
        if (customActionBarPalette != null)
        {
            return themeBuilder
                    .setBackground(null)
                    .setForeground(null)
                    .setPaletteKey(null)
                    .setPalette(customActionBarPalette)
                    .setTargetView(getActivity().findViewById(R.id.app_bar));
        }
        else
        {
            return themeBuilder
                    .setBackground(null)
                    .setForeground(null)
                    .setPaletteKey("topBar")
                    .setTargetView(getActivity().findViewById(R.id.app_bar));

        }
    }

    @Override
    public int getBackgroundResourceId()
    {
        return (R.color.plain_background);
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.settings;
    }

    @Override
    public int getRootLayoutResourceId()
    {
        return R.layout.activity_coordinator_layout;
    }

    @Override
    public int getRowLayoutResourceId()
    {
        return R.layout.settings_row;
    }

    @Override
    protected boolean supportsConnectionBar()
    {
        return false;
    }

    @Override
    public boolean suppressMainToolbar()
    {
        // The fragment provides its own toolbar inside the collapsing layout, so the host's main
        // toolbar is hidden.
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after super has inflated the view, since it looks the toolbar up in viewPort.
        setupCollapsingToolbar();

        return v;
    }

    @Override
    public void onClick(View view)
    {
        if (!canClickItem(view)) return;

        // The row for each item view is stored in the view's tag.
        SettingsRow row = (SettingsRow)view.getTag();

        FragmentActivity activity = getActivity();

        switch (row.style)
        {
            case NAVIGATION:
                if (row.getHandler() instanceof NavigationHandler) ((NavigationHandler)row.getHandler()).navigate(activity);
                break;
            case SWITCH:
                // Sets the switch to the opposite of the setting's current value, then falls
                // through to the default branch's break.
                if (row.setting instanceof BooleanSetting) adapter.setSwitchChecked(view, !((BooleanSetting)row.setting).getBooleanValue());
            default:
                break;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the adapter so the next setupTableRowAdapter creates a new one.
        adapter = null;
    }

    protected void setupTableRowAdapter()
    {
        if (settingsHandler.tableRows != null)
        {
            if (DeviceUtils.isLargeScreen(getActivity()))
            {
                // On large screens the adapter is always rebuilt rather than reused.
                adapter = null;
            }

            if (adapter == null)
            {
                adapter = new SettingsAdapter(getActivity(), this, getRowLayoutResourceId(), settingsHandler);
            }
            else
            {
                // No header is passed when hosted in a SettingsActivity; otherwise the handler's
                // header is used.
                adapter.setHeader((getActivity() instanceof SettingsActivity) ? null : settingsHandler.header);
                adapter.setItems(settingsHandler.tableRows);
            }

            setRecyclerViewAdapter(adapter);
        }
    }

    @Override
    public void initializeContent()
    {
        if (handler != null)
        {
            // ICON headers get their title from the scroll listener instead of the view port.
            if (handler.getHeaderStyle() != Header.HeaderStyle.ICON)
            {
                this.setTitleInViewPort(handler.getTitle());

            }
            // The header is set up before the adapter, and showContent runs last, once the list is
            // ready.
            setupHeaderView();
            setupRecyclerView();
            setupTableRowAdapter();
            showContent();
        }

    }

    @Override
    protected void setTitle(String title)
    {
        // Writes into the FadingTextView inside the activity's toolbar and does nothing if either
        // view is missing.
        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            FadingTextView actionbarTitle = (FadingTextView)toolbar.findViewById(R.id.actionbar_title);
            if (actionbarTitle != null) actionbarTitle.setText(title);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Called on every pause; uploadSettings itself returns early when the settings JSON has
        // not changed.
        if (settingsHandler != null) settingsHandler.uploadSettings();
    }

}
