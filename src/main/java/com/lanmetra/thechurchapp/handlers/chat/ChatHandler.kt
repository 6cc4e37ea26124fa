/*
 * Navigation handler for the chat screen, registered with the Chat type and the name "chat". It
 * creates one ChatFragment on first request and caches it until resetFragment clears it. It adds
 * the chat provider's URL to the React props. On navigation it fills in a missing auth provider
 * from the default one. Inside ChatActivity it sends the pending module command over the React
 * bridge instead of starting a new activity.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.content.Context
import android.os.Bundle
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ServiceLocator

class ChatHandler : ReactNativeHandler() {

    /**
     * Cached fragment; it is null until the first getFragment call and again after resetFragment.
     */
    private var fragment: HandlerFragment? = null

    init {
        type = HandlerType.Chat
        handlerName = JSON_VALUE
    }

    override fun getFragment(): HandlerFragment? {
        if (fragment == null) {
            this.fragment = ChatFragment(this)
        }

        return this.fragment
    }

    override fun getProps(): Bundle {
        val bundle = super.getProps()
        val chatUrl = ApplicationInstance.getChatProviderInstance().chatUrl
        // This replaces the feedUri-based "url" value that super.getProps stored under the same
        // key.
        bundle.putString("url", chatUrl)
        return bundle
    }

    override fun getTargetActivityClass(): Class<*> = ChatActivity::class.java

    override fun navigate(context: Context?, requestCode: Int, flags: Int) {
        // An id that is already set is kept. If there is no default provider, the id stays null.
        if (authProviderId == null) {
            val authManager = ServiceLocator.callbacks.activeInstance.authManager
            val defaultProvider = authManager.defaultProvider
            authProviderId = defaultProvider?.authProviderId
        }

        // This path does not clear moduleCommand, unlike getProps, so the same command can be sent
        // again later.
        if (context is ChatActivity) {
            ReactPlatformBridge.sendModuleCommand(moduleCommand)
        } else {
            super.navigate(context, requestCode, flags)
        }
    }

    override fun resetFragment() {
        this.fragment = null
    }

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean = false

    companion object {
        const val JSON_VALUE = "chat"
    }
}
