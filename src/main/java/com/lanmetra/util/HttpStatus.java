package com.lanmetra.util;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;

import com.lanmetra.util.http.HttpHeader;
import com.lanmetra.util.http.HttpRequestOptions;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds one shared, process-wide header list. Every access locks on that list, and putHeader keeps
 * header names unique in it by replacing any entry with the same name.
 */
public class HttpStatus {
    // Overall list of headers
    private static List<HttpHeader> headers = new LinkedList<>();

    /**
     * Apply HttpHeaders to a URLConnection.
     * 
     * @param headers
     *            List of headers to apply.
     * @param uc
     *            URLConnection to apply the headers to.
     */
    public static void applyHeaders(List<HttpHeader> headers, URLConnection uc) {
        if (uc != null && headers != null) {
            // Locks the list that was passed in. When that is the shared list, putHeader and
            // addHeader wait until all headers are set on the connection.
            synchronized (headers) {
                for (HttpHeader header : headers) {
                    uc.setRequestProperty(header.getName(), header.getValue());
                }
            }
        }
    }

    /**
     * Add a header to the headers list to be applied to the next request.
     * 
     * @param header
     *            Header to add.
     */
    public static void addHeader(HttpHeader header) {
        synchronized (headers) {
            headers.add(header);
        }
    }

    /**
     * Get a copy of the current headers that should be applied to the next request.
     * 
     * @return Copy of current headers list.
     */
    public static List<HttpHeader> getHeaders() {
        ArrayList<HttpHeader> headerCopy = new ArrayList<>();
        synchronized (headers) {
            if (headers != null && headers.size() > 0) {
                for (HttpHeader header : headers) {
                    // Each entry is copied as well, so callers can't change headers in the shared
                    // list through the returned objects.
                    headerCopy.add(new HttpHeader(header.getName(), header.getValue()));
                }
            }
        }
        return headerCopy;
    }

    /**
     * Appends the session headers and the connectivity state to a list of Pairs.
     * 
     * @param params List to be appended to.
     */
    public static void appendSessionHeaders(final List<Pair<String, String>> params)
    {
        // Refreshes first so the session id, app keys and launch count are current rather than
        // whatever the last caller stored.
        refreshSessionHeaders();
        synchronized (headers)
        {
            for (HttpHeader header : headers)
            {
                params.add(Pair.create(header.getName(), header.getValue()));
            }
        }

        // Added after the lock is released. Connectivity is read live and never stored in the
        // shared list.
        params.add(Pair.create("connectivity", NetworkUtils.getNetworkType()));
    }

    public static String urlEncode(final String input)
    {
        String output = input;
        try
        {
            // Form encoding, so a space becomes "+" and "/" becomes "%2F". If the charset were
            // rejected, the raw input would be returned unencoded.
            output = URLEncoder.encode(input, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("NetworkUtil", e.toString());
        }
        return output;
    }

    public static String getSafePath(Uri uri) {
        if (uri == null) return null;
        return PathUtils.sanitize(uri.getPath());
    }

    public static Map<String, String> getHeaderMap() {
        return HttpStatus.buildHeaderMap(null);
    }

    public static Map<String, String> buildHeaderMap(HttpRequestOptions options) {

        // add standard headers first
        refreshSessionHeaders();

        // Stays null only if the shared list is empty and options add nothing, so callers must
        // handle a null map.
        Map<String, String> headerMap = null;
        synchronized (headers) {
            if (headers != null && headers.size() > 0) {
                headerMap = new HashMap<>();
                for (HttpHeader header : headers) {
                    headerMap.put(header.getName(), header.getValue());
                }
            }
        }

        // now add any supplementary headers specific to this request
        if (options != null && options.headers != null && options.headers.size() > 0) {
            if (headerMap == null) {
                headerMap = new HashMap<>();
            }

            // Later puts win. Request headers override session headers of the same name, and
            // options.params, added last, override both.
            Iterator iterator = options.headers.iterator();
            while (iterator.hasNext()) {
                HttpHeader httpHeader = (HttpHeader) iterator.next();
                headerMap.put(httpHeader.getName(), httpHeader.getValue());
            }
        }
        if (options != null && options.params != null) {
            if (headerMap == null) {
                headerMap = new HashMap<>();
            }
            headerMap.putAll(options.params);
        }

        return headerMap;
    }

    /**
     * Determine if an HTTP status code is an error code (400 or above).
     * 
     * @param statusCode
     * @return True if status is 400 or above.
     */
    public static boolean isClientError(int statusCode)
    {
        // Also true for 5xx server errors, not only 4xx.
        return statusCode >= 400;
    }

    /**
     * Determine if an HTTP status code is due to an authentication failure.
     *
     * @param statusCode
     * @return True if the status is an authentication failure.
     */
    public static boolean isAuthError(int statusCode)
    {
        return statusCode == 401 || statusCode == 403;
    }

    public static boolean isSapScheme(Uri uri) {
        // Scheme and host must both match exactly. A null uri is never a match.
        return uri != null
                && "sap3dd475".equals(uri.getScheme())
                && "sap".equals(uri.getHost());
    }

    public static boolean isLanmetraScheme(Uri uri) {
        return uri != null
                && "lanmetra".equals(uri.getScheme())
                && "sap".equals(uri.getHost());
    }

    public static HashMap<String, String> parseQueryParams(String uriString) {

        Uri uri = StringUtils.parseUri("NetworkUtil", uriString);

        HashMap<String, String> params = new HashMap<>();

        Set<String> queryParameterNames = null;
        // A non-hierarchical Uri makes getQueryParameterNames throw. That case and a parse failure
        // both yield an empty map, never null.
        try {
            if (uri != null) {
                queryParameterNames = uri.getQueryParameterNames();
            }
        } catch (Exception ex) {
        }
        if (queryParameterNames != null) {
            for (String name: queryParameterNames) {
                // For a name repeated in the query, only its first value is kept.
                params.put(name, uri.getQueryParameter(name));
            }
        }
        return params;
    }

    public static String queryToJson(String queryUri) {
        HashMap<String, String> params = parseQueryParams(queryUri);
        Gson gson = new GsonBuilder().create();
        // Always a JSON object. A query with no parameters gives "{}".
        return gson.toJson(params);
    }

    public static void disconnectAsync(final HttpURLConnection urlConnection) {
        if(urlConnection == null){
            return;
        }

        // start a looper thread to create a Handler
        HandlerThread disconnectThread = new HandlerThread("disconnectAsync");
        disconnectThread.start();
        new Handler(disconnectThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (urlConnection != null){
                    urlConnection.disconnect();
                }
                if (Looper.myLooper() != null) {
                    // This runs on disconnectThread, so it quits that thread's own looper and lets
                    // the thread end. Without it, each call would leave a thread alive.
                    Looper.myLooper().quit();
                }
            }
        });
    }

    /**
     * putHeader replaces by name, so repeated calls keep one entry per header instead of piling up
     * duplicates.
     */
    public static void refreshSessionHeaders(){
        putHeader(new HttpHeader("sap-active-appkey", ApplicationInstance.getCurrentInstance().getAppKey()));
        putHeader(new HttpHeader("sap-root-appkey", ApplicationInstance.getRootInstance().getAppKey()));
        // Locale.US keeps the count in ASCII digits whatever the device locale.
        putHeader(new HttpHeader("sap-launch-count", String.format(Locale.US, "%d",  TheChurchApp.getLaunchCount())));
        putHeader(new HttpHeader("sap-session-id", ApplicationInstance.getCurrentInstance().getSessionId()));
    }

    public static void putHeader(HttpHeader header){
        if(headers == null || header == null){
            return;
        }

        synchronized (headers){
            // Only the first match is removed. The break is required because removing from the
            // list and then continuing the for-each would throw ConcurrentModificationException.
            // Name matching is case-sensitive.
            for (HttpHeader existingHeader : headers){
                if (existingHeader.getName().equals(header.getName())){
                    headers.remove(existingHeader);
                    break;
                }
            }
            // Appends at the end, so a replaced header moves to the end of the order. The nested
            // lock on the same list is reentrant.
            HttpStatus.addHeader(header);
        }
    }
}
