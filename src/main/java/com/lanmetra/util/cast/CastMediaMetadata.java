package com.lanmetra.util.cast;

import com.google.android.gms.cast.MediaMetadata;

import org.json.JSONObject;

/**
 * What the Cast receiver gets along with a media URL: its metadata, content type and custom data.
 */
public class CastMediaMetadata {

    public final MediaMetadata metadata;
    public final String contentType;
    public final JSONObject customData;

    public CastMediaMetadata(MediaMetadata metadata, String contentType, JSONObject customData) {
        this.metadata = metadata;
        this.contentType = contentType;
        this.customData = customData;
    }

    public int getType() {
        return metadata.getMediaType();
    }
}
