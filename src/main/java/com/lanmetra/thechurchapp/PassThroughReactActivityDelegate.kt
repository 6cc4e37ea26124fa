/*
 * Extends ReactDelegate so that its root view is a PassThroughReactRootView, which takes the
 * pass-through-touches flag held on the delegate.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactRootView
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost

/**
 * Creates a [PassThroughReactRootView] so touches can be passed through the [ReactRootView].
 */
class PassThroughReactActivityDelegate(
    activity: Activity?,
    host : ReactNativeHost?,
    mainComponentName: String,
    launchOptions: Bundle?

) : ReactDelegate(activity, host, mainComponentName, launchOptions) {

    private var passThroughTouches = false

    override fun createRootView(): ReactRootView {

        // Only the context of the default root view is reused. The flag is copied once here, so
        // setPassThroughTouches must be called before the root view is created to take effect.
        return PassThroughReactRootView(super.createRootView().context).apply {

            this.passThroughTouches = this@PassThroughReactActivityDelegate.passThroughTouches
        }
    }

    fun setPassThroughTouches(value: Boolean) {
        passThroughTouches = value
    }
}
