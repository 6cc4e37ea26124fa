/*
 * Broadcasts an AppUserHandlerEvent intent through LocalBroadcastManager, so it reaches only
 * receivers registered in this process for that action.
 */
package com.lanmetra.thechurchapp

import android.content.Intent

internal object SendAppUserEventRunnable : Runnable {
    public override fun run() {
        val intent = Intent("AppUserHandlerEvent")
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent)
    }
}
