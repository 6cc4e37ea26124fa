/*
 * Keeps a process-wide queue of HTTP uploads, saved as JSON in the default preferences, and sends
 * them one at a time on a background executor. Callers add UploadItems through queueItem or
 * queueMetric, then call transmitQueuedItems. For each item, execute builds the request, send runs
 * it off the main thread, and finish reports the status to onItemFinished. onItemFinished either
 * keeps the item for a later transmission or drops it, then rewrites the saved queue. The
 * singleton, its queue and each item's inProgress flag are shared across these steps, and the
 * queue methods synchronize on the singleton.
 */
package com.lanmetra.thechurchapp.api;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.dataObjects.MetricsRequestData;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Persistent queue of uploads (metrics, settings, favorites, note changes), retransmitted when back online.
 */
public class AsyncDataUploader {
    private static final String TAG = "AsyncDataUploader";
    /**
     * Preferences key of the saved queue, a JSON array holding the exposed fields of the cacheable
     * items.
     */
    private static final String PREF_QUEUE = "asyncDataUploaderQueue";
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds, so a request can
     * wait up to about 30 seconds for each of them.
     */
    private static final int TIMEOUT_MS = 30000;

    // one upload at a time, in queue order
    private static final Executor UPLOAD_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Created lazily by getInstance, and the constructor reloads the saved queue, so the first
     * call reads preferences.
     */
    private static AsyncDataUploader instance = null;

    /**
     * Holds cacheable and non-cacheable items in memory, but only cacheable ones survive a
     * restart. UploadItem doesn't override equals, so contains and remove compare items by
     * identity.
     */
    private final List<UploadItem> queue = new ArrayList<>();

    private AsyncDataUploader() {
        // Items restored here have no listener and have inProgress false, because only @Expose
        // fields are stored, so they are sent again on the next transmission.
        String json = TheChurchApp.getDefaultPreferences().getString(PREF_QUEUE, null);
        if (json != null) {
            List<UploadItem> items = createGson().fromJson(json, new TypeToken<List<UploadItem>>(){}.getType());
            queue.addAll(items);
        }
    }

    private static Gson createGson() {
        // Only @Expose fields are written and read, which keeps the listener and the inProgress
        // flag out of the saved JSON.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    /**
     * Rewrites the whole saved list on every change, and commit writes synchronously on whichever
     * thread calls it.
     */
    private void saveQueue() {
        List<UploadItem> items = new ArrayList<>();
        for (UploadItem item : queue) {
            if (item.cacheable) {
                items.add(item);
            }
        }
        TheChurchApp.getDefaultPreferences().edit().putString(PREF_QUEUE, createGson().toJson(items)).commit();
    }

    private synchronized void transmit() {
        // Iterates over a copy because execute can call finish straight away when auth params are
        // missing, and finish changes the queue through onItemFinished. The lock is reentrant, so
        // that nested call on the same thread proceeds.
        for (UploadItem item : new ArrayList<>(queue)) {
            // Skips items whose request is still running, so repeated calls don't send an item
            // twice.
            if (!item.inProgress) {
                item.execute();
            }
        }
    }

    /**
     * keepQueued also adds an item that was executed without being queued, so a cacheable item
     * sent directly is still retried later.
     */
    private synchronized void onItemFinished(UploadItem item, boolean keepQueued) {
        if (keepQueued) {
            if (!queue.contains(item)) {
                queue.add(item);
            }
        } else {
            queue.remove(item);
        }
        saveQueue();
    }

    public static synchronized AsyncDataUploader getInstance() {
        if (instance == null) {
            instance = new AsyncDataUploader();
        }
        return instance;
    }

    /**
     * Sends every queued item that is not already being sent.
     */
    public static void transmitQueuedItems() {
        getInstance().transmit();
    }

    public synchronized void queueItem(UploadItem item) {
        if (!queue.contains(item)) {
            queue.add(item);
        }
        saveQueue();
    }

    /**
     * Drops the queued, not yet sent, changes of a content item (its delete is kept).
     */
    public synchronized void cancelQueuedItems(String itemId) {
        // Walks backwards so that removing index i doesn't shift the entries still to be checked.
        for (int i = queue.size() - 1; i >= 0; i--) {
            UploadItem item = queue.get(i);
            // Items being sent and deletes are kept, and a null itemId matches nothing. Example:
            // for itemId "42", a queued edit of "42" is dropped while a queued delete of "42"
            // stays.
            if (!item.inProgress && !item.isDelete && itemId != null && itemId.equals(item.itemId)) {
                queue.remove(i);
            }
        }
        saveQueue();
    }

    /**
     * Adds the metric to the queued metrics request for the url.
     *
     * @return false if there is no url to send it to
     */
    public synchronized boolean queueMetric(MetricData metric, String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }

        UploadItem item = null;
        // Only an idle metrics item for the same url is reused. An in-progress one already has its
        // body being sent, so a new item is started instead.
        for (UploadItem queued : queue) {
            if (!queued.inProgress && MetricsRequestData.QUEUE_ID.equals(queued.id) && url.equals(queued.url)) {
                item = queued;
                break;
            }
        }

        MetricsRequestData data = new MetricsRequestData();
        if (item != null) {
            // Reloads the queued metrics so the new one is appended. For example, a queued body
            // holding two metrics is rewritten holding three.
            data.parseJson(item.body);
        } else {
            item = new UploadItem();
            item.id = MetricsRequestData.QUEUE_ID;
            item.url = url;
            item.method = "POST";
            // Metrics never require auth, so a missing auth token doesn't hold them back.
            item.requiresAuth = false;
        }

        data.addMetric(metric);
        item.body = data.toJson();
        // For a reused item this only saves the new body, because the same object is already in
        // the queue.
        queueItem(item);
        return true;
    }

    public void uploadMetric(MetricData metric, String url) {
        if (queueMetric(metric, url)) {
            transmitQueuedItems();
        }
    }

    /**
     * Reports whether push notifications are enabled on this device.
     */
    public void uploadDeviceStatusMetrics() {
        MetricData metric = new MetricData();
        metric.type = "device_status";
        metric.subtype = "push_notifications";
        metric.action = SettingsHandler.notificationsEnabled(null) ? "enabled" : "disabled";
        metric.id = AppUtil.getUserInstallId();
        uploadMetric(metric, ApplicationInstance.getRootInstance().getConstant(MetricsRequestData.KEY_METRICS_URL));
    }

    public static class UploadItem {
        @Expose public String id;
        @Expose public String itemId;
        @Expose public String url;
        @Expose public String method;
        @Expose public String body;
        @Expose public String authProviderId;
        @Expose public boolean requiresAuth = true;
        @Expose public boolean isDelete = false;
        @Expose public boolean cacheable = true;

        /**
         * Not exposed, so it is lost when the queue is saved and restored.
         */
        public UploadListener listener;

        /**
         * Set while a request runs and cleared in finish. It is transient and not exposed, so it
         * is never saved.
         */
        private transient boolean inProgress = false;

        public interface UploadListener {
            void onQueueItemComplete(UploadItem item, byte[] data);

            void onQueueItemFailed(UploadItem item, byte[] data);
        }

        /**
         * Sends the item in the background; a cacheable item that could not be sent stays queued for the next transmission.
         */
        public void execute() {
            // Auth is looked up on the current app instance at send time, not at the time the item
            // was queued.
            AuthProvider authProvider = ApplicationInstance.getCurrentInstance().getAuthManager().getProvider(authProviderId);
            boolean authApplies = authProvider != null && authProvider.appliesTo(Uri.parse(url));
            // A missing provider, or one that doesn't apply to the url, adds no auth, and the item
            // is then sent without auth even if requiresAuth is set.
            final Map<String, String> authParams = authApplies ? authProvider.getAuthParams() : null;

            // Ends at once with status -1, so a cacheable item stays queued until auth params
            // become available.
            if (requiresAuth && authApplies && authParams == null) {
                finish(-1, null);
                return;
            }

            // Set before the task starts, so a transmit that runs during the request skips this
            // item.
            inProgress = true;
            new AsyncTask<Void, Void, Integer>() {
                private final ByteArrayOutputStream response = new ByteArrayOutputStream();

                @Override
                protected Integer doInBackground(Void... params) {
                    return send(authParams, response);
                }

                @Override
                protected void onPostExecute(Integer statusCode) {
                    // Runs on the main thread after the request. The response bytes are an empty
                    // array, not null, when nothing was read.
                    finish(statusCode, response.toByteArray());
                }
            }.executeOnExecutor(UPLOAD_EXECUTOR);
        }

        private int send(Map<String, String> authParams, ByteArrayOutputStream response) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod(method);

                // Common headers are set first and auth params after them, so an auth param with
                // the same name replaces a common header.
                Map<String, String> headers = HttpStatus.buildHeaderMap(null);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                if (authParams != null) {
                    for (Map.Entry<String, String> param : authParams.entrySet()) {
                        connection.setRequestProperty(param.getKey(), param.getValue());
                    }
                }

                // The body is sent as UTF-8 JSON. With no body, no output stream is opened.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }

                int statusCode = connection.getResponseCode();
                // For statuses HttpStatus counts as client errors, the body comes from the error
                // stream, since HttpURLConnection's getInputStream throws for error statuses.
                InputStream in = HttpStatus.isClientError(statusCode) ? connection.getErrorStream() : connection.getInputStream();
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        response.write(buffer, 0, count);
                    }
                    in.close();
                }
                return statusCode;
            } catch (IOException e) {
                Log.e(TAG, String.format("Upload to %s failed: %s", url, e.getLocalizedMessage()));
                // Any IOException, including a connect or read timeout, becomes -1, which finish
                // treats as "could not be sent".
                return -1;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * @param statusCode the response status, or -1 if the item could not be sent
         */
        private void finish(int statusCode, byte[] data) {
            // Cleared first so the item can be sent again if it stays queued.
            inProgress = false;

            // a delete of an item that is already gone has done its job
            boolean success = (statusCode >= 200 && statusCode < 300) || (isDelete && (statusCode == 404 || statusCode == 410));

            // Only a failure to send at all keeps a cacheable item, and any HTTP status removes
            // it. Example: 503 removes the item and calls onQueueItemFailed, while -1 on a
            // cacheable item keeps it queued and still reports failure.
            AsyncDataUploader.getInstance().onItemFinished(this, statusCode == -1 && cacheable);

            if (listener != null) {
                if (success) {
                    listener.onQueueItemComplete(this, data);
                } else {
                    listener.onQueueItemFailed(this, data);
                }
            }
        }
    }
}
