/*
 * Receives one feed download's outcome: loaded text with status and headers, an error, or
 * not-modified data.
 */
package com.lanmetra.thechurchapp.api;

import java.util.Map;

/**
 * Callback for text feed downloads.
 */
public interface FeedListener {
    void FeedLoaded(String data, int statusCode, Map<String, String> headers, boolean fetchedFromServer);

    void FeedLoadError(Exception exception);

    void FeedNotModified(String data, Map<String, String> headers);
}
