/*
 * Invokes the React callback with the playback parameters that PlaybackParams.buildParams produces
 * at the moment the runnable runs.
 */
package com.lanmetra.thechurchapp

import com.facebook.react.bridge.Callback
import com.lanmetra.thechurchapp.media.PlaybackParams

internal class InvokeCallbackWithMediaRunnable(private val callback: Callback) : Runnable {
    public override fun run() {
        callback.invoke(PlaybackParams.buildParams())
    }
}
