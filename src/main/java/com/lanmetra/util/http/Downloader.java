/*
 * Performs one HTTP request per fetch and hands each outcome to the callback through deliver,
 * which here runs it at once on the calling thread and which subclasses can override. Local
 * requests read a file or an app asset. Network requests may first deliver a cached copy and then
 * revalidate it with its ETag. They follow up to five redirects by hand and end with a response, a
 * not-modified result, an error or a cancel. When options.track is set and a redirect moved the
 * URL, the final URL is stored against the original in HttpCacheManager.
 */
package com.lanmetra.util.http;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.HttpCacheManager;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Performs one HTTP request with HttpURLConnection on the calling thread and reports to its FeedResponseCallback.
 */
public class Downloader {
    private static final int TIMEOUT_MS = 30000;
    private static final int MAX_REDIRECTS = 5;

    protected final FeedResponseCallback callback;

    public Downloader(FeedResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends a GET with default options and no tag.
     */
    public void download(String url) {
        download(url, null, new HttpRequestOptions());
    }

    /**
     * The tag is not used here.
     */
    public void download(String url, Object tag, HttpRequestOptions options) {
        fetch(url, options);
    }

    protected void deliver(Runnable runnable) {
        runnable.run();
    }

    protected void fetch(final String url, final HttpRequestOptions options) {
        final String method = getMethod(options);
        try {
            if (options.isLocal) {
                // Local bodies get status 200 and an empty header map, and are never marked as
                // coming from the cache.
                final byte[] body = readFully(openLocal(url));
                deliver(() -> callback.onResponse(body, HttpURLConnection.HTTP_OK, newHeaderMap(), false, false));
                return;
            }

            // A cached copy is delivered first, flagged fromCache and refreshing, and the network
            // request still follows, so one fetch can call onResponse twice.
            final byte[] cached = options.isCacheable() ? HttpCacheManager.INSTANCE.getCachedData(url, method) : null;
            if (cached != null) {
                deliver(() -> callback.onResponse(cached, HttpURLConnection.HTTP_OK, newHeaderMap(), true, true));
            }

            URL target = new URL(url);
            // The ETag is sent only when a cached body exists, so a 304 then has that body to hand
            // back.
            String etag = cached != null ? HttpCacheManager.INSTANCE.getEtag(url, method) : null;
            HttpURLConnection connection = open(target, method, options, etag);
            int status = connection.getResponseCode();
            // Follows at most five hops; after the fifth, the loop stops and the last 3xx response
            // itself goes to onResponse. A 3xx without Location ends the loop at once in the same
            // way.
            for (int redirects = 0; isRedirect(status) && redirects < MAX_REDIRECTS; redirects++) {
                final String location = connection.getHeaderField("Location");
                if (location == null) {
                    break;
                }
                connection.disconnect();

                // A relative location resolves against the current target; a malformed or
                // non-HTTP(S) location ends the fetch with onError(location).
                URL next = resolve(target, location);
                if (next == null) {
                    deliver(() -> callback.onError(location));
                    return;
                }
                target = next;
                // Later hops send no ETag, since the cached copy belongs to the original URL.
                connection = open(target, method, options, null);
                status = connection.getResponseCode();
            }

            if (options.track && !target.toString().equals(url)) {
                HttpCacheManager.INSTANCE.putRedirect(url, target.toString());
            }

            final int code = status;
            final Map<String, String> headers = readHeaders(connection);
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // If nothing was read from the cache earlier, for example because the request is
                // not cacheable, the cache is read now; the body may still be null.
                final byte[] body = cached != null ? cached : HttpCacheManager.INSTANCE.getCachedData(url, method);
                deliver(() -> callback.onNotModified(body, headers));
            } else {
                // Statuses of 400 and up read the error stream, which may be null, and a null
                // stream gives a null body.
                InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
                final byte[] body = in != null ? readFully(in) : null;
                deliver(() -> callback.onResponse(body, code, headers, false, false));
            }
            connection.disconnect();
        } catch (final Exception e) {
            // If the thread was interrupted, the failure is reported as onCanceled instead of
            // onError.
            if (Thread.currentThread().isInterrupted()) {
                deliver(callback::onCanceled);
            } else {
                deliver(() -> callback.onError(e));
            }
        }
    }

    /**
     * An explicit method wins; otherwise the request is POST when it has a body and GET when it
     * has none.
     */
    private static String getMethod(HttpRequestOptions options) {
        if (options.method != null) {
            return options.method;
        }
        return options.body != null ? "POST" : "GET";
    }

    private static HttpURLConnection open(URL url, String method, HttpRequestOptions options, String etag) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(options.useCache);

        // HttpURLConnection rejects PATCH as a request method, so the request goes out as POST
        // with the real method in an override header.
        if ("PATCH".equals(method)) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", method);
        } else {
            connection.setRequestMethod(method);
        }

        Map<String, String> headerMap = HttpStatus.buildHeaderMap(options);
        if (headerMap != null) {
            for (Map.Entry<String, String> header : headerMap.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Set after the built headers, so these values replace any header of the same name from
        // buildHeaderMap.
        if (options.contentType != null) {
            connection.setRequestProperty("Content-Type", options.contentType);
        }
        if (options.forceRefresh || options.invalidateCache) {
            connection.setRequestProperty("Cache-Control", "no-cache");
        }
        if (etag != null) {
            connection.setRequestProperty("If-None-Match", etag);
        }

        // The body is written while the connection opens, before fetch calls getResponseCode,
        // which can only read a reply once the request is sent.
        if (options.body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(options.body);
            out.close();
        }
        return connection;
    }

    private static boolean isRedirect(int status) {
        // Matches 3xx except 304, which fetch handles as not modified.
        return status >= HttpURLConnection.HTTP_MULT_CHOICE && status < HttpURLConnection.HTTP_BAD_REQUEST && status != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    private static URL resolve(URL base, String location) {
        try {
            URL next = new URL(base, location);
            return "http".equals(next.getProtocol()) || "https".equals(next.getProtocol()) ? next : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static InputStream openLocal(String path) throws IOException {
        if (PathUtils.isAbsolutePath(path)) {
            return new FileInputStream(path);
        }
        return TheChurchApp.getAppContext().getAssets().open(NetworkUtils.resolvePath(path));
    }

    private static Map<String, String> newHeaderMap() {
        // Case-insensitive keys let callers find "Content-Type" whatever case the server used.
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    private static Map<String, String> readHeaders(HttpURLConnection connection) {
        Map<String, String> headers = newHeaderMap();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection files the status line under a null key, which is skipped here.
            // Repeated headers are joined with ", ", so two Vary values become "Accept, Origin".
            if (field.getKey() != null && !field.getValue().isEmpty()) {
                headers.put(field.getKey(), String.join(", ", field.getValue()));
            }
        }
        return headers;
    }

    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Closes the stream for the caller, error streams included.
        in.close();
        return out.toByteArray();
    }
}
