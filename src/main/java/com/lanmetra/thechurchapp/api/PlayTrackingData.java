/*
 * Identifies one playback of a playlist item with a random play id and the active media item's
 * ids, and reports play events for it to Analytics under one event name. Every event from the same
 * instance carries the same play_id.
 */
package com.lanmetra.thechurchapp.api;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.Analytics;

import java.util.HashMap;
import java.util.UUID;

/**
 * One play session of a playlist item: a play id and the analytics events reported for it.
 */
public class PlayTrackingData {

    private static final String EVENT_NAME = "media_play";

    @Expose public String playId;
    @Expose public String sapId;
    @Expose public String customId;

    public PlayTrackingData(PlaylistItem item) {
        playId = UUID.randomUUID().toString();
        sapId = item.getActiveMediaItemSapId();
        customId = item.getActiveMediaItemCustomId();
    }

    public void trackPlayPosition(int position) {
        trackEvent("position", position);
    }

    public void trackEvent(String event, long position) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("play_id", playId);
        params.put("play_event", event);
        // Positions are milliseconds turned into whole seconds, with negatives clamped to 0: 2,500
        // gives 2 and -300 gives 0. sapid and customid are added only when present.
        params.put("position_sec", (int) (Math.max(position, 0) / 1000));
        if (sapId != null) {
            params.put("sapid", sapId);
        }
        if (customId != null) {
            params.put("customid", customId);
        }
        Analytics.INSTANCE.logEvent(EVENT_NAME, params);
    }
}
