/*
 * Holds the auth providers parsed from JSON and tracks the one login in progress through
 * pendingProviderId and pendingSapId. startLogin sets these pending fields and launches the
 * provider. finishLogin then applies a token and either asks the pending provider to exchange its
 * sapToken or reports the result. It clears the pending fields on success, and also when the
 * sapToken is missing. Lookup helpers select providers by id, by enableLogin or by the preferred
 * flag, and skip the null entries the list may hold. cacheHandler separately keeps a JSON copy of
 * a non-auth handler in the static handlerJson.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UrlTypeAdapter;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.CommonUtils;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AuthManager {
    public static String handlerJson = null;

    private List<AuthProvider> providers = null;
    public String pendingProviderId = null;
    public String pendingSapId = null;

    /**
     * Get a list of all the Providers that have login enabled
     */
    public List<AuthProvider> getActiveProviders() {
        // A new list is always returned, empty when no providers are loaded, so callers can
        // iterate without a null check.
        List<AuthProvider> activeProviders = new ArrayList<AuthProvider>();
        if (!StringUtils.isNotEmpty(this.getProviders())) {
            return activeProviders;
        }

        for (AuthProvider provider : this.getProviders()) {
            if (provider != null && provider.enableLogin) {
                activeProviders.add(provider);
            }
        }

        return activeProviders;
    }

    /**
     * Returns the first preferred provider, or null if there is none
     */
    public AuthProvider getDefaultProvider() {
        List<AuthProvider> providers = this.getProviders();

        if (!StringUtils.isNotEmpty(providers)) {
            return null;
        }

        // Every preferred provider is collected but only the first is returned, so list order
        // decides between several preferred ones.
        List<AuthProvider> preferredProviders = new ArrayList<AuthProvider>();
        for(AuthProvider provider : providers) {
            if (provider != null && provider.preferred) {
                preferredProviders.add(provider);
            }
        }

        if (StringUtils.isNotEmpty(preferredProviders)) {
            return preferredProviders.get(0);
        }
        return null;
    }

    /**
     * Returns the provider of the login in progress, or else the default provider
     */
    public AuthProvider getActiveProvider() {
        // Falls back to the default provider when no login is pending or the pending id matches no
        // loaded provider.
        AuthProvider pendingProvider = getProvider(this.pendingProviderId);
        return (pendingProvider != null) ? pendingProvider : getDefaultProvider();
    }

    public AuthProvider getProvider(String authProviderId) {
        // A null or empty id and an unloaded list both give null. With duplicate ids, the first
        // match wins.
        if (StringUtils.isNotEmpty(authProviderId) && this.providers != null) {
            for (AuthProvider provider : this.providers) {
                if (provider != null && authProviderId.equals(provider.authProviderId)) {
                    return provider;
                }
            }
        }
        return null;
    }

    public List<AuthProvider> getProviders() {
        return this.providers;
    }

    public boolean isLoggedIn(String authProviderId) {
        // An empty provider id means no login is required, so it counts as logged in.
        if (StringUtils.isNullOrEmpty(authProviderId)) {
            return true;
        }
        AuthProvider authProvider = getProvider(authProviderId);
        AuthToken token = authProvider != null ? authProvider.getAuthToken() : null;
        return token != null;
    }

    /**
     * True if no provider is required, or the provider has a token the server has not rejected
     */
    public boolean isAuthorized(String authProviderId) {
        if (StringUtils.isNullOrEmpty(authProviderId)) {
            return true;
        }
        AuthProvider authProvider = getProvider(authProviderId);
        // Unlike isLoggedIn, this checks getAuthParams rather than the token. An unknown provider
        // id is not authorized.
        return authProvider != null && authProvider.getAuthParams() != null;
    }

    /**
     * Lets the handler prompt for login again once its provider is authorized
     */
    public void evaluateAuthorization(ActionHandler handler) {
        if (handler != null && isAuthorized(handler.authProviderId)) {
            handler.resetAuthRetryState();
        }
    }

    public void setLoggedIn(String authProviderId, boolean isLoggedIn) {
        AuthProvider authProvider = getProvider(authProviderId);
        if (authProvider != null) {
            authProvider.broadcastFinished(isLoggedIn);
        }
    }

    public void loadProviders(String json) {
        // The TypeToken keeps the element type that erasure would drop, so Gson routes each
        // element through AuthProviderTypeAdapter to pick its subclass. Elements read as null stay
        // in the list as null entries.
        Type type = new TypeToken<ArrayList<AuthProvider>>(){}.getType();
        this.providers = (List<AuthProvider>)new GsonBuilder()
                .registerTypeAdapterFactory(AuthProviderTypeAdapter.FACTORY)
                .registerTypeAdapter(type, new InstanceCreator<ArrayList<AuthProvider>>() {
                    @Override
                    public ArrayList<AuthProvider> createInstance(Type type) {
                        return new ArrayList<AuthProvider>();
                    }
                })
                .create()
                .fromJson(json, type);
    }

    public void finishLogin(String authProviderId, AuthToken token, String tracker) {
        // Both lookups must succeed; otherwise nothing is applied and the pending fields are kept.
        AuthProvider pendingProvider = this.getProvider(this.pendingProviderId);
        AuthProvider activeProvider = this.getProvider(authProviderId);

        if (pendingProvider == null || activeProvider == null) {
            return;
        }

        // The token goes to the provider named by the caller, which may differ from the pending
        // one.
        activeProvider.applyToken(token);

        String sapToken = token != null ? token.sapToken : null;
        if (StringUtils.isNotEmpty(sapToken)) {
            ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(sapToken);

            // Success needs the caller's provider to be the pending one, and its token to now
            // carry a non-empty authorization. Otherwise the pending provider is asked to exchange
            // the sapToken and the pending fields stay set.
            boolean tokenExchangeCompleted = activeProvider == pendingProvider &&
                    pendingProvider.getAuthToken() != null &&
                    StringUtils.isNotEmpty(pendingProvider.getAuthToken().authorization);
            if (!tokenExchangeCompleted) {
                pendingProvider.exchangeSapToken();
            }
            else {
                // The tracker only selects the analytics event. Any other tracker still reports
                // success, but logs nothing.
                if (CommonUtils.areEqual(tracker, "browser_login")) {
                    Analytics.INSTANCE.logEvent("user_login_success_via_auth_browser_login", null);
                }
                else if (CommonUtils.areEqual(tracker, "token_exchange")) {
                    Analytics.INSTANCE.logEvent("user_login_success_via_token_exchange", null);
                }
                pendingProvider.broadcastFinished(true);
                this.pendingProviderId = null;
                this.pendingSapId = null;
            }
        }
        else {
            // A null token, or one with no sapToken, ends the pending login as failed.
            pendingProvider.broadcastFinished(false);
            this.pendingProviderId = null;
            this.pendingSapId = null;
        }
    }

    public void startLogin(Context context, String authProviderId, String sapId, AuthProvider provider) {
        // Pending fields are set before the provider starts, because finishLogin returns early
        // unless it finds a pending provider.
        this.pendingProviderId = authProviderId;
        this.pendingSapId = sapId;

        if (provider != null) {
            // The provider's earlier session is cleared before its login starts. A null provider
            // only records the pending fields.
            provider.clearSession(false);
            provider.startLogin(context);
        }
    }

    public void cacheHandler(ActionHandler handler) {
        // Caching happens only while TheChurchApp.handlers is empty, and never for the auth
        // screens' own handlers.
        if (TheChurchApp.handlers.size() > 0) {
            return;
        }

        if (handler instanceof AuthBrowserHandler || handler instanceof AuthLoginHandler) {
            return;
        }

        // A null handler or a missing provider id clears the cached JSON rather than keeping an
        // older copy.
        if (handler == null || handler.authProviderId == null) {
            this.handlerJson = null;
            return;
        }

        try {
            // Only @Expose fields are written, using the shared adapters for booleans, dates, URIs
            // and URLs. An exception leaves the previous handlerJson as it was.
            Gson builder = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
                    .registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
                    .registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
                    .registerTypeAdapterFactory(UrlTypeAdapter.FACTORY)
                    .create();
            this.handlerJson = builder.toJson(handler);
        }
        catch(Exception e) {
        }
    }
}
