/*
 * Invokes the React callback with TheChurchApp's launch count, read when the runnable runs rather
 * than when it is built.
 */
package com.lanmetra.thechurchapp

import com.facebook.react.bridge.Callback

internal class InvokeCallbackWithAppRunnable(private val callback: Callback) : Runnable {

    public override fun run() {
        callback.invoke(TheChurchApp.getLaunchCount())
    }
}
