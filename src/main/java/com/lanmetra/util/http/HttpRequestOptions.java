/*
 * Mutable per-request settings read by Downloader. useCache and track start as true, and every
 * other field starts as false or null.
 */
package com.lanmetra.util.http;

import java.util.List;
import java.util.Map;

/**
 * Options for one request made by a {@link Downloader}.
 */
public class HttpRequestOptions {
    public String method;
    public List<HttpHeader> headers;
    public String contentType;
    public byte[] body;
    public Map<String, String> params;
    public String cacheKey;
    public boolean useCache = true;
    public boolean forceRefresh;
    public boolean invalidateCache;
    public boolean track = true;
    public boolean isLocal;

    /**
     * True only when caching is enabled and no invalidation is requested.
     */
    public boolean isCacheable() {
        return useCache && !invalidateCache;
    }
}
