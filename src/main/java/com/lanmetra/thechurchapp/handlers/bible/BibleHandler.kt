/*
 * Describes a Bible screen as a navigation handler. It always opens in FullscreenFragmentActivity
 * with a transparent top bar. Four reading-plan strings are read from JSON, handed to the React
 * component as props, and written to and read from a Parcel in the same order. One BibleFragment
 * is built lazily and reused until resetFragment clears it. Before navigating, a missing auth
 * provider is filled from the active instance's default provider.
 */
package com.lanmetra.thechurchapp.handlers.bible

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.FullscreenFragmentActivity
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.util.ServiceLocator

class BibleHandler : ReactNativeHandler {
    @Expose
    @SerializedName("reading_plan_id")
    private var readingPlanId: String? = null

    @Expose
    @SerializedName("reading_plan_url")
    private var readingPlanUrl: String? = null

    @Expose
    @SerializedName("reading_plan_start_date")
    private var readingPlanStartDate: String? = null

    @Expose
    @SerializedName("reading_plan_title")
    private var readingPlanTitle: String? = null

    override fun getTargetActivityClass(): Class<*> {
        return FullscreenFragmentActivity::class.java
    }

    private var fragment: HandlerFragment? = null

    constructor() : super() {
        type = HandlerType.Bible
        handlerName = JSON_VALUE
        topBarStyle = TopBarStyle.TRANSPARENT
    }

    companion object {
        const val JSON_VALUE = "bible"
    }

    /**
     * Repeated calls return the same fragment. After resetFragment the next call builds a new one
     * bound to this handler.
     */
    override fun getFragment(): HandlerFragment? {
        if (fragment == null) {
            fragment = BibleFragment(this)
        }
        return fragment
    }

    override fun getProps(): Bundle {
        val props = super.getProps()
        // The prop keys are camelCase, unlike the JSON names. A plan field that is absent is
        // stored as a null string.
        props.putString("readingPlanId", readingPlanId)
        props.putString("readingPlanUrl", readingPlanUrl)
        props.putString("readingPlanStartDate", readingPlanStartDate)
        props.putString("readingPlanTitle", readingPlanTitle)

        return props
    }

    override fun navigate(context: Context?, requestCode: Int, flags: Int) {
        // If there is no default provider either, authProviderId stays null and navigation still
        // goes ahead.
        if (authProviderId == null) {
            // fill in the default authProviderId so that there is one set
            val authManager = ServiceLocator.callbacks.activeInstance.authManager
            val provider = authManager.defaultProvider
            authProviderId = provider?.authProviderId
        }

        super.navigate(context, requestCode, flags)
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        super.writeToParcel(parcel, i)
        parcel.writeString(readingPlanId)
        parcel.writeString(readingPlanUrl)
        parcel.writeString(readingPlanStartDate)
        parcel.writeString(readingPlanTitle)
    }

    override fun readFromParcel(parcel: Parcel) {
        // Fields must be read in exactly the order writeToParcel wrote them, after the
        // superclass's own fields. Reordering either side shifts every value.
        super.readFromParcel(parcel)
        readingPlanId = parcel.readString()
        readingPlanUrl = parcel.readString()
        readingPlanStartDate = parcel.readString()
        readingPlanTitle = parcel.readString()
    }

    override fun resetFragment() {
        fragment = null
    }
}
