/*
 * Sends analytics events and user properties through TheChurchApp.getAnalytics(), and does nothing
 * while ServiceLocator.instance.isEnabled is false. Events from logEvent gain session_id and
 * active_appkey before sendEvent turns them into a Bundle. recordAppLaunch first sets the device
 * and app fields from collectParams as user properties, then logs the launch event.
 */
package com.lanmetra.util

import android.os.Build
import android.os.Bundle
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.Lanmetra
import java.util.HashMap
import java.util.Locale

object Analytics {
    /**
     * A value can be null, such as root_appkey when there is no root instance, and it is passed to
     * setUserProperty as is.
     */
    private fun collectParams(): HashMap<String, String?> {
        val params = HashMap<String, String?>()
        val rootInstance = ApplicationInstance.getRootInstance()
        params["root_appkey"] = rootInstance?.appKey
        params["app_version"] = "5.16.0"
        params["device_language"] = Locale.getDefault().toString()
        params["device_model"] = Build.MODEL
        params["device_os"] = "Android"
        params["device_os_version"] = Build.VERSION.RELEASE
        params["device_resolution"] = DeviceInfo.getDeviceResolution()
        params["device_timezone_offset"] = DeviceInfo.getTimezoneOffset()
        params["device_type"] = DeviceInfo.getDeviceType()
        params["user_install_id"] = AppUtil.getUserInstallId()
        val isAppUtility = Lanmetra.isAppUtility()
        if (isAppUtility) {
            params["app_debug_apputility"] = if (isAppUtility) "1" else "0"
        }
        return params
    }

    /**
     * Only String, Boolean, Int and Float values reach the Bundle; any other type, such as Long or
     * Double, is dropped without notice.
     */
    private fun sendEvent(action: String, params: HashMap<String, Any>) {
        val bundle = Bundle()
        for ((key, value) in params) {
            if (value is String) {
                // Strings are cut to their first 100 characters, so a 150-character value keeps
                // only characters 0 to 99.
                bundle.putString(key, value.substring(0, Math.min(100, value.length)))
            } else if (value is Boolean) {
                bundle.putBoolean(key, value)
            } else if (value is Int) {
                bundle.putInt(key, value)
            } else if (value is Float) {
                bundle.putFloat(key, value)
            }
        }
        TheChurchApp.getAnalytics().logEvent(action, bundle)
    }

    fun setUserProperties() {
        if (!ServiceLocator.instance.isEnabled) return

        val params = collectParams()

        // set user properties
        val analytics = TheChurchApp.getAnalytics()
        for ((key, value) in params) {
            analytics.setUserProperty(key, value)
        }
    }

    fun logEvent(event: String, params: HashMap<String, Any>?) {
        if (!ServiceLocator.instance.isEnabled) return
        // Copies into a new map so the caller's map is not changed; session_id and active_appkey
        // are put after the copy and overwrite any caller entries with those keys.
        val _params = HashMap<String, Any>()
        if (params != null) {
            _params.putAll(params)
        }

        // add session id
        val sessionId = ApplicationInstance.getCurrentInstance()?.getSessionId() ?: ""
        _params["session_id"] = sessionId

        // add current appkey
        val appKey = ApplicationInstance.getCurrentInstance()?.appKey ?: ""
        _params["active_appkey"] = appKey

        sendEvent(event, _params)
    }

    fun recordAppLaunch() {
        setUserProperties()
        logEvent("app_launch", hashMapOf("launch_count" to TheChurchApp.getLaunchCount()))
    }
}
