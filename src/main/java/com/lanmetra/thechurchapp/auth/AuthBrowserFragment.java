/*
 * Runs a provider's web login inside the browser fragment and turns each finished page's URL query
 * into an auth token. A token with a non-empty sapToken is handed to the auth manager's
 * finishLogin with the "browser_login" tracker. A local broadcast receiver watches
 * "authProviderEvent" broadcasts from onCreate until onDestroy: any event clears the cancel flag,
 * and a FINISHED event also closes the host activity. If no event arrived before destruction,
 * onDestroy reports a failed finish on the selected provider. The flag survives recreation through
 * the saved instance state.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.BottomBarTheme;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.StringUtils;

public class AuthBrowserFragment extends BrowserFragment {
    private static final String KEY_IS_AUTH_CANCELED_ONDESTROY = "isCanceledOnDestroy";

    // if set to true this means that no success or failed event was recieved from the webview and
    // the auth session can be canceled.
    private boolean isAuthCanceledOnDestroy = true;

    /**
     * Any event marks the session as resolved, not only FINISHED, so onDestroy will not later
     * report a failure for it.
     */
    private BroadcastReceiver PROVIDER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAuthCanceledOnDestroy = false;
            // The extra is cast straight to the enum, and a null extra falls through without
            // closing the activity.
            AuthProvider.AuthEventType eventType = (AuthProvider.AuthEventType)intent.getSerializableExtra("eventType");
            if (eventType == AuthProvider.AuthEventType.FINISHED && AuthBrowserFragment.this.getActivity() != null) {
                AuthBrowserFragment.this.getActivity().finish();
            }
        }
    };

    public AuthBrowserFragment() {}

    public AuthBrowserFragment(NavigationHandler handler) {super(handler);}

    /**
     * The receiver is registered on the application context's LocalBroadcastManager, so only
     * broadcasts sent inside this app process reach it.
     */
    private void registerProviderReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
    }

    private void unregisterProviderReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(PROVIDER_RECEIVER);
    }

    @Override
    protected void addMenuItems(Menu menu) {
        //This disables chromecast
        castIconEnabled = false;
        super.addMenuItems(menu);
    }

    @Override
    public BottomBarTheme.BottomBarThemeBuilder getThemeBuilderForTopBar() {
        return super.getThemeBuilderForTopBar()
                .setBackground(null)
                .setIconColor(Color.WHITE)
                .setTextColor(Color.BLACK);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring the flag stops a recreated fragment from reporting a failure on destroy
            // when an event had already arrived.
            isAuthCanceledOnDestroy = savedInstanceState.getBoolean(KEY_IS_AUTH_CANCELED_ONDESTROY);
        }

        registerProviderReceiver();
    }

    @Override
    public void onDestroy() {
        unregisterProviderReceiver();

        // broadcast login cancelled if the provider didn't broadcast any finished event
        if (isAuthCanceledOnDestroy && handler != null) {
            // Only a provider that is still marked selected gets the failed finish.
            AuthProvider provider = ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate().getAuthManager().getProvider(handler.authProviderId);

            if (provider != null && provider.selected) {
                provider.broadcastFinished(false);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPageFinished(WebView webview, String url) {
        showContent();
        // The page URL's query string becomes JSON for AuthToken. Pages without token fields fail
        // loadFromJson or lack a sapToken, and are skipped.
        String values = HttpStatus.queryToJson(url);

        AuthToken token = new AuthToken();
        if (token.loadFromJson(values) && StringUtils.isNotEmpty(token.sapToken)) {
            ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate().getAuthManager().finishLogin(
                    handler.authProviderId,
                    token,
                    "browser_login"
            );
        }
        initialLoadComplete = true;
    }

    @Override
    protected void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        AuthProvider provider = ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate().getAuthManager().getProvider(this.handler.authProviderId);

        // Credentials go only to the provider's configured basic-auth host, and a challenge from
        // any other host is cancelled.
        if (host.equals(provider.basicAuthHost)) {
            String decodedCreds = new String(Base64.decode(provider.basicAuthCreds, Base64.URL_SAFE));
            // The text is split at the first colon, so the part after it may itself contain
            // colons. Decoded text with no colon cancels the challenge.
            int colonIndex = decodedCreds.indexOf(':');
            if (colonIndex >= 0) {
                handler.proceed(decodedCreds.substring(0, colonIndex), decodedCreds.substring(colonIndex + 1));
            } else {
                handler.cancel();
            }
        } else {
            handler.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_IS_AUTH_CANCELED_ONDESTROY, isAuthCanceledOnDestroy);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupWebView() {
        super.setupWebView();
        WebSettings ws = getWebView().getSettings();
        // Form data and the cache are both turned off, so each login page is fetched fresh and
        // typed values are not saved by the WebView.
        ws.setSaveFormData(false);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }
}
