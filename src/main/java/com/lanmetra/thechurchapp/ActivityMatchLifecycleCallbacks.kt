/*
 * Forwards resume, pause and destroy events of one Activity to the ReactDelegate held in a shared
 * AtomicReference, and ignores every other activity. On destroy it tears the delegate down, clears
 * the reference and unregisters itself, so the callbacks serve a single activity lifetime.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.facebook.react.ReactDelegate
import com.lanmetra.util.ReactLifecycle
import java.util.concurrent.atomic.AtomicReference

/**
 * Activity lifecycle callbacks which forward lifecycle callbacks through to the [ReactDelegate] delegate
 * which is tied to a given [Activity].
 */
class ActivityMatchLifecycleCallbacks(
    private val targetActivity: Activity,
    private val delegate: AtomicReference<ReactDelegate?>

) : Application.ActivityLifecycleCallbacks {

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        // These callbacks are registered with the application, so they see every activity; this
        // comparison stops other screens from driving the delegate.
        if (targetActivity == activity) {
            delegate.get()?.onHostResume()
        }
    }

    override fun onActivityPaused(activity: Activity) {

        if (targetActivity == activity) {
            ReactLifecycle.onHostPause(delegate.get(), targetActivity)
        }
    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivityDestroyed(activity: Activity) {

        if (targetActivity == activity) {

            delegate.get()?.onHostDestroy()
            // After destroy, any other holder of the same AtomicReference reads null.
            delegate.set(null)

            TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }
}
