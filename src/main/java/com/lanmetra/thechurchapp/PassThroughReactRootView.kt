/*
 * A ReactRootView that still processes each touch but can report it as unhandled.
 */
package com.lanmetra.thechurchapp

import android.content.Context
import android.view.MotionEvent
import com.facebook.react.ReactRootView

class PassThroughReactRootView(context: Context) : ReactRootView(context) {

    var passThroughTouches = false

    override fun onTouchEvent(event: MotionEvent?): Boolean {

        // The super call runs first, so React still receives the touch even when pass-through is
        // on.
        val result = super.onTouchEvent(event)

        return if (passThroughTouches) {

            false

        } else {

            result
        }
    }
}
