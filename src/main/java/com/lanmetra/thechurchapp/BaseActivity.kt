/*
 * Provides the shared behaviour for the app's activities: it wires the layout's toolbar in as the
 * action bar, adds an optional side drawer menu through AppMenuController, themes the top and
 * bottom bars, hooks into React Native's back and permission handling, and reports session and
 * media lifecycle events to TheChurchApp. Setting content triggers initToolbar, which creates the
 * menu controller once. The drawer helpers then go through getAppMenu and return null-safe
 * defaults before the controller exists or after onDestroy clears it. Subclasses change each step
 * through open hooks such as hasAppMenu, shouldShowActionBar, getNavigationHandler and
 * createTopBar.
 */
package com.lanmetra.thechurchapp

import android.annotation.TargetApi
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.media.MediaPlaybackManager
import com.lanmetra.thechurchapp.s_3DD475.R
import com.lanmetra.util.ActionBarCallback
import com.lanmetra.util.AppUtil
import com.lanmetra.util.BottomBarTheme.BottomBarThemeBuilder
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.appMenu.AppMenuController

open class BaseActivity : AppCompatActivity(), PermissionAwareActivity, ActionBarCallback,
    DefaultHardwareBackBtnHandler, ToolbarHost {
    /**
     * Created by initToolbar only when hasAppMenu is true, then destroyed and cleared in
     * onDestroy; every menu helper below treats null as having no drawer.
     */
    private var appMenu: AppMenuController? = null
    /**
     * Built by createTitleClickListener each time initTitleClick runs; it is attached to the title
     * only while setTitleClickable(true) is in effect.
     */
    private var titleClickListener: View.OnClickListener? = null

    /**
     * Holds only the listener from the latest requestPermissions call, so a second request made
     * before the first result arrives replaces the first listener.
     */
    private var permissionListener: PermissionListener? = null

    /**
     * Handler this screen is selected and removed by in the app menu's history; null skips both
     * steps.
     */
    open fun getNavigationHandler(): NavigationHandler? = null

    open fun getTopBarHandler(): NavigationHandler? = null

    protected open fun hasAppMenu(): Boolean {
        return true
    }

    open fun updateContentLayout() {
    }

    fun setDrawerArrowDrawable(drawerArrowDrawable: DrawerArrowDrawable?) {
        // A null drawable is ignored and the toggle keeps its current arrow.
        if (drawerArrowDrawable != null) {
            getAppMenu()?.getDrawerToggle()?.setDrawerArrowDrawable(drawerArrowDrawable)
        }
    }

    fun isMenuOpen(): Boolean {
        return getAppMenu()?.isDrawerOpen() ?: false
    }

    fun collapseAppMenu() {
        // Collapses by reloading the menu contents rather than closing the drawer; dismissAppMenu
        // is what closes it.
        getAppMenu()?.reloadMenu()
    }

    fun getDrawerArrowDrawable(): DrawerArrowDrawable? {
        return getAppMenu()?.getDrawerToggle()?.getDrawerArrowDrawable()
    }

    protected fun initTitleClick() {
        val actionBarTitleView =
            findViewById<View?>(R.id.actionbar_title) as FadingTextView?
        actionBarTitleView?.isClickable = false

        titleClickListener = createTitleClickListener(actionBarTitleView)
    }

    protected open fun createTitleClickListener(actionBarTitleView: FadingTextView?): View.OnClickListener? {
        return null
    }

    override fun startSupportActionMode(callback: ActionMode.Callback): ActionMode? {
        // Once the framework has started the mode, a fresh top bar theme is built with that mode
        // and shown, so the top bar is restyled for it; the mode itself, including null, is
        // returned unchanged.
        val actionMode = super.startSupportActionMode(callback)
        val bottomBarTheme = createTopBar()
        val topBar = bottomBarTheme?.withActionMode(actionMode)
        topBar?.show()
        return actionMode
    }

    open fun showBottomBar() {
        val bottomBarTheme = createBottomBar()
        bottomBarTheme?.show()
    }

    open fun createBottomBar(): BottomBarThemeBuilder? {
        return BottomBarThemeBuilder(this).withTag("bottomBar").withGravity(Gravity.BOTTOM)
    }

    open fun createTopBar(): BottomBarThemeBuilder? {
        return BottomBarThemeBuilder(this).withTag("topBar").withGravity(Gravity.TOP)
    }

    fun dismissAppMenu() {
        val appMenu = getAppMenu()
        if (appMenu != null && appMenu.isDrawerOpen()) {
            appMenu.closeDrawer()
        }
    }

    fun getAppMenu(): AppMenuController? {
        return appMenu
    }

    fun setTitleClickable(enable: Boolean) {
        val actionBarTitleView =
            findViewById<View?>(R.id.actionbar_title) as FadingTextView?
        if (actionBarTitleView != null) {
            actionBarTitleView.isClickable = enable
            // Disabling also detaches the listener, so a later enable reattaches whichever
            // titleClickListener initTitleClick built most recently.
            actionBarTitleView.setOnClickListener(if (enable) titleClickListener else null)
        }
    }

    open fun setTopBarStyle(topBarStyle: TopBarStyle, animate: Boolean) {
        val handler = getTopBarHandler()
        // With no top bar handler the style is not stored, but the top bar is still rebuilt and
        // shown.
        handler?.topBarStyle = topBarStyle
        val bottomBarTheme = createTopBar()

        val topBar = bottomBarTheme?.setAnimated(animate)
        topBar?.show()
    }

    public override fun onCreate(savedStateInstance: Bundle?) {
        super.onCreate(savedStateInstance)
        // onStart repeats this report, so each return to the foreground also counts as a session
        // start.
        TheChurchApp.onSessionStart(this)
    }

    override fun onStart() {
        TheChurchApp.onSessionStart(this)
        super.onStart()
    }

    public override fun onDestroy() {
        super.onDestroy()

        // The menu controller is released after framework teardown and the field is cleared, so
        // the getAppMenu helpers return their null defaults from then on.
        val appMenu = getAppMenu()
        appMenu?.destroy()
        this.appMenu = null

        // Playback stops only when the activity is really finishing, not when it is destroyed for
        // recreation such as a rotation.
        if (isFinishing) {
            TheChurchApp.stopMediaPlayback()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val drawerToggle = appMenu?.getDrawerToggle()
        // The drawer toggle gets the first chance at the item, so taps on its icon open or close
        // the drawer before the cases below run.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true
        }

        when (item.getItemId()) {
            android.R.id.home -> {
                AppUtil.hideKeyboard(this)

                // Home closes an open drawer instead of leaving the screen; only when the drawer
                // is closed does it finish the activity.
                if (isMenuOpen()) {
                    dismissAppMenu()
                } else {
                    finish()
                }

                return true
            }

            R.id.menuitem_chat -> {
                AppUtil.openChat()

                return true
            }

            R.id.nowPlayingButton -> {
                val mediaPlaybackManager = MediaPlaybackManager.getInstance()
                mediaPlaybackManager.openPlaylist(this)

                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    public override fun onPause() {
        super.onPause()

        val handler = getNavigationHandler()
        // Only a finishing screen is dropped from the menu history; one that is merely paused
        // stays in it.
        if (isFinishing && handler != null) {
            appMenu?.removeFromHistory(handler)
        }

        TheChurchApp.onAppBackground()
    }

    public override fun onResume() {
        super.onResume()

        TheChurchApp.onActivityResumed(this)

        // Marks this screen's handler as current in the menu each time the screen comes back to
        // the front.
        appMenu?.selectHandler(getNavigationHandler())
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        AppUtil.configureToolbarMenu(menu, this)
        return true
    }

    override fun invokeDefaultOnBackPressed() {
        // Called by React Native when JavaScript does not handle back, falling through to the
        // platform's back behaviour.
        super.onBackPressed()
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun requestPermissions(
        permissions: Array<String>,
        requestCode: Int,
        listener: PermissionListener
    ) {
        this.permissionListener = listener
        // Goes to the platform Activity.requestPermissions, which exists from API 23 as the
        // annotation marks.
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        val listener = this.permissionListener
        // The result goes only to the stored listener; when there is none it is dropped.
        listener?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Both setContentView overloads finish by wiring the toolbar, so the toolbar is set up as soon
     * as content exists.
     */
    override fun setContentView(view: View) {
        super.setContentView(view)
        initToolbar()
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        initToolbar()
    }

    /**
     * Connects the toolbar found in the Activity XML to the Activity so that it can serve as the action bar
     * and drawer toggle. This is called as the final step in setContentView, so it should be called after
     * any modification to setContentView so that the toolbar is accounted for.
     */
    protected open fun initToolbar() {
        val rootView = findViewById<View?>(R.id.main_drawer_layout)

        if (rootView == null) {
            // Layout has no drawer, so there is no toolbar to set up
            return
        }

        // A layout with the drawer is expected to contain main_toolbar, which the cast turns into
        // the support action bar.
        val toolbar: View = findViewById(R.id.main_toolbar)
        setSupportActionBar(toolbar as Toolbar)

        initTitleClick()

        // The controller is made only once, so repeated setContentView calls keep the existing
        // menu; screens without a menu lock the drawer instead.
        if (hasAppMenu() && appMenu == null) {
            appMenu = AppMenuController(this)
            AppMenuController.setDrawerLocked(this, false)
        } else if (!hasAppMenu()) {
            AppMenuController.setDrawerLocked(this, true)
        }

        val bar = supportActionBar
        if (bar != null) {
            val showActionBar = shouldShowActionBar()
            setActionBarShown(showActionBar)

            if (showActionBar) {
                // Home/up is enabled only when a drawer toggle exists. The toolbar child
                // ImageButton whose drawable is the very same object as the navigation icon is
                // then given the id app_menu_button, so it can be found by that id.
                if (appMenu?.getDrawerToggle() != null) {
                    bar.setHomeButtonEnabled(true)
                    bar.setDisplayHomeAsUpEnabled(true)
                    (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.firstOrNull { it is ImageButton && it.drawable === toolbar.navigationIcon }?.id = R.id.app_menu_button
                }
            } else {
                bar.setHomeButtonEnabled(false)
            }
        }
    }

    override fun getToolbarController(): ToolbarHost.ToolbarController {
        // Each call returns a new controller whose methods act on this activity's support action
        // bar.
        return object : ToolbarHost.ToolbarController {
            override fun isNavBarShown(): Boolean = supportActionBar?.isShowing ?: false

            override fun showNavBar() = setActionBarShown(true)

            override fun hideNavBar() = setActionBarShown(false)
        }
    }

    open fun refresh() {
        invalidateOptionsMenu()
    }

    fun isAlive(): Boolean {
        // True only until finish is requested and until onDestroy has run.
        return !isFinishing && !isDestroyed
    }

    fun setActionBarShown(show: Boolean) {
        val bar = this.supportActionBar
        if (show) {
            if (bar != null) {
                bar.show()
            }
        } else {
            if (bar != null) {
                bar.hide()
            }
        }
    }

    fun setToolbarElevation(enabled: Boolean) {
        val toolbar =
            findViewById<View?>(R.id.main_toolbar)
        if (toolbar != null) {
            // When enabled, the elevation is the toolbar_elevation dimension in pixels, read
            // through the app context; when disabled it is 0.
            ViewCompat.setElevation(
                toolbar,
                (if (enabled) TheChurchApp.getAppContext().getResources().getDimension(R.dimen.toolbar_elevation) else 0f)
            )
        }
    }

    open fun shouldShowActionBar(): Boolean {
        // Any value present for the suppress_actionbar extra hides the bar; only its absence shows
        // it.
        return getIntent()?.getStringExtra("suppress_actionbar") == null
    }

    override fun setTitle(title: String?) {
        val titleView =
            findViewById<View?>(R.id.actionbar_title) as FadingTextView?
        if (titleView != null) {
            // Only the custom title view changes, and the platform setTitle is not called; layouts
            // without the view ignore the title.
            titleView.setText(title)
        }
    }

    fun getHomeAsUpIndicator(): Drawable? {
        // Reads the theme's up indicator through the activity's drawer toggle delegate, not the
        // icon last passed to setHomeAsUpIndicator.
        return this.drawerToggleDelegate?.themeUpIndicator
    }

    fun setHomeAsUpIndicator(drawable: Drawable?) {
        appMenu?.getDrawerToggle()?.setHomeAsUpIndicator(drawable)
    }
}
