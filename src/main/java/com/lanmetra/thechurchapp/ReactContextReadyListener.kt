/*
 * A one-shot listener. Once the React context is initialized, it emits the stored map as a
 * ModuleCommand event. It then removes itself from the instance manager, so later context
 * initializations emit nothing.
 */
package com.lanmetra.thechurchapp

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.ReactInstanceManager

class ReactContextReadyListener
(
    private val map: WritableMap,
    private val manager: ReactInstanceManager
) : ReactInstanceManager.ReactInstanceEventListener {

    override fun onReactContextInitialized(context: ReactContext) {

        ReactPlatformBridge.emitEvent(context, "ModuleCommand", map)

        manager.removeReactInstanceEventListener(this)
    }
}
