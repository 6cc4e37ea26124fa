package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.lanmetra.util.http.FeedResponseCallback;
import com.lanmetra.util.http.HttpHeader;
import com.lanmetra.util.http.HttpRequestOptions;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.CommonUtils;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 * Base Auth Provider
 */
public class AuthProvider {

    public enum AuthEventType {
        NONE,
        FINISHED,
        LOADING
    }

    /*
    Flag indicating if login is in progress
     */
    public static boolean loginInProgress = false;

    @Expose
    @SerializedName("authproviderid")
    public String authProviderId;
    @Expose
    @SerializedName("auth_handler")
    public String authHandler;
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("preferred")
    public boolean preferred;
    @Expose
    @SerializedName("enable_login")
    public boolean enableLogin;
    @Expose
    @SerializedName("login_title")
    public String loginTitle;
    @Expose
    @SerializedName("color")
    public String color;
    @Expose
    @SerializedName("icon")
    public String icon;
    @Expose
    @SerializedName("auth_url")
    public String authUrl;
    @Expose
    @SerializedName("token_url")
    public String tokenUrl;
    @Expose
    @SerializedName("content_domain")
    public List<String> contentDomains;
    @Expose
    @SerializedName("login_cookie_host")
    public String loginCookieHost;
    @Expose
    @SerializedName("basic_auth_host")
    public String basicAuthHost;
    @Expose
    @SerializedName("basic_auth_creds")
    public String basicAuthCreds;


    public AuthToken authToken = null;
    protected boolean selected = false;
    protected boolean authorized = true;

    /*
    Loads the token from shared preferences
     */
    private void loadToken() {
        SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
        // The key must stay in step with saveToken. A null id gives "AuthProvider_null".
        String tokenJson = preferences.getString(String.format("AuthProvider_%s", authProviderId), null);
        if (StringUtils.isNotEmpty(tokenJson)) {
            if (authToken == null) {
                authToken = new AuthToken();
            }
            authToken.loadFromJson(tokenJson);
        }
    }

    /**
     * Gets the Authorization token
     */
    public String getAuthorization() {
        if (getHeaders() != null) {
            for (HttpHeader header : getHeaders()) {
                // Header names come from the token's JSON names, so this is the token's
                // "Authorization" field.
                if (header.getName().equals("Authorization")) {
                    return header.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Perform a logout and clear session
     */
    public void logout() {
        clearSession(true);
    }

    /**
     * Clear the current token if applicable
     */
    public void clearSession(boolean notify) {
        authToken = null;
        // With the token null, the saved preference is removed, so later getAuthToken calls return
        // null instead of reloading it.
        saveToken();
        if (loginCookieHost != null) {
            // clear cookies
            CookieManager cookieManager = CookieManager.getInstance();
            String cookieString = cookieManager.getCookie(loginCookieHost);
            if (!TextUtils.isEmpty(cookieString)) {
                String[] cookies = TextUtils.split(cookieString, ";");
                for (String cookie : cookies) {
                    String[] splitCookie = TextUtils.split(cookie.trim(), "=");
                    if (splitCookie.length > 0) {
                        // Each cookie under the login host is overwritten with the value '' rather
                        // than removed.
                        cookieManager.setCookie(loginCookieHost, splitCookie[0] + "=''");
                    }
                }
            }
        }

        if (notify) {
            broadcastFinished(false);
        }
    }


    /*
    Builds the GSon builder for parsing current instance
     */
    public GsonBuilder getGsonBuilder() {
        // Only @Expose fields take part, so authToken, selected and authorized never come from or
        // go to provider JSON.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }

    /*
    Returns the headers for this auth provider
     */
    public List<HttpHeader> getHeaders() {
        AuthToken authToken = getAuthToken();
        return (authToken != null) ? authToken.toHeaders() : null;
    }

    /*
    Returns the token values to send with requests, or null if there is no token or it was rejected
     */
    public Map<String, String> getAuthParams() {
        AuthToken authToken = getAuthToken();
        // A token the server rejected is still stored and still produces headers, but no params
        // are returned until applyToken or setAuthorized(true).
        return (authorized && authToken != null) ? authToken.toMap() : null;
    }

    /*
    Returns true if requests to the given uri carry this provider's auth
     */
    public boolean appliesTo(Uri uri) {
        return uri.getHost() != null && isInContentDomain(uri);
    }

    /*
    Marks the current token as accepted or rejected by the server
     */
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    /*
    Returns the current AuthToken.. loads from preferences if necessary
     */
    public AuthToken getAuthToken() {
        // if we have no token, pull saved from preferences
        if (authToken == null) {
            loadToken();
        }
        return authToken;
    }

    /*
    Returns true if this is a valid content domain
     */
    public boolean isInContentDomain(Uri uri) {
        final boolean success;
        // An empty or missing domain list applies this provider's auth to every host.
        if (contentDomains == null || contentDomains.isEmpty()) {
            // if no domain is specified... assume it's good
            success = true;
        } else {
            String host = uri.getHost();
            boolean inDomain = false;
            for (String domain : contentDomains) {
                if (hostMatchesDomain(host, domain)) {
                    inDomain = true;
                    break;
                }
            }
            success = inDomain;
        }

        return success;
    }

    /*
    Returns true if the host is the given domain or one of its subdomains
     */
    private static boolean hostMatchesDomain(String host, String domain) {
        if (domain == null || domain.isEmpty()) {
            return false;
        }
        if (domain.startsWith(".")) {
            // A leading dot matches the bare domain and any subdomain. Without a dot,
            // "example.com" matches "example.com" and "a.example.com" but not "badexample.com".
            // The host must be non-null here.
            return host.endsWith(domain) || host.equals(domain.substring(1));
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Exchange the Sap Token for Auth Token.. i.e. log in to this auth provider using sap login
     */
    public void exchangeSapToken() {
        final ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
        final AppUserHandler appUser = currentInstance.getAppUser();
        final String sapToken = appUser.getSapToken();

        // This returns without broadcasting, so listeners waiting on this login get no FINISHED
        // event from here.
        if (!StringUtils.isNotEmpty(sapToken)) {
            loginInProgress = false;
            return;
        }

        // The body is form encoded, as "sap_token=<token>" or "sap_token=<token>&sapid=<id>".
        String postContent = String.format("%s=%s", "sap_token", sapToken);
        AuthManager authManager = ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate().getAuthManager();
        final String sapId = authManager.pendingSapId;
        if (StringUtils.isNotEmpty(sapId)) {
            postContent = String.format("%s&sapid=%s", postContent, sapId);
        }
        postTokenRequest(postContent);
    }

    /**
     * Posts the token request to the server
     */
    public void postTokenRequest(String postContent) {
        if (StringUtils.isNotEmpty(tokenUrl)) {
            // perform post
            HttpRequestOptions postRequestOptions = new HttpRequestOptions();
            postRequestOptions.useCache = false;
            postRequestOptions.contentType = "application/x-www-form-urlencoded";
            postRequestOptions.method = "POST";
            try {
                postRequestOptions.body = postContent.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                broadcastFinished(false);
                return;
            }

            // LOADING is sent before the request starts, so listeners see it before any FINISHED
            // event from the callbacks.
            broadcastLoading();

            final AuthProvider provider = this;
            ServiceLocator.createDownloader(new FeedResponseCallback() {
                @Override
                public void onResponse(byte[] content, int responseCode, Map<String, String> headers, boolean fromCache, boolean refreshing) {
                    AuthToken authToken = new AuthToken();
                    boolean processed = false;
                    if ((responseCode == 200) && (content != null)) {
                        // Success means only that the body parsed as a JSON object; "{}" also
                        // counts.
                        processed = authToken.loadFromJson(new String(content));
                    }

                    if (processed) {
                        // apply the new auth token
                        ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate().getAuthManager().finishLogin(provider.authProviderId, authToken, "token_exchange");

                    } else {
                        broadcastFinished(false);
                    }
                }

                @Override
                public void onError(String error) {
                    String jsonError = HttpStatus.queryToJson(error);
                    AuthToken authToken = new AuthToken();
                    // Any JSON object parses, so an error body may still update the stored token
                    // or the user's sap token. Failure is reported either way.
                    if (authToken.loadFromJson(jsonError)) {
                        applyToken(authToken);
                    }
                    broadcastFinished(false);
                }

                @Override
                public void onError(Exception e) {
                    broadcastFinished(false);
                }
            }).download(tokenUrl, null, postRequestOptions);

        }
    }

    /**
     * Broadcast completion event
     */
    public void broadcastFinished(boolean success) {
        loginInProgress = false;
        Intent intent = new Intent("authProviderEvent");
        intent.putExtra("eventType", AuthEventType.FINISHED);
        intent.putExtra("success", success);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Broadcast loading event
     */
    public void broadcastLoading() {
        Intent intent = new Intent("authProviderEvent");
        intent.putExtra("eventType", AuthEventType.LOADING);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    /*
    Initiate login routine for auth provider
     */
    public boolean login(String sapId, List authProviderIds, boolean allowSkip, final ApplicationInstance targetInstance) {
        // The flag is static and shared by every provider, so while any login runs, further calls
        // only report true. broadcastFinished clears it, as does the early return in
        // exchangeSapToken.
        if (loginInProgress) {
            return true;
        }

        loginInProgress = true;

        final String sapToken = targetInstance.getAppUser().getSapToken();

        if (allowSkip) {
            // allow for default behavior... go to auth login handler
            AuthLoginHandler authLoginHandler = new AuthLoginHandler();
            authLoginHandler.authProviderId = authProviderId;
            authLoginHandler.authProviderIds = authProviderIds;
            authLoginHandler.sapId = sapId;
            List<AuthProvider> providers = authLoginHandler.getEnabledProviders();
            // If none of the requested ids is enabled, retry with no id filter, so every enabled
            // provider is offered.
            if (providers.size() <= 0) {
                authLoginHandler.authProviderIds = null;
                providers = authLoginHandler.getEnabledProviders();
            }

            // With several providers the user picks one. With exactly one, login starts directly.
            // With none, nothing starts.
            if (providers.size() > 1) {
                Context currentActivity = TheChurchApp.getCurrentActivity();
                Context ctx = (currentActivity != null) ? currentActivity : TheChurchApp.getAppContext();
                authLoginHandler.navigate(ctx);
            } else if (providers.size() > 0) {
                providers.get(0).selected = true;
                targetInstance.getAuthManager().startLogin(TheChurchApp.getCurrentActivity(),
                        authLoginHandler.authProviderId,
                        authLoginHandler.sapId,
                        providers.get(0));
            }
        } else if (StringUtils.isNotEmpty(sapToken)) {
            // with a sap token and no provider id set on the manager, use this provider id
            final AuthManager authManager = targetInstance.getAuthManager();
            // A provider id already pending on the manager takes precedence over this one.
            if (StringUtils.isEmpty(authManager.pendingProviderId)) {
                authManager.pendingProviderId = authProviderId;
            }
            exchangeSapToken();
        } else {
            // if no sap token and not allowed to skip, we have a problem
            broadcastFinished(false);
            return false;
        }

        return true;
    }


    /**
     * Helper to save tokens to shared preferences
     *
     */
    public void saveToken() {
        String json = null;
        final String prefKey = String.format("AuthProvider_%s", authProviderId);
        if (authToken != null) {
            json = authToken.toJson();
        }

        SharedPreferences defaultPreferences = TheChurchApp.getDefaultPreferences();
        SharedPreferences.Editor editor = defaultPreferences.edit();
        if (json != null) {
            editor.putString(prefKey, json);
        } else {
            editor.remove(prefKey);
        }
        // The write is synchronous, so a following loadToken sees it.
        editor.commit();
    }

    /**
     * Applies the given token to this auth provider and saves it to the user preferences
     *
     * @return the current token after merging the given
     */
    public AuthToken applyToken(AuthToken authToken) {
        if (authToken == null) {
            return this.authToken;
        }

        String tokenJson = authToken.toJson();
        if (StringUtils.isNotEmpty(tokenJson)) {
            if (getAuthToken() == null) {
                this.authToken = new AuthToken();
            }
        }
        // The token is merged in place, so fields missing from the new token keep their old
        // values, and fields it sets overwrite them.
        this.authToken.loadFromJson(tokenJson);

        // a sap token in the response replaces the user's
        final String sapToken = authToken.sapToken;
        if (StringUtils.isNotEmpty(sapToken)) {
            AppUserHandler user = ApplicationInstance.getCurrentInstance().getAppUser();
            user.setSapToken(sapToken);
        }

        // bearer tokens get an Authorization header value
        final String tokenString = authToken.accessToken;
        if (StringUtils.isNotEmpty(tokenString) &&
                CommonUtils.areEqual(authToken.tokenType, "Bearer")) {
            // This overwrites any Authorization value the response carried. For example,
            // access_token "abc" with token_type "Bearer" gives "Bearer abc".
            this.authToken.authorization = String.format("%s %s", "Bearer", tokenString);
        }

        // save the token
        saveToken();
        // A freshly applied token is treated as accepted until setAuthorized(false) is called.
        authorized = true;

        return this.authToken;
    }

    /*
    Launch the auth browser handler with the starting auth URI
     */
    public void startLogin(Context context) {
        AuthBrowserHandler webHandler = new AuthBrowserHandler();
        webHandler.authProviderId = authProviderId;
        // A null authUrl leaves the browser handler with no starting uri.
        webHandler.contentUri = (authUrl != null) ? Uri.parse(authUrl) : null;
        webHandler.navigate(context);
    }

}
