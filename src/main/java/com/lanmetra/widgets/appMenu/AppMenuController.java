/*
 * Builds and drives the app's side navigation drawer inside a BaseActivity. It sizes the drawer
 * panel, tints it from the side-menu palette, fills a main menu list and an optional favorites
 * list, and shows a branding badge. Tapping a row only records the pending position and its
 * source, then closes the drawer; the toggle's close callback later resolves the row's handler and
 * navigates. A static history of main-menu positions is shared by all instances and decides which
 * row is highlighted. Local broadcasts refresh the views or collapse the menu, and destroy()
 * unregisters them and releases the activity.
 */
package com.lanmetra.widgets.appMenu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.DebugActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesAdapter;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.widgets.touch.MultiTapListener;
import com.lanmetra.util.glide.GlideApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor casts its context to BaseActivity, so any other context type fails with a
 * ClassCastException there.
 */
public class AppMenuController {
    private BaseActivity activity = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private RecyclerView drawerList = null;
    private RecyclerView favoritesList = null;
    private DrawerLayout drawerLayout = null;
    private AppMenuHandler menuHandler = null;
    private FavoritesHandler favoritesHandler = null;
    private AppMenuAdapter menuAdapter = null;
    private FavoritesAdapter favoritesAdapter = null;

    private float contentWidthRatio = 0.84f;
    /**
     * Field initializers run once per instance, so the width reflects the screen size at
     * construction and is not recomputed on rotation.
     */
    private int maxContentWidth = (int) TheChurchApp.getAppContext().getResources().getDimension(R.dimen.app_menu_max_content_width);
    /**
     * Panel width is 84% of the screen, capped by the dimension; on a 1080-pixel screen 1080 ×
     * 0.84 = 907.2 truncates to 907, which is used unless the max dimension resolves smaller.
     */
    private int contentWidth = Math.min((int) (DeviceUtils.getScreenWidth() * contentWidthRatio), maxContentWidth);
    /**
     * Both colors stay white until applyThemeColors reads the palette; updateBadge later tints the
     * logo with accentColor.
     */
    private int accentColor = Color.WHITE;
    private int backgroundColor = Color.WHITE;

    /**
     * -1 means no navigation is waiting; row taps set it, onDrawerClosed consumes it, and opening
     * or dragging the drawer clears it.
     */
    private int pendingPosition = -1;
    /**
     * Tells navigateToRow whether pendingPosition indexes the main menu rows or the favorites
     * table rows.
     */
    private MenuSource menuSource = MenuSource.DEFAULT;

    public enum MenuSource {
        DEFAULT,
        FAVORITES
    }

    /**
     * Static, so it outlives each controller and is shared across activities; its last entry is
     * the current selection, and only main-menu positions are stored.
     */
    private static ArrayList<Integer> navigationHistory = new ArrayList<>();
    private BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleFavoritesEvent(intent);
        }
    };
    private final BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUserEvent(intent);
        }
    };

    /**
     * Order matters: the menu data must load before setupDrawerList, and setupDrawerLayout must
     * run before the toggle and list setup, which use drawerLayout without a null check on it.
     */
    public AppMenuController(Context context) {
        activity = (BaseActivity) context;

        AppMenuHandler menuHandler = new AppMenuHandler();
        menuHandler.loadData();
        this.menuHandler = menuHandler;

        initState();
        setupDrawerLayout();
        applyThemeColors();

        setupDrawerToggle();
        // Applies contentWidth to the container, the same width updateBadge later uses to size the
        // logo.
        updateContainerWidth();

        setupDrawerList();
        setupFavoritesList();
        // Runs after both lists exist; the same method runs again when a favorites REFRESHED event
        // arrives.
        refreshViews();

        // Receivers stay registered until destroy() or the matching unregister methods run.
        registerFavoritesReceiver();
        registerUserReceiver();
    }

    /**
     * A negative position, such as indexOf returning -1 for a row no longer in the list, is
     * ignored. Handlers that are not NavigationHandlers do nothing, and the main-menu history is
     * not touched for them.
     */
    private void navigateToRow(MenuSource menuSource, int position) {
        if (position < 0) return;
        ActionHandler handler;
        if (menuSource == MenuSource.FAVORITES) {
            handler = favoritesHandler.tableRows.get(position).getHandler();
        } else {
            handler = menuHandler.rows.get(position).getHandler();
        }
        if (handler instanceof NavigationHandler) {
            // ApplicationStructure and AppHandler handlers navigate without the root-app
            // association extra; every other navigation handler gets it.
            if (!(handler instanceof ApplicationStructure || handler instanceof AppHandler)) {
                ((NavigationHandler) handler).setExtraWithRootAppAssociation();
            }
            ((NavigationHandler) handler).navigate(activity);
            // Zero animations make the new screen replace the current one without a transition
            // after the drawer has closed.
            activity.overridePendingTransition(0, 0);
            if (menuSource == MenuSource.DEFAULT) {
                // Consecutive duplicates are skipped: with history [2, 5], navigating to 5 leaves
                // it unchanged, while navigating to 3 gives [2, 5, 3].
                if (navigationHistory.size() == 0 || navigationHistory.get(navigationHistory.size() - 1) != position) {
                    navigationHistory.add(position);
                }
            }
        }
    }

    /**
     * Reads the event type from the "eventType" serializable extra; only REFRESHED acts, and only
     * while the activity is still alive. The type is returned to the caller.
     */
    private FavoritesHandler.FavoritesEventType handleFavoritesEvent(Intent intent) {
        FavoritesHandler.FavoritesEventType eventType = (FavoritesHandler.FavoritesEventType) intent.getSerializableExtra("eventType");
        switch (eventType) {
            case REFRESHED:
                if (activity != null && activity.isAlive()) {
                    refreshViews();
                }
                break;
        }
        return eventType;
    }

    /**
     * Replaces the shared list, so every live controller sees an empty history and getSelectedRow
     * falls back to its default.
     */
    public static void resetHistory() {
        navigationHistory = new ArrayList<>();
    }

    private void initState() {
    }

    private void updateActiveAppBar() {
        if (activity == null) return;
        View appBar = activity.findViewById(R.id.app_menu_active_app_bar);
        boolean showAppBar = false;
        ViewUtils.setVisible(appBar, showAppBar);
    }

    /**
     * The divider shows only when favorites are enabled, and its color comes from the palette's
     * block entry.
     */
    private void updateBottomBarDivider() {
        if (activity == null) return;
        View view = activity.findViewById(R.id.app_menu_bottom_bar_divider);
        ViewUtils.setVisible(view, ApplicationInstance.getRootInstance().isFavoritesEnabled());
        if (view != null) view.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getSideMenuThemePalette().block));
    }

    /**
     * Stores the parsed accent and background colors in fields because updateBadge reads
     * accentColor later; the chevron is tinted through a background tint list, not a fill.
     */
    private void applyThemeColors() {
        if (activity == null) return;
        ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
        accentColor = ColorUtils.parseColor(palette.primaryAccent);
        backgroundColor = ColorUtils.parseColor(palette.primary);

        View view = activity.findViewById(R.id.app_menu_container);
        if (view != null) view.setBackgroundColor(backgroundColor);

        view = activity.findViewById(R.id.app_menu_badge_container);
        if (view != null) view.setBackgroundColor(backgroundColor);

        view = activity.findViewById(R.id.badge_chevron);
        if (view != null) ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(accentColor));
    }

    /**
     * Expects the badge container and its logo view in the layout, since both are used without
     * null checks. The touch listener is replaced on every refresh.
     */
    private void updateBadge() {
        if (activity == null) return;
        FrameLayout badge = activity.findViewById(R.id.app_menu_badge_container);
        ViewUtils.setVisible(badge, true);
        badge.setOnTouchListener(createBadgeTouchListener());

        boolean hasLinkUrl = StringUtils.notEmpty("http://badge.example/app-badge");
        // Without a link the badge drops its foreground and hides the chevron; with one the
        // chevron is shown.
        if (!hasLinkUrl) {
            badge.setForeground(null);
            ViewUtils.setVisible(badge.findViewById(R.id.badge_chevron), false);
        } else {
            ViewUtils.setVisible(badge.findViewById(R.id.badge_chevron), true);
        }

        int padding = activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_padding);
        int chevronWidth = activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_chevron_width);
        // The logo fills what is left of the panel: with a content width of 600, padding 16 and a
        // chevron of 24, the logo is 600 − 32 − 24 = 544 pixels wide.
        int logoSize = contentWidth - (padding * 2) - chevronWidth;

        ImageView logo = badge.findViewById(R.id.badge_logo);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) logo.getLayoutParams();
        layoutParams.width = logoSize;
        logo.setLayoutParams(layoutParams);

        // The cached bitmap is requested at the computed logo size and tinted afterwards with
        // accentColor.
        Bitmap bitmap = LocalCache.getCachedBitmap("menu_branding", logoSize);
        logo.setImageBitmap(bitmap);
        ViewUtils.setTint(logo, accentColor);
    }

    /**
     * The list is looked up under drawerLayout using an overridable id. If the view or the rows
     * are missing, no adapter is built and menuAdapter keeps its previous value.
     */
    private void setupDrawerList() {
        drawerList = drawerLayout.findViewById(getDrawerListId());
        if (drawerList == null || menuHandler.rows == null) return;

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableRow tableRow = (TableRow) v.getTag();
                if (tableRow == null || tableRow.getHandler() == null) return;
                // Rows are matched by the object stored in the view tag; a row missing from the
                // current list yields -1, which navigateToRow ignores.
                int position = menuHandler.rows.indexOf(tableRow);
                setAdapterSelection(menuAdapter, position);

                if (drawerLayout != null) {
                    // Navigation is deferred: only the position and source are recorded here, and
                    // onDrawerClosed performs it once the close finishes.
                    pendingPosition = position;
                    menuSource = MenuSource.DEFAULT;
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        };

        menuAdapter = new AppMenuAdapter(activity, onClickListener, GlideApp.with(activity), getItemLayoutId(), menuHandler.rows, menuHandler.header);
        // The first highlight comes from the shared history, so a new activity shows the row
        // navigated to last.
        menuAdapter.selectionCount = getSelectedRow();

        drawerList.setLayoutManager(new LinearLayoutManager(activity));
        drawerList.setAdapter(menuAdapter);
    }

    /**
     * Shown only when favorites are enabled. A tap reveals the favorites list with an animation,
     * and onDrawerClosed hides it again. The listener holds the controller weakly so the view does
     * not keep it alive.
     */
    private void setupExpandBar() {
        if (activity == null) return;
        View view = activity.findViewById(R.id.app_menu_expand_bar);
        ViewUtils.setVisible(view, ApplicationInstance.getRootInstance().isFavoritesEnabled());
        if (view != null) {
            ViewUtils.setChildTextColor(view, com.lanmetra.thechurchapp.resources.R.id.title, ApplicationInstance.getSideMenuThemePalette().secondaryAccent);
            final WeakReference<AppMenuController> weakThis = new WeakReference<>(this);
            view.setOnTouchListener(new DebugTouchListener(activity) {
                @Override
                public void onTap(View view) {
                    AppMenuController context = weakThis.get();
                    if (context == null) return;
                    if (ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
                        ViewUtils.setVisibleAnimated(context.activity.findViewById(R.id.favorites_list), true, context.activity);
                    }
                }
            });
        }
    }

    /**
     * When favorites are disabled this returns before anything is assigned, leaving
     * favoritesHandler and favoritesAdapter null; setAdapterSelection and destroy both allow for
     * that.
     */
    private void setupFavoritesList() {
        if (!ApplicationInstance.getRootInstance().isFavoritesEnabled()) return;
        favoritesList = drawerLayout.findViewById(R.id.favorites_list);
        if (favoritesList == null) return;
        ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
        favoritesList.setBackgroundColor(ColorUtils.parseColor(palette.primary));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableRow tableRow = (TableRow) v.getTag();
                if (tableRow == null || tableRow.getHandler() == null) return;
                // Indexes the APPS favorites table, the same handler stored in favoritesHandler,
                // which navigateToRow reads when the source is FAVORITES.
                int position = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS).tableRows.indexOf(tableRow);
                setAdapterSelection(favoritesAdapter, position);

                if (drawerLayout != null) {
                    pendingPosition = position;
                    menuSource = MenuSource.FAVORITES;
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        };

        favoritesHandler = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS);
        favoritesAdapter = new FavoritesAdapter(activity, onClickListener, GlideApp.with(activity));
        // The adapter keeps its own favorites receiver, which destroy() unregisters separately
        // from this controller's receiver.
        favoritesAdapter.registerFavoritesReceiver();
        favoritesList.setLayoutManager(new LinearLayoutManager(activity));
        favoritesList.setAdapter(favoritesAdapter);
    }

    private void setupDrawerLayout() {
        drawerLayout = activity.findViewById(R.id.main_drawer_layout);
    }

    private void refreshViews() {
        updateBottomBarDivider();
        setupExpandBar();
        updateActiveAppBar();
        updateBadge();
    }

    /**
     * Casts to DrawerLayout.LayoutParams, so the container must be a direct child of the drawer
     * layout.
     */
    private void updateContainerWidth() {
        View view = activity != null ? activity.findViewById(R.id.app_menu_container) : null;
        if (view == null) return;
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = contentWidth;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Every "AppUserHandlerEvent" broadcast collapses the menu, whatever the intent carries.
     */
    private void onUserEvent(Intent intent) {
        if (activity != null) activity.collapseAppMenu();
    }

    /**
     * selectionCount holds the highlighted index, and the whole list rebinds to redraw it; a null
     * adapter, such as favorites when disabled, is skipped.
     */
    private void setAdapterSelection(TableRowAdapter adapter, int position) {
        if (adapter != null) {
            adapter.selectionCount = position;
            adapter.notifyDataSetChanged();
        }
    }

    private DebugTouchListener createBadgeTouchListener() {
        return new DebugTouchListener(activity) {
            @Override
            public void onTap(View view) {
                Log.d("Touch", "onClick()");
                if (StringUtils.notEmpty("http://badge.example/app-badge")) {
                    NavigationHandler.navigate("externalBrowser", "http://badge.example/app-badge", activity);
                }
            }
        };
    }

    /**
     * Static so callers can lock the drawer without a controller; contexts that are not
     * AppCompatActivity, or layouts without the drawer, are left unchanged.
     */
    public static void setDrawerLocked(final Context context, boolean locked) {
        if (context instanceof AppCompatActivity) {
            final DrawerLayout drawer = ((AppCompatActivity) context).findViewById(R.id.main_drawer_layout);
            if (drawer != null) {
                int lockMode = locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED;
                drawer.setDrawerLockMode(lockMode);
            }
        }
    }

    /**
     * Finds the first main-menu row whose handler equals the given one, then removes only its
     * latest history entry: with a match at row 4, history [1, 4, 2, 4] becomes [1, 4, 2]. Without
     * a match nothing changes.
     */
    public void removeFromHistory(NavigationHandler handler) {
        if (navigationHistory.size() == 0) return;
        int itemToRemove = -1;
        for (int i = 0; i < menuHandler.rows.size(); i++) {
            TableRow row = menuHandler.rows.get(i);
            if (row.getHandler() != null && row.getHandler().equals(handler)) {
                itemToRemove = i;
                break;
            }
        }
        int index = -1;
        if (itemToRemove != -1) {
            for (int i = navigationHistory.size() - 1; i >= 0; i--) {
                if (navigationHistory.get(i) == itemToRemove) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= 0) navigationHistory.remove(index);
    }

    /**
     * Rebuilds only the main menu data and its adapter; favorites and the shared history are left
     * as they are.
     */
    public void reloadMenu() {
        if (activity != null && activity.isAlive()) {
            AppMenuHandler menuHandler = new AppMenuHandler();
            menuHandler.loadData();
            this.menuHandler = menuHandler;
            initState();
            setupDrawerList();
        }
    }

    public void registerUserReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(userReceiver, new IntentFilter("AppUserHandlerEvent"));
    }

    public void registerFavoritesReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(favoritesReceiver, new IntentFilter("favoritesEvent"));
    }

    /**
     * With the field cleared, the next setupDrawerToggle call builds and registers a new toggle.
     */
    public void clearDrawerToggle() {
        drawerToggle = null;
    }

    /**
     * Does nothing without a support action bar, and creates the toggle at most once while the
     * field is set.
     */
    public void setupDrawerToggle() {
        if (activity.getSupportActionBar() == null) return;
        if (drawerToggle == null) {
            final WeakReference<AppMenuController> weakThis = new WeakReference<>(this);
            drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.accessibility_app_menu_open, R.string.accessibility_app_menu_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    AppMenuController context = weakThis.get();
                    if (context == null) return;
                    context.activity.invalidateOptionsMenu();
                    // Clears any pending navigation so a stale tap cannot fire on the next close,
                    // then hides the soft keyboard from the drawer's window.
                    context.pendingPosition = -1;
                    drawerView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) TheChurchApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    AppMenuController context = weakThis.get();
                    if (context == null) return;
                    context.activity.invalidateOptionsMenu();
                    View favoritesList = context.activity.findViewById(R.id.favorites_list);
                    // Hides the favorites list on every close so each opening starts with it
                    // collapsed.
                    ViewUtils.setVisible(favoritesList, false);
                    // Navigation to a tapped row waits until the drawer has finished closing
                    if (context.pendingPosition != -1) {
                        navigateToRow(context.menuSource, context.pendingPosition);
                        context.pendingPosition = -1;
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    AppMenuController context = weakThis.get();
                    if (context == null) return;
                    // A drag cancels the pending navigation and moves the highlight back from the
                    // tapped row to the current history row.
                    if (newState == DrawerLayout.STATE_DRAGGING) {
                        context.pendingPosition = -1;
                        selectRow(getSelectedRow());
                    }
                }
            };
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
    }

    public void unregisterUserReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(userReceiver);
    }

    public void unregisterFavoritesReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(favoritesReceiver);
    }

    /**
     * Resets the highlight to the history row first. If the handler matches a main-menu row that
     * is not already selected, that row is pushed onto the history and highlighted.
     */
    public void selectHandler(ActionHandler actionHandler) {
        selectRow(getSelectedRow());
        if (drawerToggle == null || actionHandler == null) return;

        // The drawer indicator stays enabled on MainActivity, or when the handler is found in the
        // menu; otherwise the toggle drops the drawer indicator.
        boolean isHandlerInList = activity instanceof MainActivity;
        if (menuHandler.rows != null) {
            for (int i = 0; i < this.menuHandler.rows.size(); i++) {
                TableRow row = this.menuHandler.rows.get(i);
                if (row.getHandler() != null && row.getHandler().equals(actionHandler)) {
                    if (i != getSelectedRow()) {
                        navigationHistory.add(i);
                        selectRow(i);
                    }
                    isHandlerInList = true;
                    break;
                }
            }
        }

        drawerToggle.setDrawerIndicatorEnabled(isHandlerInList);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeActionContentDescription(TheChurchApp.getAppContext().getResources().getString(R.string.accessibility_navigate_back));
        }
    }

    public void selectRow(int position) {
        setAdapterSelection(menuAdapter, position);
    }

    public void closeDrawer() {
        if (drawerLayout != null) drawerLayout.closeDrawers();
    }

    /**
     * Unregisters all receivers and detaches adapters and listeners before nulling the fields.
     * After this, methods such as getSelectedRow dereference a null menuHandler, so the instance
     * must not be reused. The static history is kept.
     */
    public void destroy() {
        unregisterFavoritesReceiver();
        unregisterUserReceiver();
        if (favoritesAdapter != null) favoritesAdapter.unregisterFavoritesReceiver();
        if (drawerList != null) {
            drawerList.setLayoutManager(null);
            drawerList.setAdapter(null);
        }
        if (drawerLayout != null && drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        if (favoritesList != null) {
            favoritesList.setAdapter(null);
        }

        // Must run before activity is nulled below, because the badge is looked up through it.
        FrameLayout badge = activity.findViewById(R.id.app_menu_badge_container);
        if (badge != null) badge.setOnTouchListener(null);

        this.activity = null;
        this.drawerToggle = null;
        this.drawerList = null;
        this.favoritesList = null;
        this.drawerLayout = null;
        if (menuHandler != null) menuHandler.destroy();
        this.menuHandler = null;
        this.favoritesHandler = null;
        this.menuAdapter = null;
        this.favoritesAdapter = null;
    }

    /**
     * Navigates from the app's current activity, not this controller's, to the first navigation
     * item of the root structure; it does nothing when there are no items and leaves the history
     * untouched.
     */
    public void navigateToFirstItem() {
        ApplicationStructure structure = ApplicationInstance.getRootInstance().getStructure();
        List<NavigationItem> items = structure.navigationItems;

        NavigationHandler handler = null;
        if (items != null && items.size() > 0) {
            handler = items.get(0).getNavigationHandler();
        }
        if (handler != null) {
            handler.setExtraWithRootAppAssociation();
            handler.navigate(TheChurchApp.getCurrentActivity());
        }
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Subclasses can override this id and the item layout below to reuse the controller with
     * another list.
     */
    protected int getDrawerListId() {
        return R.id.drawer_list;
    }

    protected int getItemLayoutId() {
        return R.layout.app_menu_item;
    }


    /**
     * The last history entry wins. With an empty history the result is 0 when the first row's
     * handler is the ApplicationStructure, otherwise -1 (no highlight): history [3, 1] gives 1, an
     * empty history with a structure first row gives 0.
     */
    public int getSelectedRow() {
        int selection = menuHandler.rows != null && menuHandler.rows.size() > 0 &&
                menuHandler.rows.get(0).getHandler() instanceof ApplicationStructure ? 0 : -1;

        if (navigationHistory.size() > 0) {
            return navigationHistory.get(navigationHistory.size() - 1);
        }
        return selection;
    }

    public boolean isDrawerOpen() {
        return (drawerLayout != null) && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Each subclass supplies onTap for single taps; a multi-tap opens DebugActivity, but only when
     * the stored context is an Activity.
     */
    private static class DebugTouchListener extends MultiTapListener {
        private Context context = null;

        public DebugTouchListener(Context context) {
            super(context);
            this.context = context;
            this.tapWindow = 0;
        }

        @Override
        public void onTapStart(View view) {
        }

        @Override
        public void onTapEnd(View view) {
        }

        @Override
        public void onMultiTap(View view) {
            if (!(context instanceof Activity)) return;
            Activity activity = (Activity) context;
            activity.startActivity(new Intent(activity, DebugActivity.class));
        }

    }
}
