/*
 * Hosts the React Native player overlay and relays media playback changes to it. onCreate
 * registers a property-change callback on the shared MediaPlaybackManager, and onDestroy removes
 * it. While a React context exists, that callback emits a MediaPlaybackStateChanged event carrying
 * the map from PlaybackParams. onCreateView wraps the base view in a MediaLayout once and returns
 * that layout, which onPause and onResume refresh and onDestroy releases. onResume finishes the
 * activity when nothing is active or queued, and the pause and resume hooks set and clear the
 * manager's resumeOnReady flag.
 */
package com.lanmetra.thechurchapp.media

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.Observable
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler
import com.lanmetra.util.BottomBarTheme

class MediaFragment : ReactNativeHandlerFragment {

    /**
     * Created in the first onCreateView and kept across later calls until onDestroy releases it;
     * null before that and after.
     */
    private var layout: MediaLayout? = null

    private inner class PlaybackStateListener : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            // every property change except id 12 is forwarded to React Native
            if (propertyId != 12) {
                val reactContext =
                    getReactNativeHost().reactInstanceManager?.currentReactContext
                if (reactContext != null) {
                    // Builds a fresh snapshot of the whole playback state on each change, not just
                    // the property that changed.
                    val params = PlaybackParams.buildParams()
                    ReactPlatformBridge.emitEvent(
                        reactContext,
                        "MediaPlaybackStateChanged",
                        params
                    )
                }
            }
        }
    }

    /**
     * Kept as a single instance so onDestroy unregisters the same callback that onCreate
     * registered.
     */
    private val mediaPlaybackChangeCallback: Observable.OnPropertyChangedCallback = PlaybackStateListener()

    @SuppressLint("ValidFragment")
    constructor(handler: PlaylistHandler) : super(handler)
    constructor() : super()

    override fun getReactMainComponentName(): String {
        return "PlayerOverlay"
    }

    override fun createReactDelegate(
        activity: Activity?,
        reactNativeHost: ReactNativeHost?,
        mainComponentName: String,
        props: Bundle?
    ): ReactDelegate {
        // Ignores the props passed in and supplies those of a new ReactNativeHandler instead.
        return super.createReactDelegate(
            activity,
            reactNativeHost,
            mainComponentName,
            ReactNativeHandler().getProps()
        )
    }

    /**
     * Returns null until onCreateView has built the layout and after onDestroy has released it.
     */
    fun getSafeAreaInsets(): Rect? {
        return if (layout != null) {
            layout!!.safeAreaInsets
        } else null
    }

    override fun getSupportedOrientations(): Int {
        // API level 28 and above uses the user's orientation setting; older versions rotate with
        // the sensor.
        return if (Build.VERSION.SDK_INT >= 28) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }

    override fun getThemeBuilderForBottomBar(): BottomBarTheme.BottomBarThemeBuilder {
        return super.getThemeBuilderForBottomBar().setPosition(0)
    }

    override fun supportsConnectionBar(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        val playbackManager = MediaPlaybackManager.getInstance()
        // Registered for the fragment's whole lifetime, so updates keep reaching React Native
        // while the view is torn down and recreated.
        playbackManager.addOnPropertyChangedCallback(mediaPlaybackChangeCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (layout == null) {
            // A later call returns the existing layout and does not wrap the newly created base
            // view.
            layout = MediaLayout(getActivity(), view)
        }
        return layout
    }

    override fun onDestroy() {
        super.onDestroy()
        MediaPlaybackManager.getInstance().removeOnPropertyChangedCallback(mediaPlaybackChangeCallback)
        if (layout != null) {
            layout!!.release()
            layout = null
        }
    }

    override fun reactNativePassThroughTouchesEnabled(): Boolean {
        return true
    }

    override fun onPause() {
        super.onPause()
        // Asks the manager to resume when ready while the fragment is paused; onResume clears the
        // flag again.
        MediaPlaybackManager.getInstance().resumeOnReady = true
        if (layout != null) {
            layout!!.refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        val playbackManager = MediaPlaybackManager.getInstance()
        // With no active playback and an empty queue the host activity is closed, and the flag and
        // layout are left as they are.
        if (!playbackManager.isActive() && !playbackManager.hasQueue()) {
            val activity = activity
            activity?.finish()
            return
        }
        MediaPlaybackManager.getInstance().resumeOnReady = false
        if (layout != null) {
            layout!!.refresh()
        }
    }
}
