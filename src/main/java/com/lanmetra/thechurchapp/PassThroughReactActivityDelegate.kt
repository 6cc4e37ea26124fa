package com.lanmetra.thechurchapp

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactRootView
import com.facebook.react.n_2
import com.facebook.react.r_2

/**
 * Creates a [PassThroughReactRootView] so touches can be passed through the [ReactRootView].
 */
class PassThroughReactActivityDelegate(
    activity: Activity,
    host : r_2,
    mainComponentName: String,
    launchOptions: Bundle?

) : n_2(activity, host, mainComponentName, launchOptions) {

    private var passThroughTouches = false

    override fun a(): ReactRootView {

        return PassThroughReactRootView(super.a().context).apply {

            this.passThroughTouches = this@PassThroughReactActivityDelegate.passThroughTouches
        }
    }

    fun setPassThroughTouches(value: Boolean) {
        passThroughTouches = value
    }
}
