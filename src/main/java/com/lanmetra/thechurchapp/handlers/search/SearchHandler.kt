/*
 * Navigation handler for the search screen. It creates one SearchFragment and reuses it until
 * resetFragment. Before navigating it fills in a missing auth provider id. When already inside
 * SearchActivity it sends a module command to the running React side instead of opening a new
 * activity.
 */
package com.lanmetra.thechurchapp.handlers.search

import android.content.Context
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.util.ServiceLocator

class SearchHandler : ReactNativeHandler() {
    private var fragment: HandlerFragment? = null

    init {
        type = HandlerType.Search
        handlerName = JSON_VALUE
    }

    override fun getFragment(): HandlerFragment? {
        // Reuses the same fragment on each call; only resetFragment lets a new one be built.
        if (fragment == null) fragment = SearchFragment(this)
        return fragment
    }

    public override fun getTargetActivityClass(): Class<*>? =
        SearchActivity::class.java

    override fun navigate(context: Context?, requestCode: Int, flags: Int) {
        // Only a null id is filled, so an id set earlier is kept; with no default provider it
        // stays null.
        if (authProviderId == null) {
            val authProvider =
                ServiceLocator.shared.callbacks.activeInstance.authManager.defaultProvider
            authProviderId = authProvider?.authProviderId
        }
        // In this branch requestCode and flags are ignored, since no new activity is started.
        if (context is SearchActivity) {
            ReactPlatformBridge.sendModuleCommand(moduleCommand)
        } else super.navigate(context, requestCode, flags)
    }

    public override fun resetFragment() {
        fragment = null
    }

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    companion object {
        const val JSON_VALUE = "search"
    }
}
