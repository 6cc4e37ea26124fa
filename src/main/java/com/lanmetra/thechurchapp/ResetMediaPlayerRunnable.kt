/*
 * When run, toggles play or pause on the shared MediaPlaybackManager instance.
 */
package com.lanmetra.thechurchapp

import com.lanmetra.thechurchapp.media.MediaPlaybackManager

internal object ResetMediaPlayerRunnable : Runnable {
    public override fun run() {
        MediaPlaybackManager.getInstance().togglePlayPause()
    }
}
