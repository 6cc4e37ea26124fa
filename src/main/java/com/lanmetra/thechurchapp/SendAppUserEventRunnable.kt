package com.lanmetra.thechurchapp

import android.content.Intent

internal object SendAppUserEventRunnable : Runnable {
    public override fun run() {
        val intent = Intent("AppUserHandlerEvent")
        r0.a_2.b(TheChurchApp.getAppContext()).d(intent)
    }
}
