/*
 * Exposes native Android features to React Native JavaScript and pushes app events back to it as
 * device events. Many @ReactMethod calls post their work to the main looper, where the current
 * activity and its views are read or changed, and answer through a Callback if they answer at all.
 * Events flow the other way through local broadcasts: receivers registered in init (logout, media
 * download) and on demand (auth provider) are turned into "DownloadStatusChanged",
 * "AuthorizationChanged" or "AuthorizationError" events. authFailed registers the auth receiver,
 * and authChangedEventReceived unregisters it, so the two work as a pair. Companion helpers attach
 * a ReactDelegate to an activity and send "ModuleCommand" events, first starting the React context
 * if none exists.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lanmetra.thechurchapp.auth.AuthProvider
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.thechurchapp.resources.R
import com.lanmetra.util.Analytics
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ServiceLocator
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.PushRegistration
import com.lanmetra.util.HttpStatus
import com.lanmetra.util.ViewUtils

import java.util.concurrent.atomic.AtomicReference


class ReactPlatformBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    var handler: NavigationHandler? = null

    /**
     * Acts only when the current instance's auth manager returns a non-null provider list and the
     * intent's "eventType" extra is FINISHED; every other event type is ignored and the receiver
     * stays registered.
     */
    private val AUTH_PROVIDER_RECEIVER = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val currentFlavorAuthProvider = ServiceLocator.callbacks.currentInstanceOrCreate.getAuthManager()
            currentFlavorAuthProvider.getProviders()?.let {
                if (intent.getSerializableExtra("eventType") as AuthProvider.AuthEventType == AuthProvider.AuthEventType.FINISHED) {
                    authChangedEventReceived(intent)
                }
            }
        }
    }

    /**
     * Forwards the "accessToken" extra, which is null when the broadcast carries none.
     */
    private val LOGOUT_EVENT_RECEIVER = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            logoutEventReceived(intent.getStringExtra("accessToken"))
        }
    }

    private val MEDIA_DOWNLOAD_EVENT_RECEIVER = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mediaDownloadEventReceived(intent)
        }
    }

    companion object {
        private val TAG = "ReactPlatformBridge"

        /**
         * Builds a ReactDelegate for the "Common" component from the activity and its launch
         * bundle, and calls loadApp only when the delegate has no root view yet. The delegate is
         * wrapped in an AtomicReference and handed to ActivityMatchLifecycleCallbacks, which is
         * registered on the application, so those callbacks can reach this delegate later.
         */
        fun initReactDelegate(inActivity: Activity, bundle: Bundle?) {
            val appContext = TheChurchApp.getAppContext() as? ReactApplication

            val reactNativeHost = appContext?.reactNativeHost
            val delegate = ReactDelegate(inActivity, reactNativeHost, "Common", bundle)
            val reactDelegate = AtomicReference<ReactDelegate?>(delegate)

            if (delegate.reactRootView == null) {
                reactDelegate.get()?.loadApp()
            }

            TheChurchApp.getInstance().registerActivityLifecycleCallbacks(ActivityMatchLifecycleCallbacks(inActivity, reactDelegate))
        }

        /**
         * A null map returns before anything is built. Otherwise the strings are nested under
         * "moduleCommand", so {"screen":"home"} is sent as {moduleCommand:{screen:"home"}}. If no
         * React context exists yet, the params go to a ReactContextReadyListener and context
         * creation starts in the background. If a context already exists, the event is emitted at
         * once.
         */
        fun sendModuleCommand(map: HashMap<String, String>?) {
            val moduleCommand = map?.let { toWritableMap(it as HashMap<String, Any>) } ?: return
            val params = Arguments.createMap()
            params.putMap("moduleCommand", moduleCommand)
            val context = (TheChurchApp.getAppContext() as TheChurchApp).reactNativeHost.reactInstanceManager

            val reactContext = context.currentReactContext
            if (reactContext == null) {
                context.addReactInstanceEventListener(ReactContextReadyListener(params, context))
                context.createReactContextInBackground()
            } else {
                emitEvent(reactContext, "ModuleCommand", params)
            }
        }

        /**
         * Reads the nested "moduleCommand" bundle and copies each key into a string map.
         * Bundle.getString returns null for a missing key or a non-string value, and those become
         * "", so an Int extra "count"=3 arrives as "count":"". With no nested bundle, nothing is
         * sent.
         */
        fun sendModuleCommand(activity: Activity, bundle: Bundle) {
            val command = bundle.getBundle("moduleCommand") ?: return
            sendModuleCommand(command.keySet().associateWithTo(HashMap()) { command.getString(it) ?: "" })
        }

        /**
         * Takes either an Application or an Activity and resolves the ReactApplication from it.
         * When there is no current React context, the event is dropped without an error. A null
         * map is sent as an empty map.
         */
        fun emitEventForContext(context: Context, eventName: String, map: HashMap<String, Any>?) {
            val reactNativeHost = (context as? Application? ?: (context as? Activity)?.application) as? ReactApplication
            val reactContext = reactNativeHost?.reactNativeHost?.reactInstanceManager?.currentReactContext

            reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(eventName, toWritableMap(map))
        }

        fun emitEvent(reactContext: ReactContext, eventName: String, map: WritableMap) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, map)
        }

        /**
         * Collapses the download states into the three strings JavaScript receives: both pending
         * and in-progress give "in_progress", and UNKNOWN or any other state gives "none".
         */
        private fun toStatusString(state: PlaylistItem.DownloadState): String {
            return when (state) {
                PlaylistItem.DownloadState.DOWNLOAD_PENDING, PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS -> "in_progress"
                PlaylistItem.DownloadState.DOWNLOAD_COMPLETE -> "completed"
                else -> "none"
            }
        }

        /**
         * Copies only String, Boolean, Int and Double values, and every other type is skipped. For
         * example, {"a":1,"b":2L,"c":null} becomes {"a":1}, because a Long or a null value matches
         * no branch. A null input gives an empty map.
         */
        private fun toWritableMap(map: HashMap<String, Any>?): WritableMap {
            val writableMap = Arguments.createMap()
            if (map == null) return writableMap

            map.entries.forEach { entry ->
                when (val value = entry.value) {
                    is String -> writableMap.putString(entry.key, value)
                    is Boolean -> writableMap.putBoolean(entry.key, value)
                    is Int -> writableMap.putInt(entry.key, value)
                    is Double -> writableMap.putDouble(entry.key, value)
                }
            }

            return writableMap
        }
    }

    /**
     * These two registrations last as long as the module instance. Each instance adds its own
     * pair, so every live instance gets logout and download broadcasts.
     */
    init {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(LOGOUT_EVENT_RECEIVER, IntentFilter("logout"))
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(MEDIA_DOWNLOAD_EVENT_RECEIVER, IntentFilter("mediaDownloadEvent"))
    }

    /**
     * JavaScript finds this module in NativeModules by this name, so renaming it breaks every call
     * made from the JS side.
     */
    override fun getName(): String {
        return "ReactPlatformBridge"
    }

    @ReactMethod
    fun authFailed(response: ReadableMap) {
        // Registered before the failure is passed on, so the "authProviderEvent" broadcast that
        // results from handling it reaches authChangedEventReceived.
        registerAuthReceiver()
        Log.e(TAG, "authFailed()")
        val headers = HashMap<String, String>()
        // JavaScript numbers arrive as doubles, so a status of 401.0 is truncated and stored as
        // the string "401".
        headers["status"] = response.getDouble("status").toInt().toString()
        headers["url"] = response.getString("url")!!

        val responseHeaders = response.getMap("responseHeaders")?.toHashMap()

        val responseHeaderMap = responseHeaders?.let {
            it.toMap()
        } as? Map<String, String>

        // Response headers are merged last, so a response header named "status" or "url" replaces
        // the value set above.
        responseHeaderMap?.let {
            headers.putAll(it)
        }

        // Only a FragmentHostActivity with a navigation handler acts on the headers; with any
        // other activity the failure is dropped after the receiver has been registered.
        currentActivity?.let {
            (it as? FragmentHostActivity)?.navigationHandler?.handleAuthErrorResponse(headers)
        }
    }

    @ReactMethod
    fun dismiss() {
        Handler(TheChurchApp.getAppContext().mainLooper).post(object : Runnable {
            override fun run() {
                Log.e(TAG, "dismiss()")
                currentActivity?.finish()
            }
        })
    }

    /**
     * Serializes the action map to JSON and wraps it as a one-element array, so {"type":"x"}
     * becomes [{"type":"x"}] before it is passed to CreateHandler. Only a NavigationHandler result
     * navigates, and any exception is swallowed without a log.
     */
    @ReactMethod
    fun dispatchAction(action: ReadableMap?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(object : Runnable {
            override fun run() {
                try {
                    val gson = GsonBuilder().create()
                    val actionStr = gson.toJson(action?.toHashMap())
                    val theCommand = String.format("[%s]", actionStr)
                    val actionHandler = ActionHandler.CreateHandler(theCommand)
                    if (actionHandler is NavigationHandler) {
                        actionHandler.navigate(currentActivity)
                    }
                } catch (e: Exception) {
                }
            }
        })
    }

    /**
     * Only URIs that HttpStatus accepts as the sap or lanmetra scheme are handled, and other links
     * are ignored. Unlike dispatchAction, navigation here runs on the calling thread instead of
     * being posted.
     */
    @ReactMethod
    fun dispatchLink(link: String) {
        val uri = Uri.parse(link)
        if (HttpStatus.isSapScheme(uri) || HttpStatus.isLanmetraScheme(uri)) {
            val actionHandler = ActionHandler.createSapActionItem(uri)
            if (actionHandler is NavigationHandler) {
                actionHandler.navigate(currentActivity)
            }
        }
    }

    @ReactMethod
    fun getAccessToken(callback: Callback) {
        // Takes the value of the first header whose name is exactly "Authorization"
        // (case-sensitive). It is null when no provider or no such header exists.
        val token: String? = getAuthProviderForCurrentContext()?.getHeaders()?.firstOrNull { it.name == "Authorization" }?.value
        callback.invoke(token)
    }

    /**
     * Reports the menu button's frame in dp within the window. A 96 px wide button at density 3.0
     * gives width 32.0. If the activity is not a live BaseActivity or the button is missing, the
     * callback still fires, but with an empty map.
     */
    @ReactMethod
    fun getActionMenuCoordinates(callback: Callback) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(object : Runnable {
            override fun run() {
                val map = Arguments.createMap()
                (currentActivity as? BaseActivity)?.apply {
                    if (this.isAlive()) {
                        findViewById<View>(R.id.media_action_menu_button)?.let { view ->
                            val density = DeviceUtils.getDisplayMetrics().density.toDouble()
                            val xy = IntArray(2)
                            view.getLocationInWindow(xy)

                            map.putDouble("width", view.width / density)
                            map.putDouble("height", view.height / density)
                            map.putDouble("x", xy[0] / density)
                            map.putDouble("y", xy[1] / density)
                        }
                    }
                }
                callback.invoke(map)
            }
        })
    }

    @ReactMethod
    fun getAppLaunchCount(callback: Callback) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(InvokeCallbackWithAppRunnable(callback))
    }

    /**
     * The provider id comes from a FragmentHostActivity's navigation handler. For any other
     * activity, null is passed to getProvider.
     */
    fun getAuthProviderForCurrentContext(): AuthProvider? {
        val app = ServiceLocator.callbacks.currentInstanceOrCreate
        val authProviderId = (currentActivity as? FragmentHostActivity)?.navigationHandler?.authProviderId
        return app.getAuthManager().getProvider(authProviderId)
    }

    @ReactMethod
    fun getBottomBarHeight(callback: Callback) {
        val bottomNavigationView = currentActivity?.findViewById<View>(R.id.bottom_tabbar)
        // Converts pixels to dp and truncates, so 168 px at density 2.625 gives 64. A missing tab
        // bar gives 0.
        val result = bottomNavigationView?.height?.let { (it / DeviceUtils.getDisplayMetrics().density).toInt() } ?: 0
        callback.invoke(result)
    }

    @ReactMethod
    fun getHeaders(callback: Callback) {
        // Sends the header map as a JSON string, or null if Gson throws while serializing it.
        val headers = HttpStatus.getHeaderMap()
        try {
            val headersString = Gson().toJson(headers)
            callback.invoke(headersString)
        } catch (e: Exception) {
            callback.invoke(null as String?)
        }
    }

    @ReactMethod
    fun getMediaDownloadState(key: String?, callback: Callback) {
        // An unknown key has no item, so it is treated as UNKNOWN and reported as "none".
        val item = PlaylistLibrary.getItem(key)
        val state = item?.downloadState ?: PlaylistItem.DownloadState.UNKNOWN
        callback.invoke(toStatusString(state))
    }

    @ReactMethod
    fun getMediaPlaybackStateInfo(callback: Callback) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(InvokeCallbackWithMediaRunnable(callback))
    }

    @ReactMethod
    fun getPushToken(callback: Callback) {
        callback.invoke(PushRegistration.getDeviceToken())
    }

    @ReactMethod
    fun getSafeAreaInsets(callback: Callback) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(SafeAreaInsetsRunnable(callback))
    }

    @ReactMethod
    fun getTheme(callback: Callback) {
        // A theme primary color that contrasts with opaque white (-0x1 as an ARGB int) is reported
        // as "dark"; any other color is reported as "light".
        val defaultDisplayOptions = ApplicationInstance.getCurrentInstance().displayOptions
        val luminance = defaultDisplayOptions.getPalette("theme").getPrimaryColor()
        val result = if (ColorUtils.isContrasting(luminance, -0x1)) "dark" else "light"
        callback.invoke(result)
    }

    /**
     * Returns the theme's actionBarSize in dp, not the toolbar's measured height. For example, 168
     * px at density 3.0 gives 56. It returns 0 when the toolbar is missing, not VISIBLE, or the
     * attribute does not resolve.
     */
    @ReactMethod
    fun getTopBarHeight(callback: Callback) {
        var result = 0
        val actionBar = currentActivity?.findViewById<View>(R.id.main_toolbar)
        if (actionBar?.visibility == android.view.View.VISIBLE) {
            val tv = TypedValue()
            if (TheChurchApp.getAppContext().theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                result = (TypedValue.complexToDimensionPixelSize(tv.data, TheChurchApp.getAppContext().resources.displayMetrics) / DeviceUtils.getDisplayMetrics().density).toInt()
            }
        }

        callback.invoke(result)
    }

    @ReactMethod
    fun logEvent(event: String, map: ReadableMap?) {
        Analytics.logEvent(event, map?.toHashMap())
    }

    /**
     * Sends the local broadcast on the calling thread, while notifyAppUserSettingsUpdated posts
     * SendAppUserEventRunnable to the main looper.
     */
    @ReactMethod
    fun notifyAppUserSettingChanged() {
        val intent = Intent("AppUserHandlerEvent")
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent)
    }

    @ReactMethod
    fun notifyAppUserSettingsUpdated() {
        Handler(TheChurchApp.getAppContext().mainLooper).post(SendAppUserEventRunnable)
    }

    /**
     * Does nothing when the current activity yields no provider.
     */
    @ReactMethod
    fun promptLogin() {
        Handler(TheChurchApp.getAppContext().mainLooper).post(object : Runnable {
            override fun run() {
                getAuthProviderForCurrentContext()?.login(null, null, true, ServiceLocator.callbacks.currentInstanceOrCreate)
            }
        })
    }

    @ReactMethod
    fun resetAuthRetryState() {
        Handler(TheChurchApp.getAppContext().mainLooper).post(object : Runnable {
            override fun run() {
                (currentActivity as? FragmentHostActivity)?.navigationHandler?.resetAuthRetryState()
            }
        })
    }

    @ReactMethod
    fun setAppMenuSwipeEnabled(enabled: Boolean?) {
        // No-op.
    }

    /**
     * The mapping is crossed: a "light" style applies the dark theme palette, and "dark" applies
     * the light one. The explicit background, text and tint colors are set to null before the
     * palette goes on both bars. Any other string commits both bars without a palette.
     */
    @ReactMethod
    fun setCustomStatusBarStyle(style: String) {
        val palette = when (style) {
            "light" -> DisplayOptions.getDarkThemePalette()
            "dark" -> DisplayOptions.getLightThemePalette()
            else -> null
        }

        Handler(TheChurchApp.getAppContext().mainLooper).post(object : Runnable {
            override fun run() {
                val baseActivity = currentActivity as? BaseActivity

                if (palette != null) {
                    baseActivity?.createTopBar()?.setBackgroundColor(null)?.setTextColor(null)?.setTintColor(null)?.setPalette(palette)?.commit()
                    baseActivity?.createBottomBar()?.setBackgroundColor(null)?.setTextColor(null)?.setTintColor(null)?.setPalette(palette)?.commit()
                } else {
                    baseActivity?.createTopBar()?.commit()
                    baseActivity?.createBottomBar()?.commit()
                }
            }
        })
    }
    /**
     * Only an explicit false hides the action bar, so null shows it. The top bar background,
     * however, is visible only for an explicit true. A null therefore shows the action bar but
     * hides its background.
     */
    @ReactMethod
    fun setNavigationBarVisibility(visible:Boolean?, animated:Boolean?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(object : Runnable {
            override fun run() {
                var baseActivity : BaseActivity? = currentActivity as? BaseActivity
                var layout = baseActivity?.supportActionBar

                if (layout != null) {
                    if (visible == false) {
                        layout.hide()
                    } else {
                        layout.show()
                    }
                }

                var topBackground: View? = baseActivity?.findViewById<View>(R.id.top_bar_background)
                ViewUtils.setVisible(topBackground, visible == true)
            }
        })
    }

    @ReactMethod
    fun setRefreshToken(token: String?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(SetSapTokenRunnable(token))
    }

    /**
     * Each branch clears the opposite flag before adding its own, so FLAG_FULLSCREEN and
     * FLAG_FORCE_NOT_FULLSCREEN are never both set.
     */
    @ReactMethod
    fun setStatusBarVisibility(visible:Boolean, animated:Boolean?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(object : Runnable {
            override fun run() {
                val baseActivity : BaseActivity? = currentActivity as? BaseActivity
                val theWindow = baseActivity?.window

                if (visible) {
                    theWindow?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    theWindow?.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                } else {
                    theWindow?.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                    theWindow?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
        })
    }

    /**
     * Only an explicit false hides the tab bar, using GONE so it takes no layout space. Both null
     * and true show it.
     */
    @ReactMethod
    fun setTabBarVisibility(visible:Boolean?, animated:Boolean?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(object : Runnable {
            override fun run() {
                var baseActivity : BaseActivity? = currentActivity as? BaseActivity
                var layout: BottomNavigationView? = baseActivity?.findViewById(R.id.bottom_tabbar)

                if (layout != null) {
                    if (visible == false) {
                        layout.visibility = View.GONE
                    } else {
                        layout.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * Does nothing unless a style is given and the activity is a BaseActivity. Style JSON that
     * Gson cannot parse leaves TopBarStyle.DEFAULT. A null isLight counts as false, and the
     * content layout is refreshed only when refreshContent is true.
     */
    @ReactMethod
    fun setTopBarStyle(style: String?, refreshContent: Boolean?, isLight: Boolean?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(object : Runnable {
            override fun run() {
                var baseActivity : Activity? = currentActivity

                if ((style != null) && baseActivity is BaseActivity) {
                    var topBarStyle : TopBarStyle = TopBarStyle.DEFAULT

                    try {
                        val gson = GsonBuilder().create()
                        topBarStyle = gson.fromJson(style, TopBarStyle::class.java)
                    } catch (e: Exception) {
                    }

                    baseActivity.setTopBarStyle(topBarStyle, isLight == true)

                    if (refreshContent == true) {
                        baseActivity.updateContentLayout()
                    }
                }
            }
        })
    }

    @ReactMethod
    fun setTopBarTitle(title: String?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(object : Runnable {
            override fun run() {
                var baseActivity : Activity? = currentActivity

                // A null title, or an activity that is not a BaseActivity, leaves the title
                // unchanged.
                if ((title != null) && baseActivity is BaseActivity) {
                    baseActivity.setTitle(title)
                }
            }
        })
    }

    @ReactMethod
    fun showPopupMessage(message: String) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(object : Runnable {
            override fun run() {
                // Uses the application context and the long duration, so the toast does not depend
                // on which activity is current.
                Toast.makeText(reactApplicationContext, message, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Despite the toggle wording, the body only calls openDrawer on the start edge; the drawer
     * stays open if it already is.
     */
    @ReactMethod
    fun toggleAppMenu() {
        Handler(TheChurchApp.getAppContext().mainLooper).post(object : Runnable {
            override fun run() {
                Log.e(TAG, "toggleAppMenu()")
                val baseActivity : BaseActivity? = currentActivity as? BaseActivity
                val drawerLayout: DrawerLayout? = baseActivity?.findViewById(R.id.main_drawer_layout)
                drawerLayout?.openDrawer(Gravity.START)
            }
        })
    }

    @ReactMethod
    fun togglePlayPause() {
        Handler(TheChurchApp.getAppContext().mainLooper).post(ResetMediaPlayerRunnable)
    }

    @ReactMethod
    fun updateChatTotalUnreadNumber(unreadCount: Int) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(ForwardIntRunnable(unreadCount))
    }

    /**
     * The receiver is unregistered first, so later auth broadcasts are ignored until authFailed
     * registers it again. A result counts as failed when an "error" byte array is present or the
     * "success" extra is missing or false. Otherwise the current Authorization value is emitted,
     * and it may be null.
     */
    fun authChangedEventReceived(intent: Intent) {
        unregisterAuthReceiver()

        val provider = getAuthProviderForCurrentContext()

        if (intent.getByteArrayExtra("error") != null || !intent.getBooleanExtra("success", false)) {
            emitEvent(reactApplicationContext, "AuthorizationError", Arguments.createMap())
        } else {
            val token: String? = provider?.getHeaders()?.firstOrNull { it.name == "Authorization" }?.value

            val params = Arguments.createMap()
            params.putString("token", token)
            emitEvent(reactApplicationContext, "AuthorizationChanged", params)
        }
    }

    /**
     * Does not act at once: it hands the token to LogoutOnMainResumeCallbacks, registered on the
     * application, which then handles it.
     */
    fun logoutEventReceived(accessToken: String?) {
        TheChurchApp.getInstance().registerActivityLifecycleCallbacks(LogoutOnMainResumeCallbacks(accessToken))
    }

    /**
     * Echoes the "downloadKey" extra unchanged, including null, together with its status string. A
     * key with no matching item is reported as "none".
     */
    fun mediaDownloadEventReceived(intent: Intent) {
        val downloadKey = intent.getStringExtra("downloadKey")

        val params = Arguments.createMap()

        val item = PlaylistLibrary.getItem(downloadKey)
        val state = item?.downloadState ?: PlaylistItem.DownloadState.UNKNOWN
        val status = toStatusString(state)

        params.putString("status", status)
        params.putString("key", downloadKey)
        emitEvent(reactApplicationContext, "DownloadStatusChanged", params)
    }

    /**
     * Listens only for the "authProviderEvent" action. The matching unregister happens in
     * authChangedEventReceived once a FINISHED event arrives.
     */
    protected fun registerAuthReceiver() {
        val appContext = TheChurchApp.getAppContext()
        val localBroadcastManager = LocalBroadcastManager.getInstance(appContext)
        localBroadcastManager.registerReceiver(this.AUTH_PROVIDER_RECEIVER, IntentFilter("authProviderEvent"))
    }

    protected fun unregisterAuthReceiver() {
        val appContext = TheChurchApp.getAppContext()
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this.AUTH_PROVIDER_RECEIVER)
    }

}
