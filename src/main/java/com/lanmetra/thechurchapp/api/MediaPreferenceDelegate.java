package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.MediaSet;

/**
 * Lets the player tell a MediaSet whether it plays locally, which puts HLS ahead of MP4.
 */
public interface MediaPreferenceDelegate {
    boolean isLocalPlaybackPreferred(MediaSet mediaSet);
}
