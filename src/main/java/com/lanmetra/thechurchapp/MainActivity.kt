/*
 * Starts and hosts a loaded app. onCreate either reuses a structure kept across a configuration
 * change or asks ApiClient to load an app by key. The AppLoadListener callbacks then call
 * initializeContent, which drains queued handlers, installs the main layout, fills the bottom tabs
 * through BottomTabAdapter and sets contentLoaded. On Android 12 and later, a pre-draw listener
 * holds back drawing until contentLoaded is true. Key events, back presses and permission results
 * go to the selected tab's fragment first. launchApp saves the current app stack and opens another
 * app by key.
 */
package com.lanmetra.thechurchapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.lanmetra.thechurchapp.api.AppLoadListener
import com.lanmetra.thechurchapp.api.ApiClient
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext
import com.lanmetra.thechurchapp.handlers.app.AppHandler
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.LoadState
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationItem
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.thechurchapp.resources.R
import com.lanmetra.util.Analytics
import com.lanmetra.util.AppUtil
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.BottomBarTheme.BottomBarThemeBuilder
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.StringUtils
import com.lanmetra.util.ViewUtils
import com.lanmetra.util.trigger.TriggerKey
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.appMenu.AppMenuController
import com.lanmetra.util.cast.PlaybackUtils
import com.lanmetra.util.glide.GlideApp
import com.lanmetra.util.glide.GlideRequests
import com.lanmetra.util.glide.GlideUtil
import java.util.ArrayList

/**
 * The main activity for the app.
 */
open class MainActivity : BaseActivity(), AppLoadListener {
    /**
     * Navigation tree of the current app. It is null until a load finishes or a retained instance
     * is restored, and getNavigationHandler returns it as the activity's handler.
     */
    private var structure: ApplicationStructure? = null

    /**
     * Inflated once in onCreate and only made the content view in initializeContent, so it must
     * not be touched before onCreate.
     */
    private lateinit var rootView: View
    private var tabManager: BottomTabAdapter? = null
    /**
     * Reset to false in onCreate and set true only at the end of initializeContent. It gates the
     * pre-draw listener and showLoadingView.
     */
    @JvmField
    var contentLoaded = false
    /**
     * Tab to select when tabs are set. It is restored from saved state, and getTopBarHandler falls
     * back to it when the adapter has no valid position.
     */
    private var selectedIndex = 0

    /**
     * Null handlers and handlers that are not NavigationHandler are ignored. A handler equal to
     * one of the structure's items selects that tab; for example, a match on the third item gives
     * index 2. Any other handler opens as a separate navigation.
     */
    fun navigateToHandler(handler: ActionHandler?) {
        if (handler != null && handler is NavigationHandler) {
            var index = -1
            val h = handler as NavigationHandler?

            var navItems = structure?.navigationItems
            if (navItems != null && h != null) {
                // The first equal item wins, so duplicate handlers in the list always map to the
                // lowest index.
                for (i in 0 until navItems.size) {
                    if (h == navItems[i].navigationHandler) {
                        index = i
                        break
                    }
                }
            }

            if (index >= 0) {
                // With no adapter, a handler that matched a tab causes no change.
                if (tabManager != null) {
                    // Update the selected bottom bar item
                    if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
                        // The tab index is used directly as the bottom bar item id.
                        tabManager?.bottomTabBar?.setSelectedItemId(index)
                    }
                    tabManager?.selectTab(index)
                }
            } else {
                // Unmatched handlers are stamped with the current time in milliseconds, as a
                // string, before navigating or showing the unavailable-content error.
                h?.setExtra("sapTimestamp", System.currentTimeMillis().toString())
                NavigationHandler.navigateOrShowError(h, this@MainActivity, R.string.error_content_is_unavailable, 0)
            }
        }
    }

    /**
     * Takes from the head of the shared queue and removes each handler before navigating to it.
     * Handlers therefore run in queue order, and one that fails cannot be dispatched twice.
     */
    private fun dispatchPendingHandlers() {
        while (TheChurchApp.handlers.size > 0) {
            val h = TheChurchApp.handlers[0]
            TheChurchApp.handlers.remove(h)
            navigateToHandler(h)
        }
    }

    /**
     * The order of steps matters. The structure is taken from the current instance, the saved app
     * stack is cleared, and a pending AppHandler can divert to another app before any UI is built.
     * The content view, toolbar and tabs are set up next, and contentLoaded is set last.
     */
    private fun initializeContent() {
        Log.i("MainActivity", "initializeContent()")

        val instance = ApplicationInstance.getCurrentInstance()
        structure = instance.structure

        ApplicationInstance.removeSavedAppStack()

        // The structure is already assigned when this returns, so a dead activity keeps the data
        // but builds no UI.
        if (!isAlive()) return

        if (!DeviceUtils.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // Only the first AppHandler is acted on. It is removed, and the method returns at once,
        // which ends the loop and skips all UI setup. A later onLoadComplete reaches this method
        // again with that handler gone.
        for (h in TheChurchApp.handlers) {
            if (h is AppHandler) {
                TheChurchApp.handlers.remove(h)
                // An empty key starts no load, and the method still returns without showing
                // content.
                if (StringUtils.isNotEmpty(h.appKey)) {
                    loadAppByKey(h.appKey)
                }
                return
            }
        }

        dispatchPendingHandlers()

        // Replaces the splash layout set in onCreate, if any.
        setContentView(rootView)

        val instanceAppBar = ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar
        ViewUtils.setVisible(rootView.findViewById(R.id.bottom_tabbar), instanceAppBar)

        // Runs after the content view is set, because the toolbar views come from that layout.
        initToolbar()

        //Setup tabs
        tabManager?.setTabs(structure?.navigationItems, selectedIndex)

        PlaybackUtils.initialize()

        updateContentLayout()

        // Set last so the pre-draw listener only lets a frame through once tabs and layout exist.
        contentLoaded = true
    }

    /**
     * Returning false from onPreDraw cancels each frame until content is ready. The listener
     * removes itself on the first pass after contentLoaded is true. Below Android 12 nothing is
     * deferred; onCreate shows the splash layout instead.
     */
    private fun deferDrawUntilReady() {
        // For Android 12+, prevent the app from drawing until the content is ready
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val content: View = findViewById(android.R.id.content)
            content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    return if (contentLoaded) {
                        content.viewTreeObserver.removeOnPreDrawListener(this)
                        true
                    } else {
                        false
                    }
                }
            })
        }
    }

    /**
     * The result comes back through this activity's onLoadStarted, onLoadComplete and onLoadError.
     */
    private fun loadAppByKey(appKey: String?) {
        ApiClient.getInstance().loadApp(appKey, this)
    }

    private fun logDebugMode() {
        AppUtil.showToastInApp("Debug mode is ON")
    }

    /**
     * Sends a title tap to the selected tab's handler with the title view id. Nothing happens when
     * no tab is selected.
     */
    override fun createTitleClickListener(title: FadingTextView?): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                val h = tabManager?.selectedItem?.navigationHandler
                h?.onActionItemClicked(R.id.actionbar_title)
            }
        }
    }

    override fun getNavigationHandler(): NavigationHandler? {
        return structure
    }

    /**
     * Prefers the selected fragment's bottom bar theme and falls back to the default. Either way
     * the theme is bound to the adapter's tab bar view.
     */
    override fun createBottomBar(): BottomBarThemeBuilder? {
        val h = getTopBarHandler()
        return (h?.fragment?.themeBuilderForBottomBar ?: super.createBottomBar())?.setBarView(tabManager?.bottomTabBar)
    }

    override fun createTopBar(): BottomBarThemeBuilder? {
        return getTopBarHandler()?.fragment?.themeBuilderForTopBar ?: super.createTopBar()
    }

    /**
     * Uses the adapter's selected position. When there is no adapter, or the position is negative,
     * it uses selectedIndex.
     */
    override fun getTopBarHandler(): NavigationHandler? {
        var index = tabManager?.selectedPosition ?: -1
        if (index < 0) index = selectedIndex
        return structure?.navigationItems?.get(index)?.navigationHandler
    }

    /**
     * A React Native fragment in the selected tab gets the key event first. The normal activity
     * dispatch runs only if that fragment did not handle it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        var handled = false
        tabManager?.let {
            val fragment = it.getFragment(it.selectedPosition)
            if (fragment is ReactNativeHandlerFragment) {
                handled = fragment.dispatchKeyEvent(event)
            }
        }
        if (!handled) {
            handled = super.dispatchKeyEvent(event)
        }
        return handled
    }

    /**
     * Errors from an instance that is no longer current are ignored. They are also ignored when
     * usable data already exists: constants for a Setup failure, or structure content for a
     * Structure failure. Otherwise placeholder UI is shown.
     */
    override fun onLoadError(instance: ApplicationInstance, appLoadContext: AppLoadContext, e: Exception?) {
        val err = e?.toString() ?: "unknown"
        Log.e("MainActivity", "App Key Resolver Error: $err")

        if (!isAlive()) return
        if (instance !== ApplicationInstance.getCurrentInstance()) return

        if (appLoadContext === AppLoadContext.Setup &&
            StringUtils.hasEntries(instance.constants)
        ) {
            return
        } else if (appLoadContext === AppLoadContext.Structure && instance.structure != null
            && instance.structure!!.hasContent()
        ) {
            return
        }

        // Flash the placeholder UI to user
        initializeContent()
        // Four placeholder tabs (0..3 inclusive), each backed by a "list" handler created with no
        // data, replace whatever initializeContent set.
        val items = ArrayList<NavigationItem>()
        for (i in 0..3) {
            val item = NavigationItem()
            item.navigationHandler = NavigationHandler.CreateHandler("list", null as String?)
            items.add(item)
        }
        tabManager?.setTabs(items, selectedIndex)
    }

    override fun onLoadComplete(instance: ApplicationInstance) {
        // A late completion from a stale instance must not rebuild the UI.
        if (instance !== ApplicationInstance.getCurrentInstance()) return
        initializeContent()
    }

    override fun onLoadStarted(instance: ApplicationInstance) {
        getAppMenu()?.reloadMenu()
    }

    /**
     * A transparent or hidden top bar pins the view pager to the parent's top, so content runs
     * under the toolbar. Any other style anchors it below toolbar_container.
     */
    override fun updateContentLayout() {
        super.updateContentLayout()

        val viewPager = findViewById<View>(R.id.viewPager)
        val params: ConstraintLayout.LayoutParams? = viewPager?.layoutParams as? ConstraintLayout.LayoutParams
        if (getTopBarHandler()?.topBarStyle === TopBarStyle.TRANSPARENT ||
            getTopBarHandler()?.topBarStyle === TopBarStyle.HIDDEN
        ) {
            params?.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params?.topToBottom = ConstraintLayout.LayoutParams.UNSET
        } else {
            params?.topToTop = ConstraintLayout.LayoutParams.UNSET
            params?.topToBottom = R.id.toolbar_container
        }
        if (params != null && viewPager != null) {
            // Reassigning the params applies the changed constraints to the view pager.
            viewPager.layoutParams = params
        }
    }

    /**
     * The side menu trigger is registered only when the action bar shows and the menu has a drawer
     * toggle. The search trigger also needs search enabled and a non-container app, and it uses
     * the same app_menu_button id.
     */
    override fun initToolbar() {
        super.initToolbar()

        if (shouldShowActionBar() && getSupportActionBar() != null && getAppMenu()?.drawerToggle != null) {
            val instance = ApplicationInstance.getCurrentInstance()
            instance.triggerManager.registerTrigger(TriggerKey.SIDEMENU, R.id.app_menu_button)

            if (ApplicationInstance.getSearchProviderInstance().isSearchEnabled && !ApplicationInstance.getCurrentInstance().isContainerApp) {
                val instance = ApplicationInstance.getCurrentInstance()
                instance.triggerManager.registerTrigger(TriggerKey.SEARCH, R.id.app_menu_button)
            }
        }
    }

    /**
     * The instance's showTopBar option can hide the bar even when the base class would show it.
     */
    override fun shouldShowActionBar(): Boolean {
        return super.shouldShowActionBar() && ApplicationInstance.getCurrentInstance().displayOptions.showTopBar
    }

    fun getStructure(): Any? {
        return structure
    }

    /**
     * Does nothing while no main_drawer_layout view is in the current content view.
     */
    override fun showBottomBar() {
        if (findViewById<View>(R.id.main_drawer_layout) == null)
            return
        super.showBottomBar()
    }

    /**
     * Edge-to-edge is set before super.onCreate. It uses setDecorFitsSystemWindows on Android 12
     * and later, and layout-fullscreen flags below that.
     */
    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        val window = window
        val decorView: View = window.decorView

        // Enable edge-to-edge display
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setDecorFitsSystemWindows(false)
        } else {
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        Log.i("MainActivity", "starting onCreate()")
        super.onCreate(savedInstanceState)

        ReactPlatformBridge.initReactDelegate(this, null)

        // The activity may be recreated, so drawing is held back again until this instance
        // finishes initializeContent.
        contentLoaded = false
        TheChurchApp.beginSession()
        overridePendingTransition(0, 0)

        window.setFormat(PixelFormat.RGBA_8888)

        // If this is the first run of this Activity, show the splash screen.
        if (savedInstanceState == null) {
            //For SDK < 31
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.splash)
            }
        } else {
            // Otherwise, restore the last selected index so we know which tab to load.
            selectedIndex = savedInstanceState.getInt(SAVED_SELECTED_INDEX)
        }

        //Migrates downloaded media if needed
        PlaylistLibrary.checkAndMigrateMediaDownloads(this)

        AppUtil.updateSecurityProvider(this)

        // The main layout is inflated early so it is ready whether content comes from a retained
        // structure or from a later load.
        rootView = ViewUtils.inflate(R.layout.main_activity, null, this)
        tabManager = BottomTabAdapter(this, rootView)

        // A structure kept across a configuration change that still has content is shown at once,
        // with no new load.
        structure = lastCustomNonConfigurationInstance as? ApplicationStructure
        deferDrawUntilReady()

        if (structure != null && structure!!.hasContent()) {
            initializeContent()
            return
        }

        if (!DeviceUtils.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // The key comes from the intent extra set by launchApp. If it is absent, a fixed default
        // key is used, except when ApiClient.isAppUtility() is true, where null is passed on.
        var appKey: String? = intent.getStringExtra("appKey")
        if (appKey == null && !ApiClient.isAppUtility()) appKey = "YOUR_APP_KEY"
        loadAppByKey(appKey)
        Analytics.recordAppLaunch()

        Log.i("MainActivity", "finishing onCreate()")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tabs are released only when the activity is really going away, not when it is recreated
        // for a configuration change.
        if (!isChangingConfigurations) {
            tabManager?.releaseTabs()
        }
        TheChurchApp.endSession()
    }

    /**
     * Back first closes an open app menu. Otherwise the selected tab's fragment may consume it,
     * but only when an action bar exists.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMenuOpen()) {
                dismissAppMenu()
                return true
            } else if (getSupportActionBar() != null) {
                tabManager?.let { tabManager ->
                    val fragment = tabManager.getFragment(tabManager.selectedPosition) as? HandlerFragment
                    if (fragment != null && fragment.onBackKeyPressed())
                        return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the selected tab's fragment receives the result.
        tabManager?.let { tabManager ->
            // Forward the result to the fragment of the selected tab
            val fragment = tabManager.getFragment(tabManager.selectedPosition) as? HandlerFragment
            fragment?.handleRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        // Menu history is cleared before the base class resumes.
        AppMenuController.resetHistory()
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Save the currently selected index so we can re-select the same tab on orientation changes.
        selectedIndex = tabManager?.selectedPosition ?: 0
        outState.putInt(
            SAVED_SELECTED_INDEX,
            selectedIndex
        )
    }

    override fun onStart() {
        super.onStart()
        // Runs only while a session is active. It shows the debug toast, counts a launch and
        // resets session state.
        if (TheChurchApp.isSessionActive()) {
            logDebugMode()
            TheChurchApp.incrementLaunchCount()
            TheChurchApp.resetSessionState()
        }
    }

    fun getTabManager(): BottomTabAdapter? {
        return tabManager
    }

    /**
     * An instance with content is adopted directly, and each handler's fragment is reset so the
     * tabs are rebuilt for it. An instance without content is loaded by its key, with the outcome
     * coming back through the load callbacks.
     */
    fun applyInstance(instance: ApplicationInstance?) {
        if (instance == null) return

        if (instance.structure != null && instance.structure!!.hasContent()) {
            structure = instance.structure
            if (structure != null && structure!!.navigationItems != null) for (ni in structure!!.navigationItems!!) {
                ni.navigationHandler?.resetFragment()
            }
            initializeContent()
        } else {
            loadAppByKey(instance.appKey)
        }
    }

    /**
     * Acts only before content is loaded and only for sub apps, because a non-sub app picks the
     * splash layout and returns. A missing loading_image_view means the loading layout is not up
     * yet, so it is inflated. White top and bottom bars with black text are then applied.
     */
    fun showLoadingView() {
        if (!contentLoaded) {
            val instance = ApplicationInstance.getCurrentInstance()
            val inflateResId: Int =
                if (instance.isSubApp)
                    R.layout.app_loading_view
                else
                    R.layout.splash
            if (inflateResId == R.layout.splash)
                return

            // Inflate the view unless it is already showing
            val currentResId =
                if (findViewById<View>(R.id.loading_image_view) == null)
                    R.layout.splash
                else
                    R.layout.app_loading_view
            if (currentResId != inflateResId) {
                DataBindingUtil.setContentView<ViewDataBinding>(this@MainActivity, inflateResId)
            }

            // Initialize any appropriate bar theme
            BottomBarThemeBuilder(this@MainActivity)
                .setBackgroundColor(Color.WHITE)
                .setTextColor(Color.BLACK)
                .setGravity(Gravity.TOP)
                .applyTheme()
            BottomBarThemeBuilder(this@MainActivity)
                .setBackgroundColor(Color.WHITE)
                .setTextColor(Color.BLACK)
                .setGravity(Gravity.BOTTOM)
                .applyTheme()

            // Update the view with data, if appropriate
            val item = if (ApplicationInstance.getCurrentInstance().states != null) ApplicationInstance.getCurrentInstance().states!!.getNavigationItemForState(LoadState.LOADING) else null
            // Load the background image, if applicable
            var imageView = findViewById<ImageView>(R.id.loading_image_view)
            if (imageView != null) {
                val size = resources.getDimensionPixelSize(R.dimen.app_loading_view_image_size)
                // The icon URL is picked for a square of the dimension's pixel size with the
                // "icon_circle" option.
                val url = if (item?.images != null) item.images!!.getOptimalUrl(size, size, "icon_circle") else null
                if (url != null) {
                    // Go ahead and render; but keep it hidden until we load the image view
                    val path = url.toString()
                    val glide: GlideRequests = GlideApp.with(this)
                    GlideUtil.loadUrl(path, glide).listener(object : RequestListener<Drawable> {
                            override fun onResourceReady(
                                resource: Drawable, model: Any, target: Target<Drawable>,
                                dataSource: DataSource, isFirstResource: Boolean
                            ): Boolean {
                                // The image container becomes visible only once the image is
                                // ready. Returning false lets Glide still set the drawable on the
                                // view.
                                ViewUtils.setVisible(
                                    findViewById(R.id.loading_image_view_container),
                                    true
                                )
                                return false
                            }

                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                return false
                            }
                        }).into(imageView)
                }
            }
            // Display the text, if applicable
            val textContainer = findViewById<TextView>(R.id.loading_text_view)
            if (textContainer != null) {
                ViewUtils.setTextOrHide(textContainer, if (item?.images != null) item.title else null, true)
            }
            // Prepare the cancel button
            val cancelButton = findViewById<Button>(R.id.loading_cancel_button)
            // The cancel button, if present in the layout, uses RestoreStackClickListener.
            cancelButton?.setOnClickListener(RestoreStackClickListener)
        }
    }

    companion object {
        private const val SAVED_SELECTED_INDEX = "selected_index"

        /**
         * Saves the current app stack before opening the new key, so that app can be restored. Sub
         * apps open in SubAppMainActivity. The key travels in the "appKey" extra that onCreate
         * reads, and the transition animation is turned off when the caller is an Activity.
         */
        @JvmStatic
        fun launchApp(appKey: String, context: Context, flags: Int) {
            // push current app onto stack before navigating to new app
            ApplicationInstance.saveStack()
            val appInstance = ApplicationInstance.getInstance(appKey)
            var destination: Class<*>? = MainActivity::class.java
            if (appInstance.isSubApp)
                destination = SubAppMainActivity::class.java
            val intent = Intent(context, destination)
            intent.addFlags(flags)
            intent.putExtra("appKey", appKey)
            context.startActivity(intent)
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }
    }
}
