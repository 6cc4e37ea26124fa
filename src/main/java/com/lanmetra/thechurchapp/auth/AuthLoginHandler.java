/*
 * Sets up the navigation handler for the login screen, which opens AuthActivity under the
 * AuthLogin type and the name "authLogin". It carries a sapId read by Gson from the "sapid" key.
 * It lists the app's active auth providers, narrowed to authProviderIds when that list is set. One
 * AuthLoginFragment is built lazily and then reused.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

public class AuthLoginHandler extends NavigationHandler {
    @SerializedName("sapid")
    @Expose
    public String sapId;

    private HandlerFragment fragment = null;

    @Override
    public Class<?> getTargetActivityClass() {
        return AuthActivity.class;
    }

    /**
     * Creates and initializes a new AuthLoginHandler instance
     */
    public AuthLoginHandler() {
        super();

        this.type = HandlerType.AuthLogin;

        this.handlerName = "authLogin";
        setExtraWithRootAppAssociation();
    }

    public List<AuthProvider> getEnabledProviders() {
        List<AuthProvider> providers = new ArrayList<>();
        for (AuthProvider provider : ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate().getAuthManager().getActiveProviders()) {
            // A null authProviderIds list means no filter, so every active provider is kept.
            // Otherwise, providers whose id is absent are skipped, and the rest stay in
            // active-provider order.
            if (this.authProviderIds != null && !this.authProviderIds.contains(provider.authProviderId)) {
                continue;
            }
            providers.add(provider);
        }
        return providers;
    }

    @Override
    public HandlerFragment getFragment() {
        // The fragment is built once on first request, and later calls get the same instance.
        if (this.fragment == null) {
            this.fragment = new AuthLoginFragment(this);
        }
        return this.fragment;
    }

}
