/*
 * Downloads URLs to files on a two-thread pool and keys each one by URL in a shared map, so
 * callers can ask whether a URL is in flight or cancel it. download first lets the listener veto
 * the request, then registers a Download and queues it. The Download streams the response into the
 * destination file and reports progress from its worker thread. It then posts the cancelled,
 * complete or failed callback to the main looper. cancelDownload only sets a flag and drops the
 * map entry; the running task sees the flag between reads and deletes its partial file.
 */
package com.lanmetra.util.http;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files to disk on background threads, reporting progress and the outcome to a DownloadListener.
 */
public class DownloadManager {

    public interface DownloadListener {
        boolean shouldBeginDownload(String url, String destinationFilePath, Object state);

        void onDownloadComplete(byte[] buffer, String url, String destinationFilePath, Object state);

        void onProgressChanged(String url, Object state, long amount, long total, long timeRemaining);

        void onDownloadCancelled(String url, String destinationFilePath, Object state);

        void onDownloadFailed(String url, String destinationFilePath, Object state);
    }

    private static final int TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 250;
    /**
     * At most two downloads run at once; any further ones wait in the pool's queue and still check
     * the cancel flag when they start.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    /**
     * Maps each URL to its latest Download and is synchronized because callers add and cancel
     * while workers remove. A second download of the same URL replaces the entry, but the first
     * task keeps running.
     */
    private static final Map<String, Download> downloads = Collections.synchronizedMap(new HashMap<String, Download>());

    public static void download(String url, Object state, DownloadListener listener, String destinationPath) {
        if (!listener.shouldBeginDownload(url, destinationPath, state)) {
            return;
        }

        Download download = new Download(url, state, listener, destinationPath);
        downloads.put(url, download);
        EXECUTOR.execute(download);
    }

    public static boolean cancelDownload(String url) {
        // Because the entry is removed here, the task does not remove itself on its cancelled
        // paths, and isDownloading turns false at once.
        Download download = downloads.remove(url);
        if (download == null) {
            return false;
        }
        download.cancelled = true;
        return true;
    }

    public static boolean isDownloading(String url) {
        return downloads.containsKey(url);
    }

    public static boolean isDownloadingEnabled() {
        return NetworkUtils.isNetworkConnected();
    }

    public static void onUrlHandled(String url) {
        cancelDownload(url);
    }

    public static String getCacheDirectory(Class<?> owner) {
        // The subfolder is named after the owner's simple class name; mkdirs' result is ignored,
        // so an existing folder is fine.
        File dir = new File(TheChurchApp.getAppContext().getCacheDir(), owner.getSimpleName());
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getDownloadPath(String dirName, String url) {
        File dir = new File(TheChurchApp.getAppContext().getFilesDir(), dirName);
        dir.mkdirs();
        // The name is the URL's hash in hex followed by its last path segment, with slashes and
        // backslashes turned into underscores so it stays a single name inside dir. A URL ending
        // in /media/talk.mp3 gives "<hex>_talk.mp3"; a URL with no path segment gives the hex
        // alone.
        String name = Integer.toHexString(url.hashCode());
        String lastSegment = Uri.parse(url).getLastPathSegment();
        if (lastSegment != null) {
            name = String.format("%s_%s", name, lastSegment.replace('/', '_').replace('\\', '_'));
        }
        return new File(dir, name).getPath();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static class Download implements Runnable {
        private final String url;
        private final Object state;
        private final DownloadListener listener;
        private final String path;
        /**
         * Volatile because cancelDownload sets it from another thread while run and transfer poll
         * it.
         */
        private volatile boolean cancelled;

        Download(String url, Object state, DownloadListener listener, String path) {
            this.url = url;
            this.state = state;
            this.listener = listener;
            this.path = path;
        }

        @Override
        public void run() {
            File file = new File(path);
            HttpURLConnection connection = null;
            try {
                // A download cancelled while still queued skips the network and falls through to
                // the cancelled branch.
                if (!cancelled) {
                    file.getParentFile().mkdirs();
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    int status = connection.getResponseCode();
                    // Only 2xx responses are written; any other status becomes an exception, so
                    // the catch deletes the file and reports failure.
                    if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                        throw new IOException(String.format("HTTP %d for %s", status, url));
                    }
                    transfer(connection, file);
                }

                // Checked again after transfer, because its loop stops early on cancel and leaves
                // a partial file that is deleted here.
                if (cancelled) {
                    file.delete();
                    post(() -> listener.onDownloadCancelled(url, path, state));
                } else {
                    // The two-argument remove drops the entry only if it still maps to this task,
                    // so a newer download of the same URL keeps its entry. The complete callback
                    // gets a null buffer because the data is at path.
                    downloads.remove(url, this);
                    post(() -> listener.onDownloadComplete(null, url, path, state));
                }
            } catch (Exception e) {
                file.delete();
                // If cancel was set before the error, the outcome is reported as a cancel, not a
                // failure.
                if (cancelled) {
                    post(() -> listener.onDownloadCancelled(url, path, state));
                } else {
                    downloads.remove(url, this);
                    post(() -> listener.onDownloadFailed(url, path, state));
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void transfer(HttpURLConnection connection, File file) throws IOException {
            // This is -1 when the server sends no length, and then the remaining time is reported
            // as -1 too.
            long total = connection.getContentLengthLong();
            long start = System.currentTimeMillis();
            // Starting at zero makes the first chunk always report; after that, reports come at
            // most every 250 ms.
            long lastReport = 0;
            long done = 0;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // The flag is checked before each read, so a cancel takes effect after at most one
                // more 8 KB chunk or one blocking read.
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;

                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        // Projects the remaining time from the average rate so far: 2000 ms spent
                        // on 1 MB of 4 MB gives 2000 × 3 MB / 1 MB = 6000 ms. done is positive
                        // here because read returned at least one byte.
                        long remaining = total > 0 ? (now - start) * (total - done) / done : -1;
                        // Called directly on the worker thread, unlike the final callbacks, which
                        // go through post.
                        listener.onProgressChanged(url, state, done, total, remaining);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        }
    }
}
