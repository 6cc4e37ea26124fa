/*
 * Base handler for screens rendered by React Native. getProps builds the launch Bundle from the
 * current and root app instances, the selected auth provider and the brand palette. It also hands
 * over an optional one-shot module command. loadData skips any download and marks the data
 * complete at once. The module command travels through a Parcel after the base handler's own
 * state.
 */
package com.lanmetra.thechurchapp.handlers.common

import android.os.Bundle
import android.os.Parcel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ServiceLocator

open class ReactNativeHandler : NavigationHandler() {

    /**
     * Read from JSON under "moduleCommand"; null when no command is pending.
     */
    @Expose
    @SerializedName("moduleCommand")
    var moduleCommand: HashMap<String, String>? = null

    open fun getProps(): Bundle {
        val bundle = Bundle()

        bundle.putString("url", feedUri?.toString())
        bundle.putString("appKey", ApplicationInstance.getCurrentInstance().appKey)
        bundle.putString("rootAppKey", ApplicationInstance.getRootInstance().appKey)
        bundle.putString("sapToken", ApplicationInstance.getCurrentInstance().appUser.sapToken)
        val authManager = ServiceLocator.callbacks.activeInstance.authManager
        // If no provider is returned, tokenUrl and accessToken are stored as null.
        val provider = authManager.getProvider(authProviderId)
        bundle.putString("tokenUrl", provider?.tokenUrl)
        bundle.putString("authProviderId", authProviderId)
        bundle.putString("accessToken", provider?.authorization)
        bundle.putString("guestToken", ApplicationInstance.getCurrentInstance().guestToken)
        val brandColor = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand")
        // Null when the palette has no "brand" entry.
        bundle.putString("brandColor", brandColor?.primary)

        // The pending module command is passed on once, then cleared
        moduleCommand?.let {
            val commandBundle = Bundle()
            it.forEach {
                commandBundle.putString(it.key, it.value)
            }
            bundle.putBundle("moduleCommand", commandBundle)
            moduleCommand = null
        }

        return bundle
    }

    /**
     * No fetch happens here; the data counts as ready, so callers always get true.
     */
    override fun loadData(targetUrl: String?): Boolean {
        dataState = DataState.DOWNLOAD_COMPLETE
        return true
    }

    @Suppress("UNCHECKED_CAST")
    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)

        // Reads after super, in the same order writeToParcel writes. Changing the order on either
        // side would misread the parcel.
        moduleCommand = parcel.readHashMap(String::class.java.classLoader) as HashMap<String, String>?
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)

        // Written after the base state to match the read order in readFromParcel.
        out.writeMap(moduleCommand)
    }

}
