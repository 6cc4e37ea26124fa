/*
 * Describes a block page navigation handler. Its title, raw block JSON, theme and presentation
 * style are read from JSON. MODAL pages open in ModalBlockPageActivity and all others in
 * FullscreenFragmentActivity. One BlockPageFragment is cached until resetFragment clears it.
 * getProps passes the handler's JSON, the enum values and a conditional access token to the React
 * component, and the parcel methods write and read the four fields in matching order.
 */
package com.lanmetra.thechurchapp.handlers.blockPage

import android.os.Bundle
import android.os.Parcel
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.FullscreenFragmentActivity
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.PresentationMode
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ServiceLocator

class BlockPageHandler : ReactNativeHandler {
    @Expose
    @SerializedName("title")
    var blockPageTitle: String? = null

    /**
     * Held as an untyped JsonElement and only ever serialized in this class.
     */
    @Expose
    var blocks: JsonElement? = null

    @Expose
    var theme: String? = null

    @Expose
    var presentationStyle: PresentationMode = PresentationMode.DEFAULT

    override fun getTargetActivityClass(): Class<*> {
        return if (presentationStyle == PresentationMode.MODAL ) ModalBlockPageActivity::class.java else FullscreenFragmentActivity::class.java
    }

    private var fragment: HandlerFragment? = null

    constructor() : super() {
        type = HandlerType.BlockPage
        handlerName = JSON_VALUE
    }

    companion object {
        const val JSON_VALUE = "blockPage"
    }

    override fun getFragment(): HandlerFragment? {
        if (fragment == null) {
            fragment = BlockPageFragment(this)
        }
        return fragment
    }

    override fun getProps(): Bundle {
        val props = super.getProps()

        val tokenProvider = ServiceLocator.callbacks.activeInstance.authManager.getProvider(authProviderId)
        // A token is sent only when a provider exists for authProviderId and feedUri lies in its
        // content domain; otherwise the prop is null.
        props.putString("accessToken", if (tokenProvider != null && tokenProvider.isInContentDomain(feedUri)) tokenProvider.authorization else null)
        props.putString("data", toJson())
        // Gson's toJsonTree followed by asString turns the enum into its serialized name. The same
        // is done for topBarStyle below.
        props.putString("presentationStyle", GsonBuilder().create().toJsonTree(presentationStyle).asString)
        props.putString("theme", theme)
        props.putString("topBarStyle", GsonBuilder().create().toJsonTree(topBarStyle).asString)

        return props
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun onAuthRefreshSucceeded(refreshSucceeded: Boolean) {
        // A failed refresh reloads data only when a refresh was attempted and a login was not.
        if (!refreshSucceeded && hasAttemptedAuthRefresh && !hasAttemptedAuthLogin) {
            // The refresh failed, so reload our data unauthenticated.
            dataState = DataState.NOT_LOADED
            loadData()
        }
        if (refreshSucceeded) {
            // The refresh succeeded, so refresh Favorites.
            if (ApplicationInstance.getRootInstance().isFavoritesEnabled) {
                // Both !! operators throw if favorites are enabled but the favorites instance or
                // its APPS handler is missing.
                val handler = FavoritesHandlers.instance!!.getHandler(FavoritesType.APPS)
                handler!!.refresh()
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        super.writeToParcel(parcel, i)
        // The enum is written by name, which is what valueOf in readFromParcel expects.
        parcel.writeString(presentationStyle.name)
        parcel.writeString(theme)
        parcel.writeString(blockPageTitle)
        try {
            parcel.writeString(GsonBuilder().create().toJson(blocks))
        } catch (e: Exception) { }
    }

    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)

        // These lines throw if the string is null or is not a PresentationMode name. The reads
        // must follow the write order exactly.
        val presentation = parcel.readString()!!
        presentationStyle = PresentationMode.valueOf(presentation)
        theme = parcel.readString()
        blockPageTitle = parcel.readString()
        try {
            blocks = GsonBuilder().create().fromJson(parcel.readString(), JsonElement::class.java)
        } catch (e: Exception) { }
    }
}
