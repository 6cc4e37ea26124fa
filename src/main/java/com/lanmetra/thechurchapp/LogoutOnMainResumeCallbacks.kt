/*
 * Waits for the first resume of a MainActivity, sends it a logout module command carrying the
 * access token and the current app key, then unregisters itself. Resumes of other activities are
 * ignored and leave the callbacks registered.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.lanmetra.util.ApplicationInstance

/**
 * Sends a logout module command once the [MainActivity] is resumed.
 */
class LogoutOnMainResumeCallbacks(private val accessToken: String?) : Application.ActivityLifecycleCallbacks {

    override fun onActivityResumed(activity: Activity) {

        if (activity is MainActivity) {

            val bundle = Bundle().apply {

                // The token may be null and is stored as given.
                putString("accessToken", accessToken)
                putString("appKey", ApplicationInstance.getCurrentInstance().appKey)
                putBundle("moduleCommand", Bundle().apply {

                    putString("name", "logout")
                })
            }

            bundle.let {
                ReactPlatformBridge.sendModuleCommand(activity, it)
            }

            // Unregistering here makes the command one-shot; without it, every later MainActivity
            // resume would send logout again.
            TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }
}
