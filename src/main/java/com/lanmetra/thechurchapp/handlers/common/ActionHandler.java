/*
 * Builds action handlers from JSON and loads their feed through ApiClient, acting as the
 * FeedListener it calls back and tracking progress in dataState. CreateHandler picks a
 * ContentHandler or NavigationHandler, then Gson fills that same instance's @Expose fields.
 * loadData starts one download unless one is running or done, and FeedLoaded judges and parses the
 * response and moves dataState on. On an auth error, handleAuthErrorResponse asks the AuthProvider
 * to log in and listens for the local "authProviderEvent" broadcast, whose FINISHED event reloads
 * or fails the feed. Subclasses hook in through getParser, onParseCompleted, loadDataFailed and
 * shouldLogFeedLoadError.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import androidx.databinding.BaseObservable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.CommonUtils;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.actionsheet.SharingDataTypeAdapter;

import com.lanmetra.util.http.HttpRequestOptions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionHandler extends BaseObservable implements FeedListener {

    public static final String TAG = "ActionHandler";

    public static final String JSON_KEY_HANDLER = "handler";
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_TYPE = "type";
    private static final String JSON_VALUE_CONTENT = "content";

    public static final String JSON_KEY_CONTENTURL = "contentUrl";

    /**
     * A client-error response body must be longer than this, 6 characters or more, for FeedLoaded
     * to still try to parse it.
     */
    public static final int MIN_RESPONSE_CONTENT_LENGTH = 5;

    @Expose
    public String command = null;

    @Expose
    public boolean enableCache = true;

    /**
     * Serialized under "url" and read and written as a string by UriTypeAdapter.
     */
    @Expose
    @SerializedName(JSON_KEY_URL)
    protected Uri feedUri = null;

    @Expose
    @SerializedName(JSON_KEY_HANDLER)
    protected String handlerName = null;

    @Expose
    @SerializedName(JSON_KEY_ID)
    public String identifier;

    /**
     * Serialized as "assetKey"; when set, loadData loads the asset feed by this key instead of the
     * URL.
     */
    @Expose
    @SerializedName("assetKey")
    public String feedCacheKey = null;

    @Expose
    public HashMap<String, String> headers = null;

    @Expose
    public JsonElement initData;

    public DataState dataState = DataState.NOT_LOADED;

    @Expose
    public JsonElement errors = null;

    // Auth
    @Expose
    public String authProviderId;

    @Expose
    public List<String> authProviderIds;

    /**
     * Auth retry flags driven by handleAuthErrorResponse: with a token present, the first auth
     * error sets only the refresh flag and the next sets the login flag, after which auth errors
     * start no login until resetAuthRetryState.
     */
    public boolean hasAttemptedAuthLogin = false;
    public boolean hasAttemptedAuthRefresh = false;

    /**
     * Set while a login started by handleAuthErrorResponse is pending, and cleared by the FINISHED
     * auth event.
     */
    public boolean isValidatingAuth = false;

    /**
     * A missing "type" or any value other than "content" yields a NavigationHandler.
     */
    public static ActionHandler CreateHandler(JsonObject json) {
        if (json == null) {
            return null;
        }

        final String type = StringUtils.getJsonString(json, JSON_KEY_TYPE);

        return JSON_VALUE_CONTENT.equals(type) ? ContentHandler.CreateHandler(json) : NavigationHandler.CreateHandler(json);
    }

    public static ActionHandler CreateHandler(String json) {
        ActionHandler returnVal = null;
        // Malformed JSON, a non-array or a non-object element yields null; an exception while
        // filling returns the handler as built so far.
        try {
            final JsonArray handlerList = new JsonParser().parse(json).getAsJsonArray();
            JsonObject handlerJson = null;
            // The loop stops at the first non-null handler, so handlerJson is still the element it
            // came from.
            for (int i = 0; i < handlerList.size() && returnVal == null; i++) {
                handlerJson = handlerList.get(i).getAsJsonObject();
                returnVal = CreateHandler(handlerJson);
            }
            if (returnVal != null) {
                // The value fromJson returns is not needed: the InstanceCreator from
                // createGsonBuilder hands Gson this handler, so the fields are written into
                // returnVal itself.
                returnVal.createGsonBuilder()
                        .registerTypeAdapterFactory(HandlerTypeAdapter.adapterFactory)
                        .create()
                        .fromJson(handlerJson, returnVal.getClass());
            }
        } catch (Exception ignored) {
        }

        return returnVal;
    }

    //region FeedListener Methods
    @Override
    public void FeedLoadError(Exception exception) {
        // exception may be null here; the analytics entry then gets an empty description.
        if (exception != null) {
            exception.printStackTrace();
            Log.e(TAG, "Feed Load Error: " + exception.toString());
        }

        if (shouldLogFeedLoadError()) {
            HashMap<String, Object> params = getParamsForLogEvent();
            params.put("error_description", exception != null ? exception.getLocalizedMessage() : "");

            Analytics.INSTANCE.logEvent("feed_load_error", params);
        }

        // A failure during REFRESHING keeps the earlier parsed data on screen instead of marking
        // the load failed.
        if (dataState == DataState.REFRESHING) {
            // Go back to displaying the previous data
            dataState = DataState.DOWNLOAD_COMPLETE;
        } else {
            loadDataFailed(FailureReason.NONE);
        }
    }

    @Override
    public void FeedLoaded(String responseString, int responseCode, Map<String, String> headers, boolean fetchedFromServer) {
        // Auth errors start a login attempt first; the outcome of this load is still decided
        // below.
        if (HttpStatus.isAuthError(responseCode)) {
            handleAuthErrorResponse(headers);
        }

        if ((HttpStatus.isClientError(responseCode) && shouldLogFeedLoadError())) {
            HashMap<String, Object> params = getParamsForLogEvent();
            params.put("error_description", responseString != null ? responseString : "");
            params.put("status_code", responseCode);

            Analytics.INSTANCE.logEvent("feed_load_error", params);
        }

        // Codes that are not client errors always count as valid; a client error counts only with
        // a body longer than 5 characters, so a 404 with a 9-character body is parsed while a 401
        // with an empty body is not.
        final boolean hasValidResponse = !HttpStatus.isClientError(responseCode) || (responseString != null && responseString.length() > MIN_RESPONSE_CONTENT_LENGTH);

        if (!hasValidResponse) {
            // Only auth errors carry AUTH_FAILED, and those fail the load even during REFRESHING,
            // so the previous data is not kept.
            final FailureReason failureReason = HttpStatus.isAuthError(responseCode) ? FailureReason.AUTH_FAILED : FailureReason.NONE;
            if (dataState == DataState.REFRESHING && failureReason != FailureReason.AUTH_FAILED) {
                // Go back to displaying the previous data
                dataState = DataState.DOWNLOAD_COMPLETE;
            } else {
                loadDataFailed(failureReason);
            }
            return;
        }

        boolean isSuccessful = false;
        Exception exception = null;
        try {
            // XML needs a Parser from the subclass; with the base getParser returning null,
            // isSuccessful stays false and the load is reported as an error.
            if (StringUtils.isXml(responseString)) {
                Parser parser = getParser();
                if (parser != null) {
                    // In the XML branch clearData runs only once a parser exists, so XML that
                    // cannot be handled leaves the old data in place.
                    clearData();
                    parser.parse(responseString, this);
                    isSuccessful = true;
                }
            } else {
                clearData();
                isSuccessful = parseJson(responseString);
            }
        } catch (Exception e) {
            exception = e;
        }

        if (isSuccessful) {
            // A successful parse of a server fetch sets REFRESHING; any other source sets
            // DOWNLOAD_COMPLETE.
            dataState = fetchedFromServer ? DataState.REFRESHING : DataState.DOWNLOAD_COMPLETE;
            onParseCompleted();
        } else {
            // A failure without an exception gets a plain Exception, so FeedLoadError logs it as a
            // real error.
            FeedLoadError(exception == null ? new Exception() : exception);
        }

        // Reached on every path except the invalid-response return, so bound views re-read the
        // handler after each parse attempt.
        notifyChange();
    }

    @Override
    public void FeedNotModified(String response, Map<String, String> headers) {
        // A not-modified reply keeps the current parsed data and only marks it complete.
        dataState = DataState.DOWNLOAD_COMPLETE;
    }
    //endregion

    //region Init & Parsing
    public void clearData() {
        errors = null;
    }

    /**
     * Takes an ActionHandler, so it is an overload; calls typed as Object still use Object.equals.
     * Handlers of different classes never match, and dataState, headers and initData are not
     * compared.
     */
    public boolean equals(ActionHandler other) {
        return other != null
                && this.getClass().equals(other.getClass())
                && enableCache == other.enableCache
                && CommonUtils.areEqual(authProviderId, other.authProviderId)
                && CommonUtils.areEqual(command, other.command)
                && CommonUtils.areEqual(identifier, other.identifier)
                && CommonUtils.areEqual(feedCacheKey, other.feedCacheKey)
                && CommonUtils.areEqual(getHandlerName(), other.getHandlerName())
                && CommonUtils.areEqual(getRequestSource(), other.getRequestSource())
                && CommonUtils.areEqual(feedCacheKey, other.feedCacheKey);
    }

    public GsonBuilder createBaseGsonBuilder() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(ColorPaletteMapTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(UrlTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(SharingDataTypeAdapter.FACTORY)
                .registerTypeAdapter(MediaSet.MediaItem.class, MediaSet.ITEM_CREATOR);
    }

    public GsonBuilder createGsonBuilder() {
        final ActionHandler self = this;
        return createBaseGsonBuilder()
                .registerTypeAdapter(this.getClass(), new InstanceCreator<ActionHandler>() {
                    @Override
                    public ActionHandler createInstance(Type type) {
                        return self;
                    }
                });
    }
    //endregion

    public void destroy() {
        unregisterAuthReceiver();
    }

    public boolean authLoginPromptAllowed() {
        return true;
    }

    public int describeContents() {
        return 0;
    }

    public enum DataState {
        NOT_LOADED,
        DOWNLOADING,
        DOWNLOAD_COMPLETE,
        DOWNLOAD_FAILED,
        INVALIDATED,
        REFRESHING
    }

    public enum FailureReason {
        AUTH_FAILED,
        DISABLED,
        EMPTY,
        NONE
    }

    public String getFeedSource() {
        return getFeedUri() != null ? getFeedUri().toString() : "";
    }

    public Uri getFeedUri() {
        return feedUri;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public HttpRequestOptions getHttpURLConnectionOptions() {
        HttpRequestOptions options = new HttpRequestOptions();
        // The &= can only turn caching off, never on.
        options.useCache &= enableCache;

        // Auth
        final AuthProvider authProvider = ServiceLocator.INSTANCE.getCallbacks().getRootInstance().getAuthManager().getProvider(authProviderId);
        // Auth params are attached only for a known provider that applies to a non-null request
        // URI; with null params caching is also turned off, and extra params are added either way.
        if (authProvider != null && getRequestUri() != null && authProvider.appliesTo(getRequestUri())) {
            options.params = authProvider.getAuthParams();

            if (authProvider.getAuthParams() == null) {
                options.useCache = false;
            }

            // Add Extra Params
            options.params = TheChurchApp.addExtraParams(options.params);
        }

        return options;
    }

    public Parser getParser() {
        return null;
    }

    /**
     * Base fields for each feed_load_error analytics event; callers add error_description and, for
     * HTTP errors, status_code.
     */
    protected HashMap<String, Object> getParamsForLogEvent() {
        return new HashMap<String, Object>() {{
            put("event_type", handlerName != null ? handlerName : "");
            put("url", getFeedSource() != null ? getFeedSource() : "");
            put("has_internet_connection", NetworkUtils.isNetworkConnected());
        }};
    }

    public String getRequestSource() {
        return getRequestUri() != null ? getRequestUri().toString() : "";
    }

    protected Uri getRequestUri() {
        return feedUri;
    }

    /**
     * Returns true without a login when no provider id is known or a login was already tried,
     * false when the id names no provider, and otherwise what AuthProvider.login returns.
     */
    public boolean handleAuthErrorResponse(Map<String, String> headers) {
        // A provider id from the response header replaces the stored one, so later requests and
        // isAuthorized use it too.
        final String authProviderId = CommonUtils.getHeaderValue("sap_auth_provider_id", headers);
        if (StringUtils.isNotEmpty(authProviderId)) {
            this.authProviderId = authProviderId;
        }

        if (!StringUtils.isNotEmpty(this.authProviderId)) {
            return true;
        }

        final String providerIdsStr = CommonUtils.getHeaderValue("sap_login_provider_ids", headers);
        final List<String> providerIds = StringUtils.isNotEmpty(providerIdsStr) ? Arrays.asList(providerIdsStr.split(",")) : null;

        final Map<String, String> wwwAuthenticateAttrs = CommonUtils.parseHeaderParams(CommonUtils.getHeaderValue("WWW-Authenticate", headers));
        // An invalid_token error in WWW-Authenticate marks the provider unauthorized before any
        // retry is decided.
        if ("invalid_token".equals(wwwAuthenticateAttrs.get("error"))) {
            final AuthProvider authProvider = ServiceLocator.INSTANCE.getCallbacks().getRootInstance().getAuthManager().getProvider(this.authProviderId);
            if (authProvider != null) {
                authProvider.setAuthorized(false);
            }
        }

        if (hasAttemptedAuthLogin) {
            return true;
        }

        final AuthProvider authProvider = ServiceLocator.INSTANCE.getCallbacks().getRootInstance().getAuthManager().getProvider(this.authProviderId);
        if (authProvider == null) {
            return false;
        }

        // The receiver must be registered before login starts so the FINISHED event reaches
        // onReceiveAuthEvent.
        registerAuthReceiver();

        final boolean isAuthenticated = StringUtils.isNotEmpty(ServiceLocator.INSTANCE.getCallbacks().getRootInstance().getAppUser().getSapToken());

        // First failure with a token: the login flag stays false, so login runs without a prompt.
        // A second failure (refresh already tried) or no token sets it, allowing a prompt if
        // authLoginPromptAllowed.
        hasAttemptedAuthLogin = hasAttemptedAuthRefresh || !isAuthenticated;
        hasAttemptedAuthRefresh = true;
        isValidatingAuth = true;

        return authProvider.login(null, providerIds, hasAttemptedAuthLogin && authLoginPromptAllowed(), ServiceLocator.INSTANCE.getCallbacks().getRootInstance());
    }

    public boolean hasData() {
        return dataState == DataState.DOWNLOAD_COMPLETE || dataState == DataState.REFRESHING;
    }

    public boolean isAuthorized() {
        return ServiceLocator.INSTANCE.getCallbacks().getRootInstance().getAuthManager().isAuthorized(authProviderId);
    }

    /**
     * Fails at once with neither a URL nor an asset key; otherwise loadData(String) decides
     * whether a request starts.
     */
    public boolean loadData() {
        if (feedUri == null && feedCacheKey == null) {
            dataState = DataState.DOWNLOAD_FAILED;
            return false;
        }

        return loadData(feedUri != null ? feedUri.toString() : null);
    }

    /**
     * The base ignores failureReason and only records DOWNLOAD_FAILED.
     */
    public void loadDataFailed(FailureReason failureReason) {
        dataState = DataState.DOWNLOAD_FAILED;
    }

    protected void onAuthRefreshSucceeded(boolean success) {
        // Reloads after a successful login, or after a failed silent refresh, so the next auth
        // error can move on to a prompting login.
        if (success || (hasAttemptedAuthRefresh && !hasAttemptedAuthLogin)) {
            // Resetting to NOT_LOADED first keeps isLoadingOrLoaded from stopping the reload.
            dataState = DataState.NOT_LOADED;
            loadData();
        }

        // Refresh favorites after a successful auth login
        if (success && ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
            FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS).refresh();
        }
    }

    protected void onParseCompleted() {
    }

    protected AuthProvider.AuthEventType onReceiveAuthEvent(Intent intent) {
        // With no active provider the event is ignored and NONE returned, and the receiver stays
        // registered.
        if (ServiceLocator.INSTANCE.getCallbacks().getRootInstance().getAuthManager().getActiveProvider() == null) {
            return AuthProvider.AuthEventType.NONE;
        }

        final AuthProvider.AuthEventType authEventType = (AuthProvider.AuthEventType) intent.getSerializableExtra("eventType");

        switch (authEventType) {
            case FINISHED:
                isValidatingAuth = false;
                unregisterAuthReceiver();

                final boolean success = intent.getBooleanExtra("success", false);

                if (success) {
                    onAuthRefreshSucceeded(true);
                } else {
                    // On failure the load is marked failed only if no earlier data is shown.
                    if (dataState != DataState.DOWNLOAD_COMPLETE && dataState != DataState.REFRESHING) {
                        loadDataFailed(FailureReason.AUTH_FAILED);
                    }
                    onAuthRefreshSucceeded(false);

                    if (shouldLogFeedLoadError()) {
                        HashMap<String, Object> params = getParamsForLogEvent();
                        params.put("error_description", "Failed to refresh auth credentials for request");

                        Analytics.INSTANCE.logEvent("feed_load_error", params);
                    }
                }
                break;

            default:
                break;
        }

        return authEventType;
    }

    public boolean parseJson(String json) {
        // Fills this handler in place through the InstanceCreator and reports true unless Gson
        // throws; safeParseJson turns that exception into false.
        createGsonBuilder()
                .registerTypeAdapterFactory(HandlerTypeAdapter.adapterFactory)
                .create()
                .fromJson(json, this.getClass());

        return true;
    }

    /**
     * Reads the values writeToParcel writes from authProviderId onward, in the same order. An
     * empty provider list comes back as null, and an unknown dataState name makes Enum.valueOf
     * throw.
     */
    public void readFromParcel(Parcel parcel) {
        authProviderId = parcel.readString();

        List<String> authProviderIds = new ArrayList<>();
        parcel.readStringList(authProviderIds);
        this.authProviderIds = authProviderIds.size() > 0 ? authProviderIds : null;

        feedCacheKey = parcel.readString();
        dataState = Enum.valueOf(DataState.class, parcel.readString());

        enableCache = parcel.readInt() == 1;
        isValidatingAuth = parcel.readInt() == 1;
        hasAttemptedAuthLogin = parcel.readInt() == 1;
        hasAttemptedAuthRefresh = parcel.readInt() == 1;
    }

    protected void registerAuthReceiver() {
        // Listens only to local broadcasts with action "authProviderEvent";
        // unregisterAuthReceiver, also called by destroy and the FINISHED event, removes it.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
        localBroadcastManager.registerReceiver(AUTH_PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
    }

    public void resetAuthRetryState() {
        // Only the login flag is cleared; the refresh flag stays set, so the next auth error goes
        // straight to a prompting login.
        hasAttemptedAuthLogin = false;
    }

    public boolean safeParseJson(String json) {
        try {
            parseJson(json);
        } catch (Exception e) {
            Log.d("ActionHandler", "Unable to parse json: " + e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    protected boolean loadData(String url) {
        if (url == null && feedCacheKey == null) {
            dataState = DataState.DOWNLOAD_FAILED;
            return false;
        }

        // A running or finished load counts as success without a second request.
        if (isLoadingOrLoaded()) {
            return true;
        }

        // Must read dataState before it becomes DOWNLOADING, or the cache would never be
        // invalidated.
        final boolean shouldInvalidate = dataState == DataState.INVALIDATED;

        dataState = DataState.DOWNLOADING;

        final ApiClient apiClient = ApiClient.getInstance();
        // The asset key wins over the URL; only URL loads get auth params and cache options.
        if (feedCacheKey != null) {
            apiClient.loadAssetFeed(feedCacheKey, getHandlerName(), this);
        } else {
            final HttpRequestOptions httpOptions = getHttpURLConnectionOptions();
            httpOptions.invalidateCache = shouldInvalidate;

            apiClient.loadFeed(url, getHandlerName(), this, httpOptions);
        }

        return true;
    }

    /** True while the feed downloads or refreshes, or once it has loaded: loadData then starts no load. */
    protected boolean isLoadingOrLoaded() {
        return dataState == DataState.DOWNLOADING || dataState == DataState.DOWNLOAD_COMPLETE || dataState == DataState.REFRESHING;
    }

    public void setFeedUri(Uri uri) {
        this.feedUri = uri;
    }

    public void setHandlerName(String handlerName) {
        // Surrounding whitespace is trimmed here; Gson sets handlerName directly and skips this.
        this.handlerName = handlerName != null ? handlerName.trim() : null;
    }

    protected boolean shouldLogFeedLoadError() {
        // Base handlers send no analytics; subclasses return true to log feed_load_error events.
        return false;
    }

    public boolean shouldPopToMainTabsBeforeDeepLink() {
        return true;
    }

    public String toJson() {
        // Writes only @Expose fields, so dataState and the auth retry flags are left out.
        return createGsonBuilder().create().toJson(this);
    }

    protected void unregisterAuthReceiver() {
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
        localBroadcastManager.unregisterReceiver(AUTH_PROVIDER_RECEIVER);
    }

    public void writeToParcel(Parcel out, int flags) {
        // The write order is the parcel format: strings first, then four flags as 1 or 0 ints.
        final String url = feedUri != null ? feedUri.toString() : null;

        out.writeString(handlerName);
        out.writeString(url);
        out.writeString(authProviderId);
        out.writeStringList(authProviderIds);
        out.writeString(feedCacheKey);
        out.writeString(dataState.name());

        out.writeInt(enableCache ? 1 : 0);
        out.writeInt(isValidatingAuth ? 1 : 0);
        out.writeInt(hasAttemptedAuthLogin ? 1 : 0);
        out.writeInt(hasAttemptedAuthRefresh ? 1 : 0);
    }

    /**
     * Held per instance so the same object can be unregistered; each matching broadcast goes to
     * onReceiveAuthEvent.
     */
    private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveAuthEvent(intent);
        }
    };

    // Creates an action item from metadata encoded via base64
    public static ActionHandler createSapActionItem(Uri uri) {
        // Only the first path segment is used, decoded as URL-safe Base64; a bad segment leaves
        // actionItemJson null and null is returned.
        if (HttpStatus.isSapScheme(uri) || HttpStatus.isLanmetraScheme(uri)) {
            final List<String> pathParts = uri.getPathSegments();

            String actionItemJson = null;
            try {
                if (pathParts != null && pathParts.size() > 0) {
                    final String encodedActionItem = pathParts.get(0);
                    actionItemJson = new String(Base64.decode(encodedActionItem, Base64.URL_SAFE));
                }
            } catch (Exception ignored) {
            }

            if (StringUtils.isNotEmpty(actionItemJson)) {
                ActionHandler actionItem = null;

                // Wrapped in brackets because CreateHandler(String) expects an array of handler
                // objects.
                final String jsonArray = String.format("[%s]", actionItemJson);
                try {
                    actionItem = ActionHandler.CreateHandler(jsonArray);
                } catch (Exception ignored) {
                }

                // Content handlers are dropped; only a NavigationHandler is returned.
                if (actionItem != null && actionItem instanceof NavigationHandler) {
                    return actionItem;
                }
            }
        }

        return null;
    }
}
