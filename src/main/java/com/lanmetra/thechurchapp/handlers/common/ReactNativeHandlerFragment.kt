/*
 * Base fragment that hosts a React Native component through a ReactDelegate. onCreate builds the
 * delegate from the activity, the application's ReactNativeHost, the subclass's component name
 * and, when the handler is a ReactNativeHandler, its props. onCreateView then loads the app and
 * returns its root view. Back presses, activity results, key events and resume, pause and destroy
 * are forwarded to the delegate until onDestroy drops it.
 */
package com.lanmetra.thechurchapp.handlers.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView
import com.lanmetra.thechurchapp.PassThroughReactActivityDelegate
import com.lanmetra.thechurchapp.resources.R
import com.lanmetra.util.ReactLifecycle

abstract class ReactNativeHandlerFragment : HandlerFragment {

    /**
     * Null before onCreate and after onDestroy. Every use is null-safe, so calls in those windows
     * do nothing or fall back to the base behaviour.
     */
    private var reactDelegate: ReactDelegate? = null

    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    abstract fun getReactMainComponentName(): String

    /**
     * Subclasses return true to get a PassThroughReactActivityDelegate with pass-through touches
     * on.
     */
    open protected fun reactNativePassThroughTouchesEnabled(): Boolean = false

    override fun getLayoutResourceId(): Int =
        R.layout.react_container

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwarded after the base handling.
        reactDelegate?.onActivityResult(requestCode, resultCode, data, true)
    }

    /**
     * While a delegate exists, its answer is final and the base handler is not consulted.
     */
    override fun onBackKeyPressed(): Boolean {
        if (reactDelegate != null) {
            return reactDelegate!!.onBackPressed()
        }
        return super.onBackKeyPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var props: Bundle? = null
        if (handler is ReactNativeHandler) {
            // Calling getProps here consumes the handler's pending moduleCommand, so only this
            // fragment instance receives it.
            props = (handler as ReactNativeHandler).getProps()
        }
        // Activity may be null here; the delegate receives it as is.
        reactDelegate = createReactDelegate(activity, getReactNativeHost(), getReactMainComponentName(), props)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Create the ReactRootView if it does not exist yet
        if (reactDelegate?.reactRootView == null) {
            // The app is loaded only once per delegate, so a recreated view reuses the existing
            // root view.
            reactDelegate?.loadApp()
        }

        // Returns null when there is no delegate.
        return reactDelegate?.reactRootView
    }

    override fun onDestroy() {
        super.onDestroy()
        reactDelegate?.onHostDestroy()
        // Cleared so later callbacks skip the destroyed delegate.
        reactDelegate = null
    }

    override fun onPause() {
        super.onPause()
        // Pause goes through the ReactLifecycle helper, which also receives a null delegate.
        ReactLifecycle.onHostPause(reactDelegate, activity)
    }

    override fun onResume() {
        super.onResume()
        reactDelegate?.onHostResume()
    }

    fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Uses key code 0 for a null event and returns false when there is no delegate.
        return reactDelegate?.shouldShowDevMenuOrReload(event?.keyCode ?: 0, event) ?: false
    }

    open fun getReactNativeHost(): ReactNativeHost {
        val application = activity?.application
        // Throws if the fragment has no activity or the application does not implement
        // ReactApplication.
        return (application as ReactApplication).reactNativeHost
    }

    protected open fun createReactDelegate(activity: Activity?, reactNativeHost: ReactNativeHost?, mainComponentName: String, props: Bundle?): ReactDelegate {
        // Chooses the delegate type from the subclass's pass-through setting; both receive the
        // same arguments.
        return if (reactNativePassThroughTouchesEnabled()) {
            PassThroughReactActivityDelegate(activity, reactNativeHost, mainComponentName, props).apply {
                setPassThroughTouches(true)
            }
        } else {
            ReactDelegate(activity, reactNativeHost, mainComponentName, props)
        }
    }

}
