/*
 * Sets up the browser handler behind the auth flow, which opens AuthActivity under the AuthBrowser
 * type and the name "authBrowser". It builds one AuthBrowserFragment on first request and keeps it
 * for later calls. Request options start from fresh HttpRequestOptions defaults, with caching also
 * gated by enableCache. The handler always reports itself authorized.
 */
package com.lanmetra.thechurchapp.auth;

import com.lanmetra.util.http.HttpRequestOptions;

import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;

public class AuthBrowserHandler extends BrowserHandler {
    @Override
    public Class<?> getTargetActivityClass() {
        return AuthActivity.class;
    }

    /**
     * Creates and initializes a new AuthBrowserHandler instance
     */
    public AuthBrowserHandler() {
        this.type = HandlerType.AuthBrowser;

        this.handlerName = "authBrowser";
        setExtraWithRootAppAssociation();
    }

    /**
     * Returns the handler's HandlerFragment, creating it if necessary
     */
    @Override
    public HandlerFragment getFragment() {
        // The fragment is created on the first call and the same instance is returned on every
        // later call.
        if (this.fragment == null) {
            this.fragment = new AuthBrowserFragment(this);
        }
        return this.fragment;
    }

    /**
     * Returns the HttpRequestOptions needed for the handler's request
     */
    @Override
    public HttpRequestOptions getHttpURLConnectionOptions() {
        HttpRequestOptions options = new HttpRequestOptions();
        // The &= keeps caching on only when both the default and enableCache are true. For
        // example, a default of true with enableCache false gives false.
        options.useCache &= this.enableCache;
        return options;
    }

    @Override
    public boolean isAuthorized() {
        return true;
    }
}
