package com.lanmetra.util.http;

import java.util.Map;

/**
 * Receives the outcome of a {@link Downloader} request; implementors override only what they need.
 */
public interface FeedResponseCallback {
    default void onResponse(byte[] body, int status, Map<String, String> headers, boolean fromCache, boolean refreshing) {
    }

    default void onNotModified(byte[] body, Map<String, String> headers) {
    }

    default void onError(Exception e) {
    }

    default void onError(String location) {
    }

    default void onCanceled() {
    }
}
