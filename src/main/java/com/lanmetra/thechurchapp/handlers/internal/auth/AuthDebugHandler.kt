/*
 * Injects auth tokens from a JSON object, which Gson fills, into the app's session state when this
 * navigation handler is triggered. navigate passes control to activateTokens, which reads optional
 * guest, SAP and access token entries. It writes them onto the root instance and, for SAP and
 * access tokens, onto the current instance as well. Finally it tells one default auth provider
 * that the flow has finished.
 */
package com.lanmetra.thechurchapp.handlers.internal.auth

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.auth.AuthToken
import com.lanmetra.thechurchapp.dataObjects.SessionConstants
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.ServiceLocator
import com.lanmetra.util.StringUtils

class AuthDebugHandler : NavigationHandler() {
    /**
     * Filled by Gson from the "tokens" key; while it is null, activateTokens returns before
     * changing any session state.
     */
    @SerializedName("tokens")
    @Expose
    var customTokens: JsonObject? = null

    private fun activateTokens() {
        val tokens = customTokens ?: return
        if (tokens.has("guest_token")) {
            val guestToken = StringUtils.getString(tokens, "guest_token")
            // Session constants are created on demand, so the guest token assignment below has an
            // object to write into.
            if (ServiceLocator.shared.callbacks.rootInstance.sessionConstants == null) {
                ServiceLocator.shared.callbacks.rootInstance.sessionConstants = SessionConstants()
            }
            ServiceLocator.shared.callbacks.rootInstance.sessionConstants.guestToken = guestToken
        }
        if (tokens.has("sap_token")) {
            val sapToken = StringUtils.getString(tokens, "sap_token")
            // The same SAP token goes to both the root and the current instance users.
            ServiceLocator.shared.callbacks.rootInstance.appUser.sapToken = sapToken
            ServiceLocator.shared.callbacks.currentInstanceOrCreate.appUser.sapToken = sapToken
        }
        if (tokens.has("access_token")) {
            val accessToken = StringUtils.getString(tokens, "access_token")
            // When getString yields null for a present key, both providers clear their sessions
            // instead of applying a token.
            if (accessToken != null) {
                val token = AuthToken()
                token.accessToken = accessToken
                token.tokenType = "Bearer"
                // The root provider is updated first, then the current one; each applies and then
                // saves the token.
                ServiceLocator.shared.callbacks.rootInstance.authManager?.defaultProvider?.applyToken(token)
                ServiceLocator.shared.callbacks.rootInstance.authManager?.defaultProvider?.saveToken()
                ServiceLocator.shared.callbacks.currentInstanceOrCreate.authManager?.defaultProvider?.applyToken(token)
                ServiceLocator.shared.callbacks.currentInstanceOrCreate.authManager?.defaultProvider?.saveToken()
            } else {
                ServiceLocator.shared.callbacks.rootInstance.authManager?.defaultProvider?.clearSession(false)
                ServiceLocator.shared.callbacks.currentInstanceOrCreate.authManager?.defaultProvider?.clearSession(false)
            }
        }
        // notify the current instance's default provider, falling back to the root instance's
        var provider = ServiceLocator.shared.callbacks.currentInstanceOrCreate.authManager.defaultProvider

        if (provider == null) {
            provider = ServiceLocator.shared.callbacks.rootInstance.authManager.defaultProvider
        }
        // This runs whenever customTokens is non-null, even if none of the three keys was present.
        if (provider != null) {
            provider.broadcastFinished(true)
        }
    }

    /**
     * requestCode and flags are ignored, and no screen is opened here.
     */
    override fun navigate(context: Context, requestCode: Int, flags: Int) {
        activateTokens()
    }
}
