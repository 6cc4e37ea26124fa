package com.lanmetra.util

import android.app.Activity
import com.facebook.react.common.LifecycleState
import com.facebook.react.ReactDelegate

class ReactLifecycle {
    companion object {
        /**
         * Calls reactInstanceManager.onHostPause() if manager is current.
         * This is a noop if:
         * 1. manager is null
         * 2. manager has not yet finished initializing, or
         * 3. the current activity of the manager's react context is not [activity]
         *
         * @param reactInstanceManager reactInstanceManager to update
         * @param activity activity to check if manager is current
         */
        fun onHostPause(
            reactInstanceManager: ReactDelegate?,
            activity: Activity?
        ) {
            val manager = reactInstanceManager?.reactInstanceManager
            val isInitializing =
                manager?.lifecycleState == LifecycleState.BEFORE_CREATE
            val reactContext = manager?.currentReactContext
            val reactCurrentActivity = reactContext?.currentActivity
            val isCurrentResumedActivity = reactCurrentActivity === activity
            if (!isInitializing && isCurrentResumedActivity) {
                reactInstanceManager?.onHostPause()
            }
        }
    }
}
