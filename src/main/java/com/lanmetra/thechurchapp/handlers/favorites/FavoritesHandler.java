/*
 * Keeps a server-side favorites list for one kind of item (apps, media items or media series) and
 * applies add, remove and refresh actions to it through the inherited TableHandler loading cycle.
 * add, remove and refresh each record the pending action, set state to ACTION_PENDING and call
 * loadData, which points feedUri at the matching endpoint while getHttpURLConnectionOptions picks
 * the HTTP method and body. None of the three starts while another action is ACTION_PENDING. Most
 * response paths, through FeedLoaded, FeedLoadError or onParseCompleted, end in
 * onPendingActionRequestFinished, which shows toasts, updates push registration, broadcasts
 * refreshes and, after an add or remove, refreshes the list. Resource requests queued in the
 * meantime are sent as PATCH uploads once an apps refresh has loaded rows.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lanmetra.util.http.HttpRequestOptions;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.dataObjects.ResourceRequestData;
import com.lanmetra.thechurchapp.dataObjects.SessionConstants;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.CommonUtils;
import com.lanmetra.util.PushRegistration;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoritesHandler extends TableHandler implements AsyncDataUploader.UploadItem.UploadListener {
    private static final String TAG = "FavoritesHandler";

    public static final String EVENT_TAG = "favoritesEvent";
    public static final String EVENT_TYPE = "eventType";

    private static final String KEY_FILTER_MEDIA_ITEM = "media-item";
    private static final String KEY_FILTER_MEDIA_SERIES = "media-series";
    private static final String KEY_APP = "app";
    private static final String KEY_TYPE = "type";
    private static final String KEY_RESOURCE_ID = "resource_id";
    private static final String KEY_IS_HOME = "is_home";

    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Lifecycle flag shared by every action: add and remove need READY_FOR_ACTION, refresh also
     * accepts NONE or UNKNOWN, and each sets ACTION_PENDING until onPendingActionRequestFinished
     * resets it.
     */
    public FavoritesState state = FavoritesState.UNKNOWN;

    private String baseUrl = null;

    private FavoritesType favoritesType = FavoritesType.UNKNOWN;

    private PendingActionType pendingActionType = PendingActionType.UNKNOWN;

    /**
     * Target of the current add or remove; cleared once each action finishes.
     */
    private Object pendingActionObject;
    /**
     * Counts reloads after load errors for the current action; add, remove and refresh reset it to
     * 0.
     */
    private int pendingActionRetryCount = 0;
    /**
     * Limits how many times an empty apps list in a container app triggers adding the default app;
     * reset whenever the list has apps or a home app is uploaded.
     */
    private int prevHomeUploadAttemptCount = 0;

    /**
     * Requests waiting for a loaded favorites list, deduplicated by resource id and type; null
     * until the first request is queued.
     */
    private ArrayList<ResourceRequestData> pendingResourceRequests;

    //========================================================================================================
    // ActionHandler Methods
    //--------------------------------------------------------------------------------------------------------

    @Override
    protected void onParseCompleted() {
        // The super call runs first so the parsed rows are in place before the refresh completion
        // logic reads tableRows.
        super.onParseCompleted();
        onPendingActionRequestFinished();
    }

    /**
     * Override so we can interrupt after successful add or remove responses
     * instead of parsing them as the favorites list.
     */
    @Override
    public void FeedLoaded(String url, int responseCode, Map<String, String> headerFields, boolean offline) {
        // Auth errors with a known provider are handed to the auth flow instead of finishing the
        // action.
        if (HttpStatus.isAuthError(responseCode) && StringUtils.hasText(authProviderId)) {
            handleAuthErrorResponse(headerFields);
        } else if (responseCode >= 400) {
            // Marks the retry budget as spent so FeedLoadError cannot reload this failed action.
            pendingActionRetryCount = MAX_RETRY_COUNT;
            state = FavoritesState.ERROR_DEFAULT;
            onPendingActionRequestFinished();
        } else if (pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE) {
            // Add and remove responses are not a favorites list, so they finish here and are never
            // parsed as rows.
            onPendingActionRequestFinished();
        } else {
            super.FeedLoaded(url, responseCode, headerFields, offline);
        }
    }

    @Override
    public void FeedLoadError(Exception ex) {
        super.FeedLoadError(ex);

        // Reloads the same request, up to three retries: the count goes 0 to 1, 2, 3, and the
        // fourth failure falls through to the error branch.
        if (pendingActionRetryCount < MAX_RETRY_COUNT) {
            pendingActionRetryCount++;
            dataState = DataState.NOT_LOADED;
            loadData();
        } else {
            state = FavoritesState.ERROR_DEFAULT;
            onPendingActionRequestFinished();
        }
    }

    @Override
    protected void onAuthRefreshSucceeded(boolean loginWasRequired) {
        if (loginWasRequired) {
            dataState = DataState.NOT_LOADED;
            loadData();
        } else {
            // Only a pending apps refresh that has already tried an auth refresh recovers by
            // renewing the session; every other case ends as an auth error.
            if (favoritesType == FavoritesType.APPS && state == FavoritesState.ACTION_PENDING && pendingActionType == PendingActionType.REFRESH && hasAttemptedAuthRefresh) {
                state = FavoritesState.READY_FOR_ACTION;

                AuthProvider authProvider = ServiceLocator.Companion.getInstance().getCallbacks().getCurrentInstanceOrCreate().getAuthManager().getDefaultProvider();
                // Without a provider or its headers, the guest token is cleared and the session
                // feed downloaded again; otherwise the existing session is refreshed.
                if (authProvider == null || authProvider.getHeaders() == null) {
                    ApplicationInstance inst = ServiceLocator.Companion.getInstance().getCallbacks().getCurrentInstanceOrCreate();
                    SessionConstants sessionConstants = inst.sessionConstants;
                    if (sessionConstants != null) {
                        sessionConstants.setGuestToken(null);
                    }

                    inst.downloadSessionFeed(null);
                } else {
                    ServiceLocator.Companion.getInstance().refreshSession();
                }
            } else {
                state = FavoritesState.ERROR_AUTH;
                onPendingActionRequestFinished();
            }
        }
    }

    @Override
    public boolean parseJson(String jsonString) {
        // An absent or very short body, such as "[]", clears the current rows so an emptied list
        // is not left showing stale favorites.
        if (tableRows != null && (jsonString == null || jsonString.length() <= 5)) {
            tableRows = null;
        }

        super.parseJson(jsonString);

        // Reports success whatever the superclass parse returned.
        return true;
    }

    //========================================================================================================
    // FavoritesHandler Methods
    //--------------------------------------------------------------------------------------------------------

    public FavoritesHandler(FavoritesType type) {
        handlerName = "favorites";

        // Every request URL is built from this base: item URLs append a row's sapId, refreshes
        // append a type filter.
        baseUrl = ApplicationInstance.getRootInstance().getFavoritesUrl();

        favoritesType = type;

        state = FavoritesState.READY_FOR_ACTION;

        if (ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
            // Collects which settings are absent, favorites_url when no URL is set and
            // auth_providers when no default provider exists, and logs them joined with " and ".
            ArrayList<String> missingItems = new ArrayList<>();
            if (ApplicationInstance.getRootInstance().getFavoritesUrl() == null) {
                missingItems.add("favorites_url");
            }
            if (ApplicationInstance.getRootInstance().getAuthManager().getDefaultProvider() == null) {
                missingItems.add("auth_providers");
            }

            Log.d(TAG, String.format("Favorites disabled: Missing %s", TextUtils.join(" and ", missingItems)));
        }
    }

    /**
     * Ignored while any other action is pending or after an error, so a call may do nothing.
     */
    public void add(Object object) {
        if (state == FavoritesState.READY_FOR_ACTION) {
            pendingActionRetryCount = 0;
            state = FavoritesState.ACTION_PENDING;
            pendingActionType = PendingActionType.ADD;
            pendingActionObject = object;
            dataState = DataState.NOT_LOADED;
            loadData();
        }
    }

    @Override
    public boolean authLoginPromptAllowed() {
        // Only user-triggered add and remove may prompt for login; background refreshes may not.
        return pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE;
    }

    public AppHandler getHomeHandler() {
        AppHandler homeApp = null;
        if (tableRows != null) {
            // The loop has no break, so when several rows are marked home the last one wins.
            for (TableRow row : tableRows) {
                if (row.getHandler() instanceof AppHandler && ((AppHandler) row.getHandler()).isHome) {
                    homeApp = (AppHandler) row.getHandler();
                }
            }
        }

        return homeApp;
    }

    @Override
    public HttpRequestOptions getHttpURLConnectionOptions() {
        HttpRequestOptions options = super.getHttpURLConnectionOptions();
        // Caching is off so each refresh shows the current server list.
        options.useCache = false;
        switch (pendingActionType) {
            case ADD:
                options.contentType = "application/json";
                // An object already in the list is updated in place with PATCH on its own URL; a
                // new one is created with POST on the base URL.
                options.method = hasResource(pendingActionObject) ? "PATCH" : "POST";
                options.body = getPayloadForPendingAction();
                break;
            case REMOVE:
                options.method = "DELETE";
                break;
        }

        return options;
    }

    /**
     * Points feedUri at the endpoint for the pending action.
     */
    protected void updateServiceUrl() {
        switch (pendingActionType) {
            case ADD:
                if (hasResource(pendingActionObject)) {
                    // Matches the PATCH chosen in getHttpURLConnectionOptions: an existing
                    // favorite is addressed at baseUrl/sapId.
                    feedUri = StringUtils.parseUri(TAG, getServiceUrlForObject(pendingActionObject));
                } else {
                    feedUri = StringUtils.parseUri(TAG, baseUrl);
                }
                break;
            case REMOVE:
                // The item URL comes from the loaded rows, so it exists only if the object is
                // currently in the list.
                feedUri = StringUtils.parseUri(TAG, getServiceUrlForObject(pendingActionObject));
                break;
            case REFRESH:
                // With base URL ".../favorites" and type APPS this gives
                // ".../favorites?filter[type]=app".
                feedUri = StringUtils.parseUri(TAG, String.format("%s?filter[type]=%s", baseUrl, getCurrentFilterName()));
                break;
        }
    }

    @Override
    public boolean loadData() {
        ApplicationInstance app = ApplicationInstance.getRootInstance();
        if (app.isFavoritesEnabled()) {
            // The request is tied to the default auth provider of the root instance.
            authProviderId = app.getAuthManager().getDefaultProvider().authProviderId;
            updateServiceUrl();
            return super.loadData();
        } else {
            // Favorites are disabled - no reason to keep requesting favorites.
            onPendingActionRequestFinished();
            return true;
        }
    }

    /**
     * Returns null when nothing was ever queued, otherwise a new list that may be empty; ids are
     * compared case-sensitively here, unlike hasResource.
     */
    public List<ResourceRequestData> getPendingResourceRequestsForId(String id) {
        if (pendingResourceRequests == null) {
            return null;
        } else {
            ArrayList<ResourceRequestData> list = new ArrayList<>();
            for (ResourceRequestData request : pendingResourceRequests) {
                if (request.resourceId != null && request.resourceId.equals(id)) {
                    list.add(request);
                }
            }

            return list;
        }
    }

    public boolean hasResource(Object object) {
        // Apps are matched by appKey and other rows by sapId, case-insensitively, against the
        // loaded rows only.
        String id = getResourceIdForObject(object);
        return hasResourceId(id);
    }

    private void onPendingActionRequestFinished() {
        // Lets the next action prompt for login again.
        hasAttemptedAuthLogin = false;

        if (state == FavoritesState.ACTION_PENDING) {
            if (favoritesType == FavoritesType.APPS) {
                if (pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE || pendingActionType == PendingActionType.REFRESH) {
                    // The registration target is the pending app if one was given, otherwise the
                    // current instance.
                    AppHandler currentApp = ApplicationInstance.getCurrentInstance();
                    if (pendingActionObject instanceof AppHandler) {
                        currentApp = (AppHandler) pendingActionObject;
                    }

                    if (pendingActionType == PendingActionType.REMOVE) {
                        PushRegistration.unregister(currentApp);
                    } else {
                        boolean isNetworkApp = ServiceLocator.Companion.getInstance().getCallbacks().getCurrentInstanceOrCreate().isContainerApp();
                        // In a container app, push registration happens only for apps that are in
                        // the list.
                        if (!isNetworkApp || hasResource(currentApp)) {
                            PushRegistration.registerIfNeeded(currentApp);
                        }
                    }
                }
            }

            if (pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE) {
                // Default apps get no toast because getMessage returns null for them.
                String toastMessage = getMessage(pendingActionObject, pendingActionType);
                if (StringUtils.hasText(toastMessage)) {
                    AppUtil.showAppToast(toastMessage);
                }
            } else if (pendingActionType == PendingActionType.REFRESH) {
                if (favoritesType == FavoritesType.APPS) {
                    AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();
                }

                // Receivers listen for EVENT_TAG and read EVENT_TYPE to learn the list was
                // refreshed.
                Intent favoritesIntent = new Intent(EVENT_TAG);
                favoritesIntent.putExtra(EVENT_TYPE, FavoritesEventType.REFRESHED);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(favoritesIntent);
            }
        } else if (state == FavoritesState.ERROR_DEFAULT || state == FavoritesState.ERROR_AUTH) {
            if (pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE) {
                AppUtil.showAppToast(TheChurchApp.getAppContext().getString(R.string.error_favorites_update));
            }
        }

        pendingActionObject = null;

        // Every add or remove, successful or not, is followed by a refresh so the rows match the
        // server and hasResource answers correctly.
        if (pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE) {
            state = FavoritesState.READY_FOR_ACTION;
            refresh();
        } else if (favoritesType == FavoritesType.APPS && state == FavoritesState.ACTION_PENDING && pendingActionType == PendingActionType.REFRESH) {
            state = FavoritesState.READY_FOR_ACTION;

            // Queued requests need loaded rows to look up their sapIds, so they are sent only when
            // rows exist.
            if (tableRows != null && tableRows.size() > 0) {
                if ((pendingResourceRequests != null) && (pendingResourceRequests.size() > 0)) {
                    executePendingResourceRequests();
                }
            }

            boolean hasApps = false;

            if (tableRows != null && tableRows.size() > 0) {
                hasApps = true;
            }

            AppHandler homeApp = getHomeHandler();

            String appKey = ApiClient.getDefaultAppKey();

            // A loaded, non-default home app is sent to the server again.
            if (hasApps && homeApp != null && !ApiClient.isDefaultApp(homeApp)) {
                prevHomeUploadAttemptCount = 0;
                ApiClient.addToFavorites(homeApp);
            } else if (!hasApps && ServiceLocator.Companion.getInstance().getCallbacks().getCurrentInstanceOrCreate().isContainerApp() && StringUtils.hasText(appKey) && prevHomeUploadAttemptCount < MAX_RETRY_COUNT) {
                prevHomeUploadAttemptCount++;

                AppHandler defaultApp = null;

                // Reuses a registered instance for the key, or a bare AppHandler carrying only the
                // key, which is enough for the payload.
                if (ApplicationInstance.hasInstanceForKey(appKey)) {
                    defaultApp = ApplicationInstance.getInstance(appKey);
                } else {
                    defaultApp = new AppHandler();
                    defaultApp.appKey = appKey;
                }

                add(defaultApp);
            } else if (!ApiClient.isAppUtility() && !ApplicationInstance.getCurrentInstance().isLaunchedFromNetworkApp() && !ApplicationInstance.getCurrentInstance().isContainerApp() && !StringUtils.hasText(appKey)) {
                // Standalone app without a default app key: record the current app as a favorite.
                prevHomeUploadAttemptCount = 0;
                ApiClient.addToFavorites(ApplicationInstance.getCurrentInstance());
            } else if (hasApps) {
                // Reset it if we have any favorites.
                prevHomeUploadAttemptCount = 0;
            }

            // The state check skips dispatch while an add started by the branch above is in
            // flight.
            if (ApplicationInstance.getRootInstance().activeShowcaseHandler == null && state == FavoritesState.READY_FOR_ACTION) {
                AppUtil.dispatchTriggersWhenReady();
            }
        } else {
            // Anything else, such as a failed or non-apps refresh, leaves no action pending and
            // accepts new ones.
            pendingActionType = PendingActionType.NONE;
            state = FavoritesState.READY_FOR_ACTION;
        }
    }

    public void queueResourceRequest(ResourceRequestData request) {
        if (pendingResourceRequests == null) {
            pendingResourceRequests = new ArrayList<>();
        }

        boolean found = false;
        if (pendingResourceRequests.size() > 0) {
            for (ResourceRequestData existingRequest : pendingResourceRequests) {
                // A duplicate keeps its place in the queue and only takes the newer
                // lastAccessedAt.
                if (CommonUtils.areEqual(existingRequest.resourceId, request.resourceId) && CommonUtils.areEqual(existingRequest.type, request.type)) {
                    existingRequest.lastAccessedAt = request.lastAccessedAt;
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            pendingResourceRequests.add(request);
        }
    }

    public void refresh() {
        switch (state) {
            case NONE:
            case UNKNOWN:
            case READY_FOR_ACTION:
                hasAttemptedAuthLogin = false;
                hasAttemptedAuthRefresh = false;
                pendingActionRetryCount = 0;
                pendingActionType = PendingActionType.REFRESH;
                state = FavoritesState.ACTION_PENDING;
                dataState = DataState.NOT_LOADED;
                loadData();
                break;
        }
    }

    @Override
    public void onQueueItemComplete(AsyncDataUploader.UploadItem item, byte[] data) {
        refresh();
    }

    @Override
    public void onQueueItemFailed(AsyncDataUploader.UploadItem item, byte[] data) {

    }

    public void remove(Object object) {
        if (state == FavoritesState.READY_FOR_ACTION) {
            pendingActionRetryCount = 0;
            pendingActionType = PendingActionType.REMOVE;
            pendingActionObject = object;
            state = FavoritesState.ACTION_PENDING;
            dataState = DataState.NOT_LOADED;
            loadData();
        }
    }

    public boolean queuePendingResourceRequests() {
        if (baseUrl == null) {
            return false;
        }

        // Fills missing request ids from the sapId of the matching favorite row.
        for (ResourceRequestData request : pendingResourceRequests) {
            TableRow favorite = getItemForResourceId(request.resourceId);
            if (favorite != null && favorite.sapId != null && request.id == null) {
                request.id = favorite.sapId;
            }
        }

        boolean needsToProcessRequests = false;
        // Walks backwards so removing by index does not skip entries; uploads are therefore queued
        // in reverse insertion order.
        for (int i = pendingResourceRequests.size() - 1; i >= 0; i--) {
            ResourceRequestData request = pendingResourceRequests.get(i);
            // Requests still without an id are dropped, not kept for a later refresh.
            if (request.id != null) {
                AsyncDataUploader.UploadItem item = new AsyncDataUploader.UploadItem();

                AuthProvider authProvider = ServiceLocator.Companion.getInstance().getCallbacks().getCurrentInstanceOrCreate().getAuthManager().getDefaultProvider();
                item.authProviderId = authProvider != null ? authProvider.authProviderId : null;
                item.url = String.format("%s/%s", baseUrl, request.id);
                item.body = request.toJson();
                item.method = "PATCH";
                item.id = request.id;
                item.requiresAuth = false;
                // Each completed upload calls back into onQueueItemComplete, which refreshes the
                // list.
                item.listener = this;
                AsyncDataUploader.getInstance().queueItem(item);

                needsToProcessRequests = true;
            }

            // Every request leaves the queue here, whether it was uploaded or not.
            pendingResourceRequests.remove(i);
        }

        return needsToProcessRequests;
    }

    private void executePendingResourceRequests() {
        // Transmits only when at least one upload was queued.
        boolean needsToProcessRequests = queuePendingResourceRequests();
        if (needsToProcessRequests) {
            AsyncDataUploader.transmitQueuedItems();
        }
    }

    private String getCurrentFilterName() {
        switch (favoritesType) {
            case APPS:
                return KEY_APP;
            case MEDIA_ITEMS:
                return KEY_FILTER_MEDIA_ITEM;
            case MEDIA_SERIES:
                return KEY_FILTER_MEDIA_SERIES;
            default:
                // Unknown types give an empty filter value.
                return "";
        }
    }

    private String getMessage(Object object, PendingActionType actionType) {
        String intentTitle = null;

        // Default apps are added silently, so no message is built for them.
        if (object instanceof AppHandler && ApiClient.isDefaultApp((AppHandler) object)) {
            return null;
        }

        String itemName = getNameForObject(object);

        if (itemName != null) {
            int messageFormatResourceId = R.string.favorites_item_added_format;
            if (actionType == PendingActionType.REMOVE) {
                messageFormatResourceId = R.string.favorites_item_removed_format;
            }

            // The localized format takes the item name; with no name the result is null and no
            // toast is shown.
            intentTitle = String.format(TheChurchApp.getAppContext().getString(messageFormatResourceId), itemName);
        }

        return intentTitle;
    }

    private String getNameForObject(Object object) {
        String name = null;

        if (object instanceof AppHandler) {
            AppHandler app = (AppHandler) object;
            // Apps without a registered instance have no name.
            if (ApplicationInstance.hasInstanceForKey(app.appKey)) {
                name = ApplicationInstance.getInstance(app.appKey).getTitle();
            }
        } else if (object instanceof TableRow) {
            name = (((TableRow) object).getName());
        }

        return name;
    }

    private TableRow getItemForResourceId(String resourceId) {
        TableRow item = null;

        if (tableRows == null) {
            return null;
        }

        for (TableRow row : tableRows) {
            String rowId = getResourceIdForObject(row);
            // First row whose resource id equals the given one, ignoring case.
            if (rowId != null && rowId.equalsIgnoreCase(resourceId)) {
                item = row;
                break;
            }
        }

        return item;
    }

    private byte[] getPayloadForPendingAction() {
        // Only ADD sends a body; REMOVE and REFRESH send none.
        if (pendingActionType != PendingActionType.ADD) {
            return null;
        }

        Object object = pendingActionObject;

        JsonObject payload = new JsonObject();
        if (object instanceof AppHandler) {
            AppHandler app = (AppHandler) object;
            payload.add(KEY_TYPE, new JsonPrimitive(KEY_APP));
            payload.add(KEY_RESOURCE_ID, new JsonPrimitive(app.appKey));
            // Marks whether the added app is the default app, e.g.
            // {"type":"app","resource_id":"<appKey>","is_home":true}.
            payload.add(KEY_IS_HOME, new JsonPrimitive(ApiClient.isDefaultApp(app)));
        }

        // Objects that are not apps give an empty JSON object "{}".
        return payload.toString().getBytes();
    }

    private String getResourceIdForObject(Object object) {
        String resourceId = null;

        if (object instanceof TableRow) {
            TableRow favorite = (TableRow) object;
            ActionHandler handler = null;
            // A row that opens an app is identified by the app's key rather than its own sapId, so
            // it matches the same id as the AppHandler itself.
            if (favorite.getHandler() != null) {
                handler = favorite.getHandler();
                if (handler instanceof AppHandler) {
                    object = handler;
                }
            }
        }

        if (object instanceof AppHandler) {
            AppHandler app = (AppHandler) object;
            resourceId = app.appKey;
        } else if (object instanceof TableRow) {
            TableRow favorite = (TableRow) object;
            resourceId = favorite.sapId;
        }

        return resourceId;
    }

    private String getServiceUrlForObject(Object object) {
        String id = getResourceIdForObject(object);
        return getServiceUrlForResourceId(id);
    }

    private String getServiceUrlForResourceId(String resourceId) {
        String url = null;
        TableRow row = getItemForResourceId(resourceId);
        // Null when the resource is not in the loaded rows or the row has no sapId.
        if (row != null && row.sapId != null) {
            url = String.format("%s/%s", baseUrl, row.sapId);
        }

        return url;
    }

    private boolean hasResourceId(String resourceId) {
        // A null id, such as from an object that is neither a row nor an app, is never a favorite.
        if (resourceId == null) {
            return false;
        }

        boolean isFavorite = false;
        if (tableRows != null) {
            for (TableRow row : tableRows) {
                String rowId = getResourceIdForObject(row);
                if (rowId != null && rowId.equalsIgnoreCase(resourceId)) {
                    isFavorite = true;
                    break;
                }
            }
        }

        return isFavorite;
    }

    //========================================================================================================
    // Public Enums
    //--------------------------------------------------------------------------------------------------------

    public enum FavoritesEventType {
        NONE,
        /**
         * Sent after a pending refresh finishes without error, for any favorites type.
         */
        REFRESHED
    }
}
