/*
 * Wraps the Google Cast framework in static methods. It looks up the shared CastContext lazily,
 * adds the cast button to a menu, builds and sends media load requests, and reads playback state
 * from the connected session's RemoteMediaClient. Static fields hold the last media sent, and
 * CastListener clears them when a session ends or is suspended. Callers register a CastListener
 * with addListener to get session changes and receiver status, which the listener filters and
 * forwards to a CastClient. Most readers return null, 0, false or PLAYER_STATE_UNKNOWN when Cast
 * is unavailable or no session is connected.
 */
package com.lanmetra.util.cast;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.util.SharingData;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.Locale;

/**
 * Google Cast helper: the cast button, loading media on the receiver and reading the receiver's state.
 */
public class PlaybackUtils {

    private static final String TAG = "PlaybackUtils";

    /**
     * Cached after the first successful lookup. If the lookup fails it stays null and is retried
     * on the next call.
     */
    private static CastContext castContext = null;
    /**
     * The metadata passed to the last castMedia call, returned by getCurrentPlayback and cleared
     * when the session goes inactive.
     */
    private static CastMediaMetadata currentPlayback = null;
    /**
     * The URL from the last castMedia call. With includePending, isRemoteMedia matches it before
     * the receiver reports the media as loaded.
     */
    private static String pendingUrl = null;

    /**
     * Player that follows the cast session and the receiver's state.
     */
    public interface CastClient {
        /**
         * true when a session starts or resumes; false when it ends or is suspended.
         */
        void onCastingChanged(boolean casting);
        /**
         * changed tells whether the state differs from the one this listener saw in its previous
         * status update.
         */
        void onRemotePlayerStateChanged(int playerState, boolean changed);
        void onRemoteError();
        /**
         * When this returns false, status updates are not forwarded, though the listener still
         * records the state.
         */
        boolean isRemoteItem();
    }

    /**
     * Forwards session and receiver status changes to a {@link CastClient}.
     */
    public static class CastListener extends RemoteMediaClient.Callback implements SessionManagerListener<CastSession> {

        private final CastClient client;
        /**
         * The state from the previous status update, used to compute the changed flag; it is reset
         * to unknown when the session goes inactive.
         */
        private int playerState = MediaStatus.PLAYER_STATE_UNKNOWN;

        public CastListener(CastClient client) {
            this.client = client;
        }

        /**
         * The callback is removed before it is added again, so repeated start or resume events, or
         * an earlier addListener, don't stack registrations.
         */
        private void onSessionActive(CastSession session) {
            if (session.getRemoteMediaClient() != null) {
                session.getRemoteMediaClient().unregisterCallback(this);
                session.getRemoteMediaClient().registerCallback(this);
            }
            client.onCastingChanged(true);
        }

        private void onSessionInactive(CastSession session) {
            if (session.getRemoteMediaClient() != null) {
                session.getRemoteMediaClient().unregisterCallback(this);
            }
            // Clears the shared last-sent media, so isRemoteMedia and getCurrentPlayback stop
            // reporting it once the session has ended or been suspended.
            pendingUrl = null;
            currentPlayback = null;
            playerState = MediaStatus.PLAYER_STATE_UNKNOWN;
            client.onCastingChanged(false);
        }

        @Override
        public void onStatusUpdated() {
            // The state is stored before the isRemoteItem check, so the changed flag compares
            // against the previous update even when that update was not forwarded.
            int state = getRemotePlayerState();
            boolean changed = state != playerState;
            playerState = state;
            if (!client.isRemoteItem()) {
                return;
            }
            MediaStatus status = getMediaStatus();
            // An idle receiver whose idle reason is an error goes to onRemoteError. Any other
            // state, including idle for another reason, goes to onRemotePlayerStateChanged.
            if (state == MediaStatus.PLAYER_STATE_IDLE && status != null && status.getIdleReason() == MediaStatus.IDLE_REASON_ERROR) {
                client.onRemoteError();
            } else {
                client.onRemotePlayerStateChanged(state, changed);
            }
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            onSessionActive(session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            onSessionActive(session);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            onSessionInactive(session);
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            onSessionInactive(session);
        }

        /**
         * Only settled events are handled: sessions that start, resume, end or are suspended.
         * Starting, ending, resuming and failed attempts do nothing.
         */
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }
    }

    /**
     * Does the CastContext lookup early; a failure is only logged.
     */
    public static void initialize() {
        getCastContext();
    }

    private static CastContext getCastContext() {
        if (castContext == null) {
            try {
                // getSharedInstance throws when the Cast framework can't be set up. The exception
                // is logged and castContext stays null, so callers see Cast as unavailable.
                castContext = CastContext.getSharedInstance(TheChurchApp.getAppContext());
            } catch (Exception e) {
                Log.w(TAG, "Cast is not available: " + e.getMessage());
            }
        }
        return castContext;
    }

    private static CastSession getSession() {
        CastContext context = getCastContext();
        // Returns the current session whether or not it is connected.
        return context != null ? context.getSessionManager().getCurrentCastSession() : null;
    }

    private static RemoteMediaClient getRemoteMediaClient() {
        CastSession session = getSession();
        // A session that exists but isn't connected yields null, so the playback methods below do
        // nothing in that state.
        return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
    }

    public static boolean isCastAvailable() {
        return getCastContext() != null;
    }

    public static boolean isCasting() {
        CastSession session = getSession();
        return session != null && session.isConnected();
    }

    /**
     * Registers for session events, and also for receiver status if a session is already
     * connected, because onSessionActive only registers on a later start or resume.
     */
    public static void addListener(CastListener listener) {
        CastContext context = getCastContext();
        if (context == null) {
            return;
        }
        context.getSessionManager().addSessionManagerListener(listener, CastSession.class);
        RemoteMediaClient remote = getRemoteMediaClient();
        if (remote != null) {
            remote.registerCallback(listener);
        }
    }

    /**
     * Mirrors addListener: removes the session listener, and the status callback too while a
     * session is connected.
     */
    public static void removeListener(CastListener listener) {
        CastContext context = getCastContext();
        if (context == null) {
            return;
        }
        context.getSessionManager().removeSessionManagerListener(listener, CastSession.class);
        RemoteMediaClient remote = getRemoteMediaClient();
        if (remote != null) {
            remote.unregisterCallback(listener);
        }
    }

    public static void setupMediaRouteButton(Menu menu, Context context) {
        CastContext castContext = getCastContext();
        if (castContext == null) {
            return;
        }
        // The item's title is the media router's content description and it always shows as an
        // action. The provider draws the cast button and limits discovery to the CastContext's
        // merged route selector.
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, androidx.mediarouter.R.string.mr_button_content_description);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        TintableMediaRouteActionProvider provider = new TintableMediaRouteActionProvider(context);
        provider.setRouteSelector(castContext.getMergedSelector());
        MenuItemCompat.setActionProvider(item, provider);
    }

    /**
     * Puts the title, subtitle and at most one image into Cast metadata and guesses a MIME type
     * from the media item's format. It also packs the id, the play id and serialized sharing data
     * into custom data for the receiver.
     */
    public static CastMediaMetadata createCastMetadata(int mediaType, String id, String title, String subtitle, MediaSet media,
                                                       ImageSet images, PlayTrackingData trackingData, SharingData sharingData) {
        MediaMetadata metadata = new MediaMetadata(mediaType);
        if (title != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, title);
        }
        if (subtitle != null) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        }
        // When images is null or yields no URL, the metadata carries no image.
        URL imageUrl = images != null ? images.getOptimalUrl(-1, 0, null) : null;
        if (imageUrl != null) {
            metadata.addImage(new WebImage(Uri.parse(imageUrl.toString())));
        }

        // Only MEDIA_TYPE_MOVIE picks the video item; every other type uses the audio item.
        boolean video = mediaType == MediaMetadata.MEDIA_TYPE_MOVIE;
        MediaSet.MediaItem item = media == null ? null : video ? media.getVideoMediaItem() : media.getAudioMediaItem();
        // The format name is lowercased, with underscores removed, and looked up as a file
        // extension, so a name like MP4 becomes "mp4". A missing item or format, or an unknown
        // extension, falls back to video/mp4 or audio/mpeg.
        String contentType = item != null && item.format != null
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.format.name().replace("_", "").toLowerCase(Locale.US)) : null;
        if (contentType == null) {
            contentType = video ? "video/mp4" : "audio/mpeg";
        }

        JSONObject customData = new JSONObject();
        try {
            // In org.json, put with a null value removes the key, so a missing playId or
            // sharingData is left out rather than sent as null.
            customData.put("id", id);
            customData.put("playId", trackingData != null ? trackingData.playId : null);
            customData.put("sharingData", sharingData != null ? SharingData.serialize(sharingData) : null);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to build cast custom data", e);
        }
        // If building the JSON fails, the custom data keeps whatever keys were added before the
        // failure.
        return new CastMediaMetadata(metadata, contentType, customData);
    }

    public static void castMedia(String url, CastMediaMetadata castMetadata, boolean autoplay, int position) {
        RemoteMediaClient remote = getRemoteMediaClient();
        if (remote == null || url == null) {
            return;
        }
        // The URL and metadata are stored before the load request, so isRemoteMedia(url, true)
        // matches at once while the receiver is still loading; castMetadata must be non-null.
        pendingUrl = url;
        currentPlayback = castMetadata;
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(castMetadata.contentType)
                .setMetadata(castMetadata.metadata)
                .setCustomData(castMetadata.customData)
                .build();
        // Buffered (not live) stream starting at position in ms, with negative values clamped to
        // 0.
        remote.load(new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(autoplay)
                .setCurrentTime(Math.max(position, 0))
                .build());
    }

    /**
     * Whether the URL is the media loaded on the receiver, or, with includePending, the one last sent to it.
     */
    public static boolean isRemoteMedia(String url, boolean includePending) {
        // A null URL never matches, even if pendingUrl is null.
        if (url == null) {
            return false;
        }
        RemoteMediaClient remote = getRemoteMediaClient();
        MediaInfo mediaInfo = remote != null ? remote.getMediaInfo() : null;
        // The loaded media matches on its content id. pendingUrl counts only with includePending
        // and stays set until the session goes inactive, even with no connected session.
        return (mediaInfo != null && url.equals(mediaInfo.getContentId())) || (includePending && url.equals(pendingUrl));
    }

    public static NavigationHandler getCurrentMediaHandler() {
        RemoteMediaClient remote = getRemoteMediaClient();
        // Any media loaded on the receiver yields the handler PlaylistHandler builds for its
        // loaded playlist; the media is not compared with that playlist.
        return remote != null && remote.getMediaInfo() != null ? PlaylistHandler.createHandlerForLoadedPlaylist() : null;
    }

    public static String getFallbackPlayId() {
        RemoteMediaClient remote = getRemoteMediaClient();
        MediaInfo mediaInfo = remote != null ? remote.getMediaInfo() : null;
        JSONObject customData = mediaInfo != null ? mediaInfo.getCustomData() : null;
        // Reads back the playId that createCastMetadata put into custom data; null when no media
        // is loaded or the key is absent.
        return customData != null ? customData.optString("playId", null) : null;
    }

    public static CastMediaMetadata getCurrentPlayback() {
        // Kept from the last castMedia call in this process, not read from the receiver; null
        // after the session goes inactive.
        return currentPlayback;
    }

    public static MediaStatus getMediaStatus() {
        RemoteMediaClient remote = getRemoteMediaClient();
        return remote != null ? remote.getMediaStatus() : null;
    }

    public static int getRemotePlayerState() {
        RemoteMediaClient remote = getRemoteMediaClient();
        return remote != null ? remote.getPlayerState() : MediaStatus.PLAYER_STATE_UNKNOWN;
    }

    public static boolean hasCapability(int capability) {
        CastSession session = getSession();
        // Checks the device of the current session even if that session isn't connected yet.
        return session != null && session.getCastDevice() != null && session.getCastDevice().hasCapability(capability);
    }

    public static boolean isPlaying() {
        RemoteMediaClient remote = getRemoteMediaClient();
        return remote != null && remote.isPlaying();
    }

    public static int getDuration() {
        RemoteMediaClient remote = getRemoteMediaClient();
        // The stream duration in ms, narrowed from long to int; 0 without a connected session.
        return remote != null ? (int) remote.getStreamDuration() : 0;
    }

    public static int getPosition() {
        RemoteMediaClient remote = getRemoteMediaClient();
        // The Cast client's estimate of the current position in ms, narrowed to int; 0 without a
        // connected session.
        return remote != null ? (int) remote.getApproximateStreamPosition() : 0;
    }

    public static void seekTo(int position) {
        RemoteMediaClient remote = getRemoteMediaClient();
        if (remote != null) {
            // position is in ms; no request is sent without a connected session.
            remote.seek(position);
        }
    }

    public static void pause() {
        RemoteMediaClient remote = getRemoteMediaClient();
        if (remote != null) {
            // Without a connected session this does nothing.
            remote.pause();
        }
    }

    public static void stop() {
        RemoteMediaClient remote = getRemoteMediaClient();
        if (remote != null) {
            // Without a connected session this does nothing; shared fields are cleared only when
            // the session goes inactive.
            remote.stop();
        }
    }
}
