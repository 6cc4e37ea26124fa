/*
 * Holds one app's loaded configuration (constants, display options, structure, triggers, auth
 * providers, session data) and runs the network chain that fills it. load() shows the loading
 * view, fetches the app-states feed, then starts the setup call; a parsed setup response fills the
 * instance, then asks the root instance for a session and fetches the structure feed. Auth
 * failures on setup are retried through handleSetupCallError, switching between guest and bundled
 * tokens or going through a root session call. Session data, and with it the guest token, is read
 * from the root instance, and the app user is one static value shared by every instance. Static
 * accessors hand the instance stack off to ServiceLocator callbacks.
 */
package com.lanmetra.util;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.StructureParser;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ResourceRequestData;
import com.lanmetra.thechurchapp.dataObjects.SessionConstants;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.LoadState;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import com.lanmetra.util.http.Downloader;
import com.lanmetra.util.http.FeedResponseCallback;
import com.lanmetra.util.http.HttpHeader;
import com.lanmetra.util.http.HttpRequestOptions;
import com.lanmetra.util.cast.PlaybackUtils;
import com.lanmetra.util.trigger.TriggerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is keyed by appKey. The static methods below reach the instance stack only through
 * ServiceLocator.INSTANCE.getCallbacks().
 */
public class ApplicationInstance extends AppHandler {

    /**
     * Names the credential a failed setup call used: Guest when the root instance's session holds
     * a guest token, otherwise Bundle.
     */
    public enum TokenType {
        Bundle, Guest
    }

    /**
     * Even with zero delay, the manifest work is posted to the main looper, so it runs after the
     * current parse returns, not inside it.
     */
    private static final int DOWNLOAD_MANIFEST_DELAY = 0;
    /**
     * Top-level keys of the setup response read by parseJsonData.
     */
    private static final String KEY_MANIFEST = "cache_manifest";
    /**
     * The chat, push-token and structure URLs are looked up in the parsed constants map, not at
     * the top level of the setup JSON.
     */
    private static final String KEY_CHAT_URL = "chat_url";
    public static final String KEY_PUSH_TOKEN_URL = "push_token_url";
    private static final String KEY_STRUCTURE_URL = "structure_url";
    private static final String KEY_DISPLAYOPTIONS = "displayOptions";
    private static final String KEY_AUTH_PROVIDERS = "auth_providers";
    private static final String KEY_TRIGGERS = "triggers";
    private static final String KEY_APP_USER = "app_user";

    /**
     * Keys inside the manifest object, read by initializeLocalCache.
     */
    private static final String KEY_MANIFEST_HASH = "hash";
    private static final String KEY_MANIFEST_URL = "url";

    private static final String TAG = "ApplicationInstance";
    private AuthManager authManager = null;
    private ApplicationStructure structure = null;
    private TriggerManager triggerManager = null;
    private LocalCache localCache;
    /**
     * Flat string map copied from the setup response's "constants" object. It is cleared and
     * refilled on every parse, and getConstant, getStructureUrl and the URL getters read it.
     */
    protected HashMap<String, String> constants;
    public ConnectionBarData connectionBarData = new ConnectionBarData();
    public ShowcaseContentHandler activeShowcaseHandler = null;
    public DisplayOptions displayOptions = new DisplayOptions();
    /**
     * Filled by downloadSessionFeed. getGuestToken and getSessionId read only the root instance's
     * copy, which is why session calls are made on the root.
     */
    public SessionConstants sessionConstants = null;
    public boolean appMenuCurrent;

    /**
     * Set when a sub-app's setup call fails auth. The next successful session response then reruns
     * setup on the current instance. Each setup call clears it when it starts.
     */
    private boolean needsToRefreshSetup = false;
    /**
     * Static, so all instances share it, and the latest setup response that has an "app_user"
     * object replaces it.
     */
    private static AppUserHandler appUser;
    private static final int MAX_TOKEN_REFRESH_ATTEMPT_COUNT = 3;
    /**
     * Counts setup retries after auth errors and is checked against
     * MAX_TOKEN_REFRESH_ATTEMPT_COUNT. It is reset to 0 when the root falls back from a guest
     * token to the bundled token.
     */
    private int tokenRefreshAttemptCount = 0;
    /**
     * Guest token captured when the setup call started. On an auth failure, the stored token is
     * cleared only if it still equals this value, so a token refreshed in the meantime is kept.
     */
    private String guestTokenPriorToSetupCall = null;

    /**
     * The constants map, auth manager and trigger manager are created here. The local cache and
     * structure are created lazily by their getters.
     */
    public ApplicationInstance(String appKey) {

        this.appKey = appKey;

        this.constants = new HashMap<>();
        this.authManager = new AuthManager();
        this.triggerManager = new TriggerManager();
    }

    /**
     * Fetches the app-states feed only for the current, non-root instance whose key matches this
     * one and whose states do not already have a LOADING item. The response replaces the current
     * instance's states through safeParseJson. Errors are ignored.
     */
    private void downloadAppFeed() {
        if (ApplicationInstance.getCurrentInstance() == null) return;
        if (ApplicationInstance.getCurrentInstance() == ApplicationInstance.getRootInstance())
            return;

        if (ApplicationInstance.getCurrentInstance().appKey == null || !ApplicationInstance.getCurrentInstance().appKey.equals(appKey))
            return;

        if (ApplicationInstance.getCurrentInstance().states != null && ApplicationInstance.getCurrentInstance().states.getNavigationItemForState(LoadState.LOADING) != null)
            return;

        HttpRequestOptions options = new HttpRequestOptions();
        options.useCache = true;

        // The URL comes from the root's "app_states_template_url" constant. It is null when the
        // key is empty and stays null when the template is missing.
        String feedUrl = ApplicationInstance.getRootInstance().getAppStatesUrl(appKey);

        Downloader downloader = ServiceLocator.createDownloader(new FeedResponseCallback() {
            @Override
            public void onResponse(byte[] result, int status, Map<String, String> headers, boolean cachedFeed, boolean ignoreContentHash) {
                // The key is checked again because the current instance may have changed while the
                // download was running.
                if (!HttpStatus.isClientError(status) && result != null) {
                    if (appKey.equals(ApplicationInstance.getCurrentInstance().appKey)) {
                        ApplicationInstance.getCurrentInstance().safeParseJson(new String(result));
                        if (TheChurchApp.getCurrentActivity() instanceof MainActivity) {
                            ((MainActivity) TheChurchApp.getCurrentActivity()).showLoadingView();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
        downloader.download(feedUrl, null, options);
    }

    /**
     * Parses the structure feed as XML through the structure's parser, otherwise as JSON through
     * Gson. If parsing fails but an earlier structure exists, that structure is kept and
     * completion is still reported. Only when there is no structure at all does the listener get
     * onLoadError with AppLoadContext.Structure.
     */
    private void downloadStructureFeed(final AppLoadListener listener) {
        final ApplicationInstance self = this;
        ApiClient.getInstance().fetchFeed(getStructureUrl(), "setup", new FeedListener() {

            @Override
            public void FeedLoaded(String data, int statusCode, Map<String, String> responseHeaders, boolean fromCache) {
                ApplicationStructure structure = new ApplicationStructure();

                boolean success = false;
                Exception exception = null;
                try {
                    if (StringUtils.isXml(data)) {
                        StructureParser parser = (StructureParser) structure.getParser();
                        if (parser != null) {
                            parser.parse(data, structure);
                        }
                    } else {
                        GsonBuilder gson = structure.createGsonBuilder();
                        gson.create().fromJson(data, ApplicationStructure.class);
                    }
                    success = true;
                } catch (Exception e) {
                    exception = e;
                }

                // Example: a reload whose parse throws, on an instance that loaded before, keeps
                // the old structure and still calls onLoadComplete.
                if (success || self.structure != null) {
                    if (success) self.structure = structure;
                    // App shortcuts are loaded only for a main app that is not the utility app and
                    // not a sub-app.
                    if (!ApiClient.isAppUtility() && !ApplicationInstance.getCurrentInstance().getIsSubApp()) {
                        AppShortcutManager.getInstance().loadData();
                    }
                    if (listener != null) listener.onLoadComplete(self);
                } else {
                    if (exception == null) exception = new Exception("Structure failed to load");
                    FeedLoadError(exception);
                }
            }

            @Override
            public void FeedLoadError(Exception e) {
                if (listener != null) listener.onLoadError(self, AppLoadContext.Structure, e);
            }

            @Override
            public void FeedNotModified(String result, Map<String, String> responseHeaders) {
            }
        });
    }

    /**
     * Both chat and search providers resolve to the container app instance.
     */
    public static ApplicationInstance getChatProviderInstance() {
        return ServiceLocator.INSTANCE.getCallbacks().getContainerAppInstance();
    }

    public static ApplicationInstance getCurrentInstance() {
        return ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate();
    }

    public static ApplicationInstance getHomeInstance() {
        return ServiceLocator.INSTANCE.getCallbacks().getRootContainerInstance();
    }

    public static ApplicationInstance getInstance(String appKey) {
        return ServiceLocator.INSTANCE.getCallbacks().getAppInstance(appKey);
    }

    public static int getInstanceCount() {
        return ServiceLocator.INSTANCE.getCallbacks().getInstanceCount();
    }

    /**
     * Prefers the instance tied to the current activity and falls back to the current instance.
     * Palettes are ensured before returning, so callers can read them at once.
     */
    public static ApplicationInstance getInstanceForTheming() {
        ApplicationInstance inst = AppUtil.getAssociatedInstance(TheChurchApp.getCurrentActivity());
        if (inst == null) inst = getCurrentInstance();
        if (inst == null) return null;

        inst.getDisplayOptions().ensureColorPalettes();
        return inst;
    }


    public static ApplicationInstance getPrevInstance() {
        return ServiceLocator.INSTANCE.getCallbacks().getPreviousInstance();
    }

    public static ApplicationInstance getRootInstance() {
        return ServiceLocator.INSTANCE.getCallbacks().getFirstInstance();
    }

    public static ApplicationInstance getSearchProviderInstance() {
        return ServiceLocator.INSTANCE.getCallbacks().getContainerAppInstance();
    }

    /**
     * Unlike getThemePalette, this always uses the current instance, not the one tied to the
     * activity.
     */
    public static ColorPalette getSideMenuThemePalette() {
        DisplayOptions options = getCurrentInstance().getDisplayOptions();
        options.ensureColorPalettes();
        return options.getPalette("theme");
    }

    public static ColorPalette getThemePalette() {
        ApplicationInstance inst = getInstanceForTheming();
        inst.displayOptions.ensureColorPalettes();
        return inst.displayOptions.getPalette("theme");
    }

    /**
     * Root path: a failed guest token is dropped and the counter reset, so the retry carries the
     * bundled token; each bundled failure adds one. Example: a guest failure, then three bundled
     * failures, reaches count 3 and ends in onLoadError. Sub-app path: the count goes up, the
     * instance marks itself for a setup refresh, and the root makes a session call whose success
     * reruns setup. Non-auth errors go straight to onLoadError.
     */
    private void handleSetupCallError(int statusCode, Map<String, String> responseHeaders, Exception e, AppLoadListener listener) {

        if (HttpStatus.isAuthError(statusCode) && (tokenRefreshAttemptCount < MAX_TOKEN_REFRESH_ATTEMPT_COUNT)) {

            TokenType tokenType = TokenType.Bundle;
            // The token type is decided before the guest token may be cleared below. Otherwise the
            // retry would always look like a Bundle attempt.
            if (getRootInstance().getGuestToken() != null) {
                tokenType = TokenType.Guest;
            }

            String errorDescription = "Auth failed for setup call";
            // Clears the guest token only if no session call replaced it during this setup call.
            // Once cleared, getCustomHeadersForSetupAndSession falls back to the bundled value.
            if ((getRootInstance().sessionConstants != null) &&
                    CommonUtils.areEqual(guestTokenPriorToSetupCall, getGuestToken())) {
                getRootInstance().sessionConstants.setGuestToken(null);
            }

            if (this == getRootInstance()) {
                if (tokenType == TokenType.Guest) {
                    tokenRefreshAttemptCount = 0;
                    errorDescription = "Root-app setup failed. Guest token invalid|expired. Attempting setup call with bundled token...";
                } else if (tokenType == TokenType.Bundle) {
                    String decodedToken = ApiClient.getInstance().decodeReversedValue();
                    String validity = (decodedToken != null) ? "invalid|expired" : "missing";
                    errorDescription = String.format("Root-app setup failed. Bundled token %s. Trying again...", validity);
                    ++tokenRefreshAttemptCount;
                }
                // The retry reuses the same listener, so the final success or failure still
                // reaches the original caller.
                downloadSetupFeed(listener);
            } else {
                if (tokenType == TokenType.Guest) {
                    errorDescription = "Sub-app setup failed. Guest token invalid|expired. Attempting session call to refresh guest token...";
                } else if (tokenType == TokenType.Bundle) {
                    errorDescription = "Cannot use bundled token for sub-apps. Attempting root app session call to obtain guest token...";
                }
                ++tokenRefreshAttemptCount;
                needsToRefreshSetup = true;
                getRootInstance().downloadSessionFeed(listener);
            }

            if (shouldLogFeedLoadError()) {
                HashMap<String, Object> params = getParamsForLogEvent();
                params.put("error_description", errorDescription);
                Analytics.INSTANCE.logEvent("feed_load_error", params);
            }
        } else {
            // Auth errors that have used up all retries fall through to the same onLoadError as
            // other failures, and an extra analytics event records why.
            if (HttpStatus.isAuthError(statusCode) && (tokenRefreshAttemptCount >= MAX_TOKEN_REFRESH_ATTEMPT_COUNT)) {
                if (shouldLogFeedLoadError()) {

                    HashMap<String, Object> params = getParamsForLogEvent();
                    params.put("error_description", "Auth failed for setup call. Too many token refresh attempts.");
                    Analytics.INSTANCE.logEvent("feed_load_error", params);
                }
            }
            listener.onLoadError(this, AppLoadContext.Setup, e);
        }
    }

    public static boolean hasInstanceForKey(String appKey) {
        return ServiceLocator.INSTANCE.getCallbacks().hasAppKey(appKey);
    }

    /**
     * optString with a null default gives null for a missing url or hash. Both are handed to the
     * cache on the main looper.
     */
    private void initializeLocalCache(JSONObject data) {
        final String url = data.optString(KEY_MANIFEST_URL, null);
        final String hash = data.optString(KEY_MANIFEST_HASH, null);

        final LocalCache localCache = getLocalCache();

        Handler manifestTimerHandler = new Handler(Looper.getMainLooper());
        manifestTimerHandler.postDelayed(new Runnable() {
            public void run() {
                localCache.initializePendingManifest(url, hash);
            }
        }, DOWNLOAD_MANIFEST_DELAY);
    }

    /**
     * Clearing first means keys missing from the new response do not survive from an earlier
     * setup.
     */
    private void parseConstants(JSONObject data) throws JSONException {

        this.constants.clear();

        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = data.getString(key);
            this.constants.put(key, value);
        }
    }

    /**
     * Constants are parsed first because the structure-URL check reads them. A missing "constants"
     * object makes getJSONObject throw, and the setup callback handles that as a setup error.
     * Palettes are ensured and validated even when displayOptions is absent. The manifest is
     * skipped when ignoreContentHash is set, and JSON null triggers or auth providers are skipped.
     */
    private void parseJsonData(String jsonData, boolean ignoreContentHash) throws JSONException {
        JSONObject json = new JSONObject(jsonData);

        JSONObject constants = json.getJSONObject("constants");
        if (constants != null && this.constants != null) {
            parseConstants(constants);
        }

        // This exception reaches handleSetupCallError through the catch in downloadSetupFeed.
        if(getStructureUrl() == null) {
            throw new JSONException("Setup result for appKey \"" + appKey + "\" does not contain " + KEY_STRUCTURE_URL);
        }

        if (json.has(KEY_DISPLAYOPTIONS)) {
            JSONObject displayOptionsBody = json.getJSONObject(KEY_DISPLAYOPTIONS);
            if (displayOptionsBody != null) {
                this.displayOptions.parseJson(displayOptionsBody.toString());
            }
        }
        this.displayOptions.ensureColorPalettes();
        this.displayOptions.validate();

        if (json.has(KEY_MANIFEST) && !ignoreContentHash) {
            final JSONObject manifestBody = json.getJSONObject(KEY_MANIFEST);
            if (manifestBody != null) {
                initializeLocalCache(manifestBody);
            }
        }

        if (json.has(KEY_TRIGGERS) && !json.isNull(KEY_TRIGGERS)) {
            JSONArray triggerBody = json.getJSONArray(KEY_TRIGGERS);
            if (triggerBody != null) {
                this.triggerManager.loadTriggers(triggerBody.toString());
            }
        }

        if (json.has(KEY_APP_USER)) {
            JSONObject appUserBody = json.getJSONObject(KEY_APP_USER);
            if (appUserBody != null) {
                appUser = AppUserHandler.createWithJson(appUserBody.toString());
            }
        }

        if (json.has(KEY_AUTH_PROVIDERS) && !json.isNull(KEY_AUTH_PROVIDERS)) {
            JSONArray authProviders = json.getJSONArray(KEY_AUTH_PROVIDERS);
            if (authProviders != null) {
                this.authManager.loadProviders(authProviders.toString());
            }
        }
    }

    /**
     * These stack operations, including the backup and restore of the saved stack, all go through
     * ServiceLocator callbacks.
     */
    public static ApplicationInstance popInstance() {
        return ServiceLocator.INSTANCE.getCallbacks().popCurrentInstance();
    }
    
    public static void popTo(ApplicationInstance targetInstance) {
        ServiceLocator.INSTANCE.getCallbacks().popUntil(targetInstance);
    }

    public static void removeSavedAppStack() {
        ServiceLocator.INSTANCE.getCallbacks().clearBackup();
    }

    public static void restoreSavedAppStack() {
        ServiceLocator.INSTANCE.getCallbacks().restoreBackup();
    }

    public static void saveStack() {
        ServiceLocator.INSTANCE.getCallbacks().backupInstances();
    }

    public static void setCurrentInstance(ApplicationInstance instance) {
        ServiceLocator.INSTANCE.getCallbacks().setCurrentInstance(instance);
    }

    /**
     * For non-container apps: stops playback of type 2 when the root has no active showcase
     * handler, then registers triggers. The chat trigger is added only when the container app has
     * a chat URL, and the favorites trigger only when canBecomeHome is true. Dispatch runs against
     * the current activity for every app.
     */
    public void dispatchTriggers() {
        if (!isContainerApp()) {
            if (PlaybackUtils.isPlaying()) {
                if (PlaybackUtils.getCurrentPlayback() != null && PlaybackUtils.getCurrentPlayback().getType() == 2) {
                    if (ApplicationInstance.getRootInstance().activeShowcaseHandler == null) {
                        PlaybackUtils.stop();
                    }
                }
            }
            if (ApplicationInstance.getChatProviderInstance().isChatEnabled()) {
                getTriggerManager().registerTrigger(TriggerKey.CHAT, R.id.menuitem_chat);
            }
            getTriggerManager().registerTrigger(TriggerKey.KEBABMENU, R.id.overflow_button);
            if (canBecomeHome()) {
                getTriggerManager().registerTrigger(TriggerKey.KEBABMENU_FAVORITES, R.id.overflow_button);
            }
        }

        getTriggerManager().dispatch(TheChurchApp.getCurrentActivity());
    }

    /**
     * A POST that skips the cache and carries the same bearer header as setup. Success stores the
     * session constants, reruns any pending setup on the current instance, and refreshes app
     * favorites.
     */
    public void downloadSessionFeed(final AppLoadListener listener) {
        HttpRequestOptions options = new HttpRequestOptions();
        options.useCache = false;
        options.method = "POST";
        options.headers = getCustomHeadersForSetupAndSession();

        final ApplicationInstance instance = this;
        ApiClient.getInstance().fetchFeedWithOptions(getSessionUrl(), "sessions", new FeedListener() {
            @Override
            public void FeedLoaded(String text, int statusCode, Map<String, String> responseHeaders, boolean cached) {
                // Drops the response if this instance's key is no longer registered, which happens
                // when the app was closed during the call.
                if (!hasInstanceForKey(instance.appKey)) return;

                instance.localCache.setDelegate(listener);

                Exception getParsedResultsException = null;
                // A client error, an empty body or a parse exception all go through FeedLoadError
                // below.
                if (HttpStatus.isClientError(statusCode)) {
                    getParsedResultsException = new Exception(String.format("Http status %d", statusCode));
                } else if (text == null) {
                    getParsedResultsException = new Exception("Feed empty");
                } else {
                    try {
                        instance.sessionConstants = SessionConstants.fromJson(text);
                    } catch (Exception e) {
                        getParsedResultsException = e;
                    }
                }

                if (getParsedResultsException != null) {
                    FeedLoadError(getParsedResultsException);
                } else {
                    // The flag is read from the current instance, not this one, because the
                    // handleSetupCallError sub-app path sets it on the sub-app and then asks the
                    // root for the session.
                    if (ApplicationInstance.getCurrentInstance().needsToRefreshSetup) {
                        ApplicationInstance.getCurrentInstance().downloadSetupFeed(listener);
                    }

                    FavoritesHandler favoritesHandler = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS);
                    // Queue a resource request for the current app.
                    if (ApplicationInstance.getRootInstance().isContainerApp()){
                        ResourceRequestData pendingResourceRequest = new ResourceRequestData();
                        pendingResourceRequest.type = "app";
                        pendingResourceRequest.resourceId =  ApplicationInstance.getCurrentInstance().getAppKey();
                        favoritesHandler.queueResourceRequest(pendingResourceRequest);
                    }
                    favoritesHandler.refresh();
                }
            }

            @Override
            public void FeedLoadError(Exception e) {
                // An error is reported only while a setup refresh is pending and the current
                // instance has no constants yet, meaning nothing loaded earlier to fall back on.
                // Otherwise session failures are silent.
                if (ApplicationInstance.getCurrentInstance().needsToRefreshSetup) {
                    if (ApplicationInstance.getCurrentInstance().constants.isEmpty()) {
                        listener.onLoadError(instance, AppLoadContext.Session, e);
                    }
                }
            }

            @Override
            public void FeedNotModified(String result, Map<String, String> responseHeaders) {

            }
        }, options);
    }

    /**
     * Container apps hide both bars first. The pending-refresh flag is cleared and the guest token
     * captured for handleSetupCallError. Success parses the response, then starts the root session
     * call and the structure feed one after the other without waiting for either.
     */
    public void downloadSetupFeed(final AppLoadListener listener) {
        Log.d(TAG, "Making API setup call: " + getSetupUrl());

        if (isContainerApp()) {
            displayOptions.showBottomBar = false;
            displayOptions.showTopBar = false;
        }

        needsToRefreshSetup = false;
        guestTokenPriorToSetupCall = getGuestToken();

        HttpRequestOptions options = new HttpRequestOptions();
        options.useCache = true;
        options.headers = getCustomHeadersForSetupAndSession();
        // forceRefresh is set alongside useCache.
        options.forceRefresh = true;

        final ApplicationInstance self = this;
        ServiceLocator.createDownloader(new FeedResponseCallback() {
            @Override
            public void onResponse(byte[] result, int status, Map<String, String> headers, boolean cachedFeed, boolean ignoreContentHash) {
                self.getLocalCache().setDelegate(listener);

                // Client errors and empty bodies reach the error handler with a null exception.
                // Transport errors below pass -1 as the status.
                if (HttpStatus.isClientError(status) || result == null) {
                    self.handleSetupCallError(status, headers, null, listener);
                } else {
                    try {
                        String data = new String(result);
                        self.parseJsonData(data, ignoreContentHash);
                        getRootInstance().downloadSessionFeed(listener);
                        self.downloadStructureFeed(listener);
                    } catch (JSONException e) {
                        self.handleSetupCallError(status, headers, e, listener);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                self.handleSetupCallError(-1, null, e, listener);
            }
        }).download(getSetupUrl(), null, options);
    }

    public String getAppKey() {
        return this.appKey;
    }

    /**
     * Example: the template "…/{appkey}/states" with the key "abc" gives "…/ABC/states". An empty
     * template is returned as is.
     */
    public String getAppStatesUrl(String appKey) {
        if (!StringUtils.isNotEmpty(appKey)) {
            return null;
        }

        String statesUrl = getConstant("app_states_template_url");
        if (StringUtils.isNotEmpty(statesUrl)) {
            statesUrl = statesUrl.replace("{appkey}", appKey.toUpperCase());
        }

        return statesUrl;
    }

    /**
     * Lazily creates a default handler in the shared static field, so every instance gets the same
     * object.
     */
    public AppUserHandler getAppUser() {
        if (appUser == null) {
            appUser = new AppUserHandler();
        }
        return appUser;
    }

    public AuthManager getAuthManager() {
        return this.authManager;
    }

    public String getChatUrl() { return getConstant(KEY_CHAT_URL); }

    /**
     * A null key returns null. The constants map wins, and only "app_version" has a built-in
     * fallback when the map lacks it.
     */
    public String getConstant(String key) {
        if (key == null) {
            return null;
        }

        String result = null;
        if (this.constants != null && this.constants.get(key) != null) {
            result = this.constants.get(key);
        } else if (key.equals("app_version")) {
            result = "5.16.0";
        }
        return result;
    }

    public HashMap<String, String> getConstants() {
        return this.constants;
    }

    /**
     * Uses the root's guest token when it is non-empty, otherwise ApiClient's bundled value.
     * Example: the guest token "g1" gives "Authorization: Bearer g1".
     */
    public List<HttpHeader> getCustomHeadersForSetupAndSession() {
        ApplicationInstance rootInstance = getRootInstance();
        String bearerToken = rootInstance.getGuestToken();

        if (!StringUtils.isNotEmpty(bearerToken)) {
            bearerToken = ApiClient.getInstance().decodeReversedValue();
        }

        String val = String.format("Bearer %s", bearerToken);

        return Arrays.asList(
                new HttpHeader("Authorization", val)
        );
    }

    @Override
    public DisplayOptions getDisplayOptions() {
        return this.displayOptions;
    }

    public String getFavoritesUrl() { return getConstant("favorites_url"); }

    public String getGuestToken() {
        ApplicationInstance rootInstance = getRootInstance();
        SessionConstants sessionConstants = rootInstance.sessionConstants;
        String result = (sessionConstants != null) ?  sessionConstants.getGuestToken() : null;
        return result;
    }

    /**
     * True when any instance exists and this one is not the first. A lone root returns false.
     */
    public boolean getIsSubApp() {
        return (ServiceLocator.INSTANCE.getCallbacks().getInstanceCount() > 0 && ServiceLocator.INSTANCE.getCallbacks().getFirstInstance() != this);
    }

    public LocalCache getLocalCache() {
        if(localCache == null) {
            localCache = new LocalCache(appKey);
        }
        return localCache;
    }

    /**
     * Returns the push-token URL only when the constant "feature_notifications" is exactly "1".
     * Otherwise it returns null.
     */
    @Override
    public String getPushTokenUrl() {
        String pushTokenUrl = null;
        HashMap<String, String> constants = this.getConstants();
        if ("1".equals(constants.get("feature_notifications"))) {
            pushTokenUrl = constants.get(KEY_PUSH_TOKEN_URL);
        }
        return pushTokenUrl;
    }

    public String getSearchUrl() { return getConstant("search_url"); }

    public String getSessionId() {
        ApplicationInstance rootInstance = getRootInstance();
        SessionConstants sessionConstants = rootInstance.sessionConstants;
        String result = (sessionConstants != null) ?  sessionConstants.getSessionId() : null;
        return result;
    }

    /**
     * Always taken from the root's constants, whichever instance asks.
     */
    protected String getSessionUrl() {
        return getRootInstance().constants.get("session_url");
    }

    protected String getSetupUrl() {
        return ApiClient.getInstance().getSetupUrl(appKey);
    }

    public ApplicationStructure getStructure() {
        if (this.structure == null) this.structure = new ApplicationStructure();
        return this.structure;
    }

    public String getStructureUrl() {
        return (getConstants() != null) ? getConstants().get(KEY_STRUCTURE_URL) : null;
    }

    /**
     * Parses the brand palette's primary color. It returns 0 (fully transparent ARGB) when the
     * palette or color is missing or invalid.
     */
    public int getTintColor() {
        String brandColor = null;
        ColorPalette palette = displayOptions.getPalette("brand");

        if (palette != null) {
            brandColor = palette.primary;
        }

        return StringUtils.isValidColor(brandColor) ? Color.parseColor(brandColor) : 0;
    }

    /**
     * The fixed fallback title applies only to the root instance. Sub-apps without a title
     * constant return null or an empty string.
     */
    @Override
    public String getTitle() {
        String title = getConstant("title");
        if (!StringUtils.isNotEmpty(title)) {
            if (this == ApplicationInstance.getRootInstance()) {
                title = "Sample Church App";
            }
        }
        return title;
    }

    public TriggerManager getTriggerManager() {
        return this.triggerManager;
    }

    public boolean hasStructure() {
        return (this.structure != null);
    }

    public boolean isChatEnabled() {
        return getChatUrl() != null;
    }

    /**
     * A case-insensitive match against ApiClient's default key. An empty default key never
     * matches.
     */
    public boolean isDefaultApp() {
        String defaultAppKey = ApiClient.getDefaultAppKey();
        return (this.appKey != null && StringUtils.isNotEmpty(defaultAppKey) && this.appKey.equalsIgnoreCase(defaultAppKey));
    }

    /**
     * Needs a container root, a default auth provider on this instance and a "favorites_url"
     * constant.
     */
    public boolean isFavoritesEnabled() {
        boolean isContainer = ServiceLocator.INSTANCE.getCallbacks().getFirstInstance().isContainerApp();
        if (!isContainer) { return false; }

        boolean hasProvider = (getAuthManager().getDefaultProvider() != null);
        boolean hasFavoritesUrl = (getFavoritesUrl() != null);
        boolean result = hasFavoritesUrl && hasProvider;
        return result;
    }

    /**
     * A sub-app counts as launched this way when there is no previous instance or the previous one
     * is not a container.
     */
    @Override
    public boolean isLaunchedFromNetworkApp() {
        return getIsSubApp() && (getPrevInstance() == null || !getPrevInstance().isContainerApp());
    }

    public boolean isSearchEnabled() { return getSearchUrl() != null;}

    /**
     * The loading view is shown before either request goes out. The states feed is skipped for the
     * root, and the setup chain then continues into session and structure loading.
     */
    public void load(final AppLoadListener listener) {
        if (TheChurchApp.getCurrentActivity() instanceof MainActivity) {
            ((MainActivity) TheChurchApp.getCurrentActivity()).showLoadingView();
        }
        downloadAppFeed();
        downloadSetupFeed(listener);
    }

    public void resetStructure() {
        this.structure = null;
    }

    /**
     * All four fields are set before notifyChange, so observers are notified once and see a
     * consistent state.
     */
    public void showConnectionBar(boolean visible, boolean expanded, boolean expandable, String text) {
        connectionBarData.setVisible(visible);
        connectionBarData.setExpanded(expanded);
        connectionBarData.setExpandable(expandable);
        connectionBarData.setText(text);
        connectionBarData.notifyChange();
    }

    public void setTabVisibility(int tabsVisibility) {}

    /**
     * Returns false for this class, so dispatchTriggers does not register the favorites overflow
     * trigger for these instances.
     */
    public boolean canBecomeHome() {
        return false;
    }

    /**
     * Returns false for this class, so setup leaves the bars as they are and the static helpers
     * treat these instances as non-containers.
     */
    public boolean isContainerApp() {
        return false;
    }
}
