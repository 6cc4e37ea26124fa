/*
 * Reports the media screen's safe-area insets to a React callback, converted from pixels to
 * density-independent units. The callback is always invoked exactly once. The map is empty unless
 * the current activity hosts a MediaFragment that returns insets.
 */
package com.lanmetra.thechurchapp

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.media.MediaFragment
import com.lanmetra.util.DeviceUtils

internal class SafeAreaInsetsRunnable(private val callback: Callback) : Runnable {

    override fun run() {

        val writableMap = Arguments.createMap()

        val activity = TheChurchApp.getCurrentActivity()

        (activity as? FragmentHostActivity)?.getNavigationHandler()?.fragment?.let { fragment ->

            (fragment as? MediaFragment)?.getSafeAreaInsets()?.let {

                // Dividing by density converts pixels to density-independent units; for example,
                // 126 px at density 3.0 gives 42.0.
                val density = DeviceUtils.getDisplayMetrics().density.toDouble()

                writableMap.apply {
                    putDouble("bottom", it.bottom.toDouble() / density)
                    putDouble("top", it.top.toDouble() / density)
                    putDouble("right", it.right.toDouble() / density)
                    putDouble("left", it.left.toDouble() / density)
                }
            }
        }

        callback.invoke(writableMap)
    }
}
