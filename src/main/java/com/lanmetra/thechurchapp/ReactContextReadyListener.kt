package com.lanmetra.thechurchapp

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.o_2

class ReactContextReadyListener
(
    private val map: WritableMap,
    private val manager: o_2
) : o_2.k_2 {

    override fun a(context: ReactContext) {

        ReactPlatformBridge.emitEvent(context, "ModuleCommand", map)

        manager.U(this)
    }
}
