/*
 * Coordinates one shared media player for the app. It holds the playlist and current index, builds
 * an ExoPlayer source for the current item or hands playback to a cast session, and mirrors state
 * to a bound playback service, the media session, a legacy remote-control client and registered
 * listeners. Callers load items through loadPlaylist, which prepares the current item.
 * startPlayback then restores any saved position and prepares the player, and player or cast
 * callbacks move the state through Preparing, Prepared, Started, Paused, Seeking and
 * PlaybackCompleted. A self-rescheduling runnable publishes position once a second while playing
 * and saves state to preferences every ten seconds. Repeat mode, shuffle, playback speed and the
 * last playlist persist in shared preferences, and releaseIfIdle tears the singleton down so the
 * next getInstance builds a fresh one.
 */
package com.lanmetra.thechurchapp.media;

import android.Manifest;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.CaptioningManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.databinding.BaseObservable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.MediaPreferenceDelegate;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AudioFocusHelper;
import com.lanmetra.util.BitmapUtils;
import com.lanmetra.util.CommonUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.cast.PlaybackUtils;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.gms.cast.MediaStatus;

/**
 * Acts as audio-focus controller and client, ExoPlayer listener and cast client at once, so
 * callbacks from all four sources land on the same state fields. Extending BaseObservable lets
 * data-bound views refresh whenever notifyChange is called.
 */
public class MediaPlaybackManager extends BaseObservable implements AudioFocusHelper.PlaybackController, AudioFocusHelper.FocusClient, Player.Listener, PlaybackUtils.CastClient {

    /**
     * Set by getInstance and cleared by releaseIfIdle. The static helpers test it directly, so
     * they do nothing when no manager exists instead of building one.
     */
    private static MediaPlaybackManager instance = null;
    /**
     * Unlike the per-instance map, this survives releaseIfIdle, and initialize copies it into each
     * new instance. A listener added with persisted true therefore keeps receiving events after
     * the manager is torn down and rebuilt.
     */
    private static HashMap<String, PlaybackListener> persistentListeners = new HashMap<>();
    /**
     * Key templates filled with the current app key, so each app instance keeps its own saved
     * playlist, index and video flag; for an app key "abc" this gives "abc_now_playing_playlist".
     */
    private static final String SAVED_STATE_PLAYLIST_KEY = "%s_now_playing_playlist";
    private static final String SAVED_STATE_TRACK_INDEX_KEY = "%s_now_playing_audio_track_index";
    private static final String SAVED_STATE_REQUESTS_VIDEO_KEY = "%s_media_playback_saved_state_requests_video";
    private static final String PREF_KEY_REPEAT_MODE = "AudioPlayerPrefRepeat";
    private static final String PREF_KEY_SHUFFLE = "AudioPlayerPrefShuffle";
    private static final String ERROR_COUNT_KEY = "AudioPlayerErrorCount";
    /**
     * hasTooManyErrors turns true once errorCount exceeds this, so the fourth consecutive player
     * error shows a toast instead of another automatic reset and re-prepare.
     */
    private static final int ERROR_COUNT_TO_ERROR_MESSAGE = 3;

    /**
     * Sent as the eventType extra of the local "playbackEvent" broadcast; onTracksChanged sends
     * CAPTIONS so caption controls can refresh.
     */
    public enum PlaybackEventType {
        NONE,
        CAPTIONS
    }

    /**
     * Stored by name in preferences. cycleRepeatMode moves NONE to ALL to ONE and back to NONE;
     * playNext replays the item for REPEAT_ONE and wraps to index 0 for REPEAT_ALL.
     */
    public enum RepeatMode {
        REPEAT_NONE,
        REPEAT_ONE,
        REPEAT_ALL
    }

    /**
     * Identifier of the item last started by startPlayback; selectCurrentItemByIdentifier uses it
     * to find that item again in a changed playlist.
     */
    private String nowPlayingIdentifier;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private MediaSessionConnector mediaSessionConnector;
    private DataSource.Factory mediaSourceFactory;
    private boolean casting = false;
    private PlaybackUtils.CastListener castListener = null;
    private boolean pictureInPicture = false;

    private PlaybackState playbackState;
    private List<PlaylistItem> playlist;
    public Bitmap albumArt;
    public boolean resumeOnReady;
    private boolean serviceBound;
    /**
     * Set when a pause arrives while the item is still preparing; onPrepared then stops instead of
     * moving to Prepared, and clears the flag.
     */
    private boolean prepareCanceled;
    private MediaPlaybackService playbackService;
    private AudioFocusHelper audioFocus;
    private int duration;
    private HashMap<String, PlaybackListener> listeners;
    private Handler handler;
    private boolean shuffleEnabled;
    private boolean queueVisible;
    private RepeatMode repeatMode;
    /**
     * Built by createProgressRunnable. Each call to positionUpdater.run() starts a loop that
     * reposts itself once a second for as long as isPlaying holds.
     */
    private Runnable positionUpdater;
    private boolean loading;
    private boolean nextEnabled;
    private boolean previousEnabled;
    private boolean seekEnabled;
    private long lastTrackingTime;
    /**
     * State in force when the current seek began. seekTo writes it only on the first seek of a
     * run, so repeated seeks during a scan still remember the original state, and completeSeek
     * restores from it.
     */
    private PlaybackState stateBeforeSeek;
    private ComponentName mediaButtonReceiver;
    /**
     * Position requested by the last seek; getPosition reports it while Seeking or scanning, so
     * the UI does not jump back to the player's older position.
     */
    private int seekTarget;
    /**
     * Wall-clock time in ms at which the current scan began, or 0 when not scanning; isScanning
     * tests it and computeScanAmount grows the step from it.
     */
    private long scanStartTime;
    /**
     * Permutation of playlist indices, built as the identity order by setPlaylist; shuffleIndex
     * walks it when shuffle is on, and reshuffle keeps the current index in slot 0.
     */
    private ArrayList<Integer> shuffleOrder;
    private int shuffleIndex;
    /**
     * Consecutive player errors. play and setPlaylist clear it, onPlayerError raises it and
     * saveState persists it.
     */
    private int errorCount;
    private boolean showingVideo;

    /**
     * Makes isActive true whatever the state; release clears it.
     */
    public boolean forcedActive = false;
    public boolean videoRequested = false;
    /**
     * Tells onPrepared whether to start playback. play and onPlaybackCompleted set it, pausing
     * clears it, and onCastingChanged copies whether playback was running before the switch.
     */
    public boolean resumeAfterPrepare = false;

    private int bufferedPercent;

    /**
     * Index into playlist of the current item, or -1 after setPlaylist received null or an empty
     * list.
     */
    private int playlistIndex;
    /**
     * URL handed to createMediaSource, chosen by resolveMediaUrl for the current item.
     */
    private String mediaUrl;
    /**
     * Legacy remote-control client, created lazily by updateRemoteControl and unregistered and
     * nulled while casting or when there is no item.
     */
    private RemoteControlClient remoteControl;

    /**
     * Keeps the progress loop from starting a second saveState while one is running.
     */
    private boolean savingState;
    private long lastSaveTime;

    private float playbackSpeed;

    /**
     * Position in ms to resume the current item at, or -1 for none; startPlayback fills it from
     * the item and completeSeek clears it.
     */
    private int savedPosition = -1;

    /**
     * Sets defaults only; the player, track selector and media session are built in initialize,
     * which getInstance calls after assigning instance. The no-argument Handler binds to the
     * looper of the constructing thread, and the progress loop posts to it.
     */
    private MediaPlaybackManager() {
        playbackState = PlaybackState.Idle;
        playlist = new ArrayList<>();
        resumeOnReady = false;
        playlistIndex = 0;
        bufferedPercent = 0;
        duration = -1;
        errorCount = 0;
        nowPlayingIdentifier = null;
        mediaUrl = null;
        stateBeforeSeek = playbackState;
        handler = new Handler();
        savedPosition = -1;
        prepareCanceled = false;
        serviceBound = false;
        albumArt = null;
        loading = false;
        nextEnabled = false;
        previousEnabled = false;
        seekEnabled = false;
        playbackSpeed = 1.0f;
        savingState = false;
        lastSaveTime = 0;
        scanStartTime = 0;
        lastTrackingTime = 0;
        seekTarget = 0;
        shuffleEnabled = false;
        repeatMode = RepeatMode.REPEAT_NONE;

        audioFocus = new AudioFocusHelper();
        audioFocus.setController(this);
        audioFocus.setClient(this);

        listeners = new HashMap<>();

        positionUpdater = createProgressRunnable();

        mediaButtonReceiver = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
    }

    /**
     * Builds the ExoPlayer pipeline, joins any cast session and binds the service. It runs after
     * instance is assigned because refreshCastSession calls getInstance, which would otherwise
     * build a second manager.
     */
    private void initialize() {

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(TheChurchApp.getAppContext(), trackSelectionFactory);
        // The preferred caption language starts as the default locale's language and is replaced
        // by the system captioning locale when one is set; with neither, the track selector keeps
        // its defaults.
        String subtitleLanguage = null;
        if (Locale.getDefault() != null) {
            subtitleLanguage = Locale.getDefault().getLanguage();
        }

        // check system caption preferences
        CaptioningManager captioningManager = (CaptioningManager) TheChurchApp.getAppContext().getSystemService(Context.CAPTIONING_SERVICE);
        if (captioningManager != null && captioningManager.getLocale() != null) {
            subtitleLanguage = captioningManager.getLocale().getLanguage();
        }

        if (subtitleLanguage != null) {
            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .setPreferredTextLanguage(subtitleLanguage)
                    .build());
        }
        player = new SimpleExoPlayer.Builder(TheChurchApp.getAppContext()).setTrackSelector(trackSelector).build();
        // Registering as listener routes ready, ended, error, discontinuity and track events into
        // the overrides near the end of the class.
        player.addListener(this);

        // MediaSession needs API 21; below that mediaSessionConnector stays null, and every later
        // use checks for null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            MediaSession session = new MediaSession(TheChurchApp.getAppContext(), "media_player");
            MediaSessionCompat compatSession = MediaSessionCompat.fromMediaSession(TheChurchApp.getAppContext(), session);
            mediaSessionConnector = new MediaSessionConnector(compatSession);
            mediaSessionConnector.setMediaMetadataProvider(new MetadataAdapter());
            mediaSessionConnector.setPlayer(player);
        }

        // HTTP sources get 8 s connect and read timeouts, follow redirects between http and https,
        // and send Cache-Control no-cache on each request; the default factory wraps them so file
        // and asset URIs also resolve.
        String userAgent = Util.getUserAgent(TheChurchApp.getAppContext(), "3DD475");
        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setConnectTimeoutMs(8000).setReadTimeoutMs(8000).setAllowCrossProtocolRedirects(true);
        httpDataSourceFactory.setDefaultRequestProperties(java.util.Collections.singletonMap("Cache-Control", "no-cache"));
        mediaSourceFactory = new DefaultDataSourceFactory(TheChurchApp.getAppContext(), null, httpDataSourceFactory);

        // Picks up a cast session that was already running before this manager existed.
        casting = PlaybackUtils.isCasting();
        refreshCastSession();

        bindService();

        // Restores listeners that were registered as persisted before an earlier releaseIfIdle.
        listeners.putAll(persistentListeners);
        // Preferences load before reshuffle so a saved shuffle flag applies; with the empty
        // starting playlist reshuffle does nothing, since it needs more than one item.
        loadPreferences();
        reshuffle();
    }

    /**
     * Builds and initializes the manager on the first call and again after releaseIfIdle has
     * cleared it; every static helper that calls this can therefore create a player as a side
     * effect.
     */
    public static MediaPlaybackManager getInstance() {
        if (instance == null) {
            instance = new MediaPlaybackManager();
            instance.initialize();
        }
        return instance;
    }

    /**
     * Callbacks run synchronously inside notifyListeners, on the thread that made the change.
     */
    public interface PlaybackListener {
        void onPlayerStateChanged(PlaybackState playbackState);
        void onPositionChanged(PlaylistItem nowPlayingItem, int position, int duration);
        void onLocalAudioItemDeleted(PlaylistItem nowPlayingItem, MediaPlaybackManager mediaPlaybackManager);
        void onSeekComplete(MediaPlaybackManager mediaPlaybackManager);
        void onScan(MediaPlaybackManager mediaPlaybackManager);
        void onBufferedChanged(int percent);
    }

    /**
     * Resolves the raw playlist element at playlistIndex through the playlist library; returns
     * null when the index is -1 or past the end.
     */
    public PlaylistItem getCurrentItem() {
        if (playlistIndex >= 0 && playlistIndex < playlist.size()) {
            return PlaylistLibrary.getItem(playlist.get(playlistIndex));
        }

        return null;
    }

    public String getAlbumArtSource() {
        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return null;
        }
        return item.getAlbumArtSource();
    }

    public String getColorHex() {
        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return null;
        }
        return item.getActiveColorHex();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    /**
     * Loads the artwork asynchronously. When a bitmap arrives and the client still exists,
     * editMetadata(false) adds it on top of the title and artist set earlier; a failed load leaves
     * the artwork unset.
     */
    private void updateRemoteArtwork(PlaylistItem item) {
        if (item == null) {
            return;
        }
        String imageUrl = item.getAlbumArtSource();
        if (!StringUtils.hasText(imageUrl)) {
            return;
        }

        final ArrayList<Bitmap> bitmaps = new ArrayList<>();
        ImageLoader.loadBitmaps(bitmaps, imageUrl, true, new ImageLoader.ImageLoadListener() {
            @Override
            public void onImageLoaded(ImageView imageView, boolean fromFile) {
                if (bitmaps.size() > 0) {
                    Bitmap bitmap = bitmaps.get(0);
                    if (remoteControl != null) {
                        remoteControl.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, BitmapUtils.Companion.toArtwork(bitmap)).apply();
                    }
                }
            }

            @Override
            public void onImageLoadFailed(ImageView imageView) {

            }
        });
    }

    /**
     * While casting or with no item, marks the client stopped and unregisters both the
     * media-button receiver and the client. Otherwise it registers the receiver, creates the
     * client once, marks it playing, enables previous, play, pause, stop and next, and republishes
     * title, subtitle and artwork.
     */
    private void updateRemoteControl(PlaylistItem item) {
        if (casting || item == null) {
            if (remoteControl != null) {
                setRemotePlaybackState(PlaybackState.Stopped);
                AudioManager audioManager = (AudioManager)TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                audioManager.unregisterRemoteControlClient(remoteControl);
                remoteControl = null;
            }
            return;
        }

        AudioManager audioManager = (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

        // Android 12 and later require an explicit mutability flag on a PendingIntent, hence
        // FLAG_MUTABLE there; older releases get FLAG_UPDATE_CURRENT alone.
        if (remoteControl == null) {
            Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
            i.setComponent(mediaButtonReceiver);
            int flags;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            PendingIntent pi = PendingIntent.getBroadcast(TheChurchApp.getAppContext(), 0, i, flags);
            remoteControl = new RemoteControlClient(pi);
            audioManager.registerRemoteControlClient(remoteControl);
        }

        setRemotePlaybackState(PlaybackState.Started);
        remoteControl.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
        // editMetadata(true) starts from empty metadata, so fields of the previous item do not
        // linger.
        remoteControl.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.title)
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, item.getSubtitle())
                .apply();
        updateRemoteArtwork(item);
    }

    /**
     * Maps Started, Paused and Stopped onto the client's play states and ignores other states.
     * With no client yet, a Started request creates one through updateRemoteControl, which calls
     * back here after the client exists, so the recursion stops after one level.
     */
    private void setRemotePlaybackState(PlaybackState state) {
        if (casting) {
            return;
        }
        if (remoteControl != null) {
            switch (state) {
                case Started:
                    remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    break;
                case Paused:
                    remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    break;
                case Stopped:
                    remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                    break;
                default:
                    break;
            }
        } else {
            if (state == PlaybackState.Started) {
                updateRemoteControl(getCurrentItem());
            }
        }
    }

    /**
     * For an item, loads its artwork asynchronously into albumArt and then refreshes the service
     * notification and the session metadata. A null item clears albumArt and refreshes both, but
     * only while the service is bound; items without an artwork URL change nothing.
     */
    private void loadServiceArtwork(PlaylistItem item) {

        if (item != null) {
            String imageUrl = item.getAlbumArtSource();
            if (!StringUtils.hasText(imageUrl)) {
                return;
            }

            final ArrayList<Bitmap> bitmaps = new ArrayList<>();
            ImageLoader.loadBitmaps(bitmaps, imageUrl, true, new ImageLoader.ImageLoadListener() {
                @Override
                public void onImageLoaded(ImageView imageView, boolean fromFile) {
                    if (bitmaps.size() > 0) {
                        Bitmap bitmap = bitmaps.get(0);
                        albumArt = BitmapUtils.Companion.toArtwork(bitmap);
                        if (playbackService != null) {
                            playbackService.refreshNotification();
                        }
                        refreshMediaSession();
                    }
                }

                @Override
                public void onImageLoadFailed(ImageView imageView) {

                }
            });

        } else if (playbackService != null) {
            albumArt = null;
            playbackService.refreshNotification();
            refreshMediaSession();
        }
    }

    /**
     * States in which the player has media loaded; isLiveBroadcast and isBroadcastAvailable use
     * it.
     */
    private boolean isActiveState() {
        return playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Started
                || playbackState == PlaybackState.Paused || playbackState == PlaybackState.Seeking;
    }

    private boolean isVideoItem() {
        PlaylistItem item = getCurrentItem();
        return item != null && PlaybackUtils.isRemoteMedia(item.getActiveMediaItemUrlString(), true);
    }

    private void updateServiceProgress(int drawableResId) {

        if (playbackService != null) {
            playbackService.setPlayPauseIcon(drawableResId);
        }

    }

    /**
     * Hands the item to the cast session and enters Started when the item is castable, otherwise
     * Preparing. Running positionUpdater starts the once-a-second loop, which keeps going only
     * while isPlaying holds.
     */
    private void startCastPlayback() {
        getCurrentItem().cast();
        setPlaybackState(isCurrentItemCastable() ? PlaybackState.Started : PlaybackState.Preparing);
        positionUpdater.run();
    }

    /**
     * Static so the cast layer can call it at any time; it does nothing until a manager exists and
     * cast is available. It attaches the cast listener once, refreshes the casting flag, and
     * adopts an already running castable item through resumeCast.
     */
    public static void refreshCastSession() {
        if (instance != null && PlaybackUtils.isCastAvailable()) {
            if (getInstance().castListener == null) {

                getInstance().castListener = new PlaybackUtils.CastListener(getInstance());
                PlaybackUtils.addListener(getInstance().castListener);
            }
            getInstance().casting = PlaybackUtils.isCasting();
            if (getInstance().casting && getInstance().isCurrentItemCastable()) {
                getInstance().resumeCast();
            }
        }
    }

    /**
     * Binding is asynchronous, so with no service yet it rebinds and calls play again after 100
     * ms; play repeats its state checks then, and the weak reference lets a released manager be
     * collected meanwhile. Once bound, it sets playWhenReady, enters Started, promotes the service
     * to the foreground, updates the remote client and notification icon, and starts the position
     * loop.
     */
    private void startLocalPlayback() {
        if (playbackService == null) {
            releaseService();
            bindService();

            // retry once the service is bound
            WeakReference<MediaPlaybackManager> ref = new WeakReference<>(this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ref.get() != null) {
                        ref.get().play();
                    }
                }
            }, 100);
            return;
        }

        Log.d("MediaPlayback", "mediaPlayer.start (from state = " + playbackState + ")");
        player.setPlayWhenReady(true);
        setPlaybackState(PlaybackState.Started);

        ContextCompat.startForegroundService(playbackService, new Intent(TheChurchApp.getAppContext(), MediaPlaybackService.class));

        setRemotePlaybackState(PlaybackState.Started);
        updateServiceProgress(com.lanmetra.thechurchapp.s_3DD475.R.drawable.button_notification_pause);
        // savedPosition stays above 0 until completeSeek runs, so a start that arrives before the
        // resume seek finished issues that seek again.
        if (savedPosition > 0) {
            seekTo(savedPosition);
        }
        positionUpdater.run();
    }

    public static void addListener(PlaybackListener listener) {
        addListenerPersisted(listener, false);
    }

    /**
     * Listeners are keyed by class name plus hashCode, so adding the same object twice keeps one
     * entry; persisted true also stores it in the static map that outlives releaseIfIdle. Null is
     * ignored.
     */
    public static void addListenerPersisted(PlaybackListener listener, boolean persisted) {
        if (listener == null) {
            return;
        }
        String key = listener.getClass().toString() + Integer.toString(listener.hashCode());
        if (!getInstance().listeners.containsKey(key)) {
            getInstance().listeners.put(key, listener);
        }
        if (persisted && !persistentListeners.containsKey(key)) {
            persistentListeners.put(key, listener);
        }
    }

    /**
     * Uses the same key as addListenerPersisted and removes from both maps; checking instance
     * first keeps removal from creating a manager.
     */
    public static void removeListener(PlaybackListener listener) {
        if (listener == null) {
            return;
        }
        String key = listener.getClass().toString() + Integer.toString(listener.hashCode());
        if (instance != null && getInstance().listeners.containsKey(key)) {
            getInstance().listeners.remove(key);
        }
        if (persistentListeners.containsKey(key)) {
            persistentListeners.remove(key);
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. playbackService is set later in
     * onServiceConnected, so it is still null right after this returns, which is why
     * startLocalPlayback retries.
     */
    private void bindService() {
        if (playbackService == null) {
            Context context = TheChurchApp.getAppContext();
            context.bindService(new Intent(context, MediaPlaybackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Keeps playbackService and serviceBound in step with the binding; a disconnect nulls the
     * service so the next local start rebinds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playbackService = ((MediaPlaybackService.LocalBinder) service).getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playbackService = null;
            serviceBound = false;
        }
    };

    /**
     * Removes the notification, stops the service, unbinds when bound, and drops the legacy
     * remote-control client through updateRemoteControl(null).
     */
    private void releaseService() {
        if (playbackService != null) {
            playbackService.removeNotification();
            playbackService.stopSelf();
        }
        if (serviceBound) {
            TheChurchApp.getAppContext().unbindService(instance.serviceConnection);
            serviceBound = false;
        }
        updateRemoteControl(null);
    }

    /**
     * Makes the connector query MetadataAdapter again, so new duration, artwork or title values
     * reach the session.
     */
    public void refreshMediaSession() {
        if (mediaSessionConnector != null) {
            mediaSessionConnector.invalidateMediaSessionMetadata();
        }
    }

    /**
     * Picks the ExoPlayer source type from the last path segment of mediaUrl, so a segment ending
     * in .mpd gives DASH and one ending in .m3u8 gives HLS. A missing or unrecognised segment
     * falls back to progressive, unless the item declares the M3U8 format, which forces HLS. Any
     * other value throws. Completed downloads played as audio are parsed again from a URL-encoded
     * form of the path.
     */
    private MediaSource createMediaSource() {
        Uri uri = Uri.parse(mediaUrl);

        String lastUrlSegment = uri.getLastPathSegment();

        // 0 = DASH, 1 = SmoothStreaming, 2 = HLS, C.CONTENT_TYPE_OTHER = other
        int streamType;
        if (StringUtils.hasText(lastUrlSegment)) {
            streamType = Util.inferContentType(lastUrlSegment);
        } else {
            streamType = C.CONTENT_TYPE_OTHER;
        }
        if (streamType == C.CONTENT_TYPE_OTHER && getCurrentItem().getActiveMediaItemFormat() == MediaSet.MediaFormat.M3U8) {
            streamType = 2;
        }
        if (!videoRequested && getCurrentItem().isDownloadComplete()) {
            uri = Uri.parse(HttpStatus.urlEncode(mediaUrl));
        }
        MediaSource mediaSource;

        switch (streamType) {
            case C.CONTENT_TYPE_DASH:
                mediaSource = new DashMediaSource.Factory(mediaSourceFactory).createMediaSource(MediaItem.fromUri(uri));
                break;
            case C.CONTENT_TYPE_SS:
                mediaSource = new SsMediaSource.Factory(mediaSourceFactory).createMediaSource(MediaItem.fromUri(uri));
                break;
            case C.CONTENT_TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(mediaSourceFactory).createMediaSource(MediaItem.fromUri(uri));
                break;
            case C.CONTENT_TYPE_OTHER:
                mediaSource = new ProgressiveMediaSource.Factory(mediaSourceFactory).createMediaSource(MediaItem.fromUri(uri));
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + streamType);
        }

        return mediaSource;
    }

    /**
     * RepeatMode.valueOf needs the exact constant name; savePreferences writes toString, which for
     * this enum is that name, so the stored value reads back.
     */
    private void loadPreferences() {
        SharedPreferences prefs = TheChurchApp.getDefaultPreferences();

        repeatMode = RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, RepeatMode.REPEAT_NONE.name()));

        shuffleEnabled = prefs.getBoolean(PREF_KEY_SHUFFLE, false);
    }

    /**
     * commit writes synchronously, so the values are on disk before this returns.
     */
    private void savePreferences() {
        SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
        SharedPreferences.Editor e = prefs.edit();

        e.putString(PREF_KEY_REPEAT_MODE, repeatMode.toString());
        e.putBoolean(PREF_KEY_SHUFFLE, shuffleEnabled);
        e.commit();
    }
    /**
     * Creates the item's tracking session on first use, reports lastPlayedPosition to it and
     * restarts the five-minute tracking interval.
     */
    private void trackPlayPosition(PlaylistItem item) {
        if (item.playTrackingData == null) {
            item.playTrackingData = new PlayTrackingData(item);
        }
        item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);
        lastTrackingTime = System.currentTimeMillis();
    }

    /**
     * Reads the saved speed with 1 as default; setPlaybackSpeed changes the player only when the
     * value differs from the current speed.
     */
    private void loadPlaybackSpeed() {
        SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
        float playbackSpeed = prefs.getFloat("media_playback_speed", 1f);
        setPlaybackSpeed(playbackSpeed);
    }

    /**
     * Writes the duration in seconds into every media variant of the item, so 125000 ms becomes
     * 125.0, records the position as the item's lastPlayedPosition, then notifies listeners. An
     * item with no active media item is skipped.
     */
    private void notifyPositionChanged(final PlaylistItem item) {
        if (item == null || item.getActiveMediaItem() == null) {
            return;
        }

        final int position = getPosition();
        final int duration = getDuration();

        for (MediaSet.MediaItem mediaItem : item.media) {
            mediaItem.duration = ((float)duration / 1000f);
        }

        item.lastPlayedPosition = position;

        notifyListeners(new ListenerNotifier() {
            @Override
            public void notify(PlaybackListener listener) {
                listener.onPositionChanged(item, position, duration);
            }
        });
    }

    /**
     * The loop ends on the first tick where isPlaying is false, so pausing, stopping and
     * completion end it, and each path that starts playback runs positionUpdater again. The weak
     * reference lets a released manager be collected even while a post is pending.
     */
    private Runnable createProgressRunnable() {
        final WeakReference<MediaPlaybackManager> ref = new WeakReference<>(this);
        return new Runnable() {
            @Override
            public void run() {
                if (ref.get() == null) {
                    return;
                }
                MediaPlaybackManager manager = ref.get();
                if (isPlaying()) {
                    PlaylistItem item = manager.getCurrentItem();
                    if (item != null) {
                        refreshDuration();

                        notifyPositionChanged(item);

                        // Buffered progress is forwarded only when the percentage moved, so
                        // listeners hear no repeats.
                        if (manager.player.getBufferedPercentage() != manager.bufferedPercent) {
                            manager.setBufferedPercent(manager.player.getBufferedPercentage());
                        }

                        // save state every ten seconds
                        if (!manager.savingState && System.currentTimeMillis() > manager.lastSaveTime + 10000) {
                            Log.d("MediaPlayback", "Saving media playback state at position: " + item.lastPlayedPosition);
                            manager.saveState();
                        }

                        // track play position every 5 minutes
                        if (!manager.casting && System.currentTimeMillis() > manager.lastTrackingTime + 5 * 60 * 1000) {
                            manager.trackPlayPosition(item);
                        }
                    }
                    manager.handler.postDelayed(this, 1000);
                }
            }
        };
    }

    /**
     * Keeps the playlist only while playback is active and the list is non-empty; otherwise it
     * writes index -1, serializes a null playlist and removes the item's own saved state. The
     * playlist JSON is Base64-encoded, and the video flag, error count and sharing data are saved
     * alongside. Nothing is written for an empty playlist unless errors passed the limit.
     */
    private void saveState() {
        savingState = true;
        lastSaveTime = System.currentTimeMillis();
        boolean keepPlaylist = isActive() && playlist.size() > 0;
        if (playlist.size() > 0 || hasTooManyErrors()) {
            PlaylistItem item = getCurrentItem();
            if (item != null) {
                if (keepPlaylist) {
                    item.saveState();
                } else {
                    item.removeSavedState();
                }
            }
            String appKey = ApplicationInstance.getCurrentInstance().getAppKey();
            String encodedPlaylist = Base64.encodeToString(PlaylistUtil.playlistToJson(keepPlaylist ? playlist : null).getBytes(), Base64.DEFAULT);
            SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
            editor.putInt(String.format(SAVED_STATE_TRACK_INDEX_KEY, appKey), keepPlaylist ? playlistIndex : -1);
            editor.putBoolean(String.format(SAVED_STATE_REQUESTS_VIDEO_KEY, appKey), videoRequested);
            editor.putString(String.format(SAVED_STATE_PLAYLIST_KEY, appKey), encodedPlaylist);
            editor.putInt(ERROR_COUNT_KEY, errorCount);
            editor.commit();
            if (item != null) {
                PlaylistLibrary.saveSharingData("SharingDataAudioPlayer", item.sharingData);
            }
        }
        savingState = false;
    }

    /**
     * Passing the list already held does nothing. Null or empty leaves a fresh empty list with
     * both indices at -1. Otherwise the given list object itself is kept, errors reset, both
     * indices go to 0 and shuffleOrder becomes the identity order, such as [0, 1, 2] for three
     * items; loadPlaylist reshuffles afterwards.
     */
    public void setPlaylist(List<PlaylistItem> playlist) {
        if (playlist == this.playlist) {
            return;
        }
        this.playlist = new ArrayList<>();
        if (playlist == null || playlist.isEmpty()) {
            playlistIndex = -1;
            shuffleIndex = -1;
            return;
        }

        this.playlist = playlist;
        errorCount = 0;
        playlistIndex = 0;
        shuffleIndex = 0;
        shuffleOrder = new ArrayList<>(this.playlist.size());
        for (int i = 0; i < this.playlist.size(); i++) {
            shuffleOrder.add(i);
        }
    }

    public void reset() {
        resetPlayer(true);
    }

    /**
     * Repeating the current state is ignored, so listeners and bound views hear each change once.
     * Paths that assign playbackState directly skip both notifications.
     */
    public void setPlaybackState(final PlaybackState playbackState) {
        if (this.playbackState == playbackState) {
            return;
        }
        Log.d("MediaPlayback", "Notifying listeners of state change: " + this.playbackState + "-->" + playbackState);

        this.playbackState = playbackState;
        notifyListeners(new ListenerNotifier() {
            @Override
            public void notify(PlaybackListener listener) {
                listener.onPlayerStateChanged(playbackState);
            }
        });

        notifyChange();
    }

    /**
     * Listeners read the value back through getBufferedPercent, so while casting they receive 100
     * whatever was stored.
     */
    private void setBufferedPercent(int percent) {
        this.bufferedPercent = percent;
        final MediaPlaybackManager manager = this;
        notifyListeners(new ListenerNotifier() {
            @Override
            public void notify(PlaybackListener listener) {
                listener.onBufferedChanged(manager.getBufferedPercent());
            }
        });
    }

    /**
     * Derives loading from the local player's buffering state, or from the remote player's when
     * casting, and forces it false in Error, PlaybackCompleted and Stopped; bound views are
     * notified only when the flag flips.
     */
    private void updatePlayingState() {
        boolean wasLoading = loading;
        if (playbackState != PlaybackState.Error && playbackState != PlaybackState.PlaybackCompleted && playbackState != PlaybackState.Stopped) {
            if (isFocusEnabled()) {
                // local player is buffering
                loading = getPlayer().getPlaybackState() == Player.STATE_BUFFERING;
            } else {
                // remote player is buffering
                loading = PlaybackUtils.getRemotePlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
            }
        } else {
            loading = false;
        }
        if (wasLoading != loading) {
            notifyChange();
        }
    }

    /**
     * Seeking is first mapped to Prepared so a reset in mid-seek still stops the player. For the
     * listed states the local player is stopped and the session deactivated, then the state
     * becomes Idle, announced only when notify is true. startPlayback passes false so listeners
     * see Preparing next without an extra Idle. States outside the list, such as
     * PlaybackLocationChanged and End, are left unchanged.
     */
    private void resetPlayer(boolean notify) {

        bufferedPercent = 0;
        scanStartTime = 0;

        setServiceActive();

        if (playbackState == PlaybackState.Seeking) {
            playbackState = PlaybackState.Prepared;
        }

        if (playbackState == PlaybackState.Idle
                || playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Preparing
                || playbackState == PlaybackState.Started
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.Stopped
                || playbackState == PlaybackState.PlaybackCompleted
                || playbackState == PlaybackState.Error) {

            if (!casting) {
                player.stop();
                player.setPlayWhenReady(false);
                if (mediaSessionConnector != null && mediaSessionConnector.mediaSession != null) {
                    mediaSessionConnector.mediaSession.setActive(false);
                }
            }
            if (notify) {
                setPlaybackState(PlaybackState.Idle);
            } else {
                playbackState = PlaybackState.Idle;
            }
            updatePlayingState();
        }
    }

    /**
     * While casting the active URL is used as is. Locally, a completed download played as audio
     * switches to the item's audio source; if that URL opens as an offline asset, it is replaced
     * by the asset URI and the descriptor is closed, since it served only as a check.
     */
    private void resolveMediaUrl() {

        mediaUrl = getCurrentItem().getActiveMediaItemUrlString();

        if (casting) {
            return;
        }

        if (!videoRequested && getCurrentItem().isDownloadComplete()) {
            mediaUrl = getCurrentItem().getAudioSource();
        }

        AssetFileDescriptor descriptor = NetworkUtils.openOfflineFileDescriptor(TheChurchApp.getAppContext(), mediaUrl);

        if (descriptor != null) {
            mediaUrl = NetworkUtils.toAssetUri(mediaUrl).toString();

            try {
                descriptor.close();
            } catch (Exception e) { }
        }
    }

    /**
     * Called by setPlaybackSpeed, so loadPlaybackSpeed reads back the last speed chosen.
     */
    private void savePlaybackSpeed() {
        SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
        SharedPreferences.Editor e = prefs.edit();
        e.putFloat("media_playback_speed", playbackSpeed);
        e.commit();
    }

    /**
     * The field is read once because releaseIfIdle sets it to null; listeners run in HashMap
     * order, which is unspecified.
     */
    private void notifyListeners(ListenerNotifier listenerNotifier) {
        HashMap<String, PlaybackListener> listeners = this.listeners;
        if (listeners == null) {
            return;
        }
        for (Map.Entry<String, PlaybackListener> listener : listeners.entrySet()) {
            listenerNotifier.notify(listener.getValue());
        }
    }

    /**
     * Sets resumeAfterPrepare so the next prepared item starts by itself. For local playback the
     * final position goes to tracking and the session is dropped, so the next start opens a new
     * one.
     */
    private void onPlaybackCompleted() {
        resumeAfterPrepare = true;
        PlaylistItem nowPlayingItem = getCurrentItem();
        if (nowPlayingItem != null) {
            if (!casting) {
                if (nowPlayingItem.playTrackingData != null) {
                    nowPlayingItem.playTrackingData.trackPlayPosition(nowPlayingItem.lastPlayedPosition);
                    nowPlayingItem.playTrackingData = null;
                }
            }

            int duration = 0;
            if (nowPlayingItem.getActiveMediaItem() != null) {
                duration = (int)(nowPlayingItem.getActiveMediaItem().duration * 1000);
            }
            // An unknown duration, or a position past 98% of it, counts as finished and resets the
            // resume point: 99000 of 100000 ms gives 0.99 and resets to 0, while 90000 gives 0.9
            // and is kept.
            if (duration == 0 || (double)nowPlayingItem.lastPlayedPosition / (double)duration > 0.98d) {
                nowPlayingItem.lastPlayedPosition = 0;
            }
        }

        setPlaybackState(PlaybackState.PlaybackCompleted);
        updatePlayingState();
        loadServiceArtwork(null);
        saveState();

        // With no next item and repeat off, playback ends here: remote controls go, the player
        // resets to Idle, the main screen refreshes and an open MediaActivity closes.
        if (!hasNextItem() && repeatMode == RepeatMode.REPEAT_NONE) {
            updateRemoteControl(null);
            reset();

            com.lanmetra.util.AppUtil.refreshMainScreen();
            setServiceActive();
            if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
                TheChurchApp.getCurrentActivity().finish();
            }
            return;
        }

        playNext();
    }

    /**
     * While casting an item that is not castable the previous duration stays. A changed value
     * refreshes session metadata and bound views.
     */
    private void refreshDuration() {
        int lastDuration = duration;
        if (casting) {
            if (isCurrentItemCastable()) {
                duration = PlaybackUtils.getDuration();
            }
        } else {
            duration = (int) player.getDuration();
        }
        if (lastDuration != duration) {
            refreshMediaSession();
            notifyChange();
        }
    }

    /**
     * Called when the player or cast session is ready. A pending pause cancels the start by
     * stopping; otherwise the state becomes Prepared and playback begins when resumeAfterPrepare
     * is set.
     */
    private void onPrepared() {
        Log.d("MediaPlayback", "onPrepared.  Media is ready for playback!");

        refreshDuration();

        if (prepareCanceled) {
            Log.d("MediaPlayback", "Prepare has been canceled");
            stop();
            prepareCanceled = false;
            return;
        }

        setPlaybackState(PlaybackState.Prepared);
        if (resumeAfterPrepare) {
            play();
        }

        updateVideoMode();
    }

    /**
     * The first call of a scan stamps scanStartTime, which makes isScanning true. The step is
     * elapsed ms times 1.5 plus 1000, capped at 10000: 1000 ms at once, 4000 ms after 2 s, and the
     * cap from 6 s on.
     */
    private int computeScanAmount() {
        if (!isScanning()) {
            scanStartTime = new Date().getTime();
        }
        // scan faster the longer the scan lasts
        return Math.min((int) ((new Date().getTime() - scanStartTime) * 1.5) + 1000, 10000);
    }

    /**
     * States from which play can start without preparing the item again.
     */
    public boolean isPlaybackReady() {
        return playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Started
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.PlaybackCompleted;
    }

    /**
     * Also counts a seek issued during preparation, as startPlayback does when resuming from a
     * saved position.
     */
    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing
                || (playbackState == PlaybackState.Seeking && stateBeforeSeek == PlaybackState.Preparing);
    }

    /**
     * False outside Idle, Prepared, Started, Paused and PlaybackCompleted. While casting it needs
     * Started and a castable item; locally it follows playWhenReady, so a local item can count as
     * playing in Prepared once play set that flag.
     */
    public boolean isPlaying() {
        if (playbackState == PlaybackState.Stopped
                || !(playbackState == PlaybackState.Idle || playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Started || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.PlaybackCompleted)) {
            return false;
        }
        if (casting) {
            return playbackState == PlaybackState.Started && isCurrentItemCastable();
        } else {
            return player.getPlayWhenReady();
        }
    }

    /**
     * States in which play requests are ignored by resumeOrPrepare and video stays visible in
     * updateVideoMode.
     */
    public boolean isBusy() {
        return playbackState == PlaybackState.Seeking || playbackState == PlaybackState.Preparing
            || playbackState == PlaybackState.Started;
    }

    public boolean isScanning() {
        return scanStartTime != 0;
    }

    /**
     * Needs a loaded state and a duration over 60 s, so 60000 ms is not seekable but 61000 ms is;
     * a live stream also needs the player's current window to be seekable.
     */
    public boolean isSeekable() {
        return (playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Started
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.PlaybackCompleted
                || playbackState == PlaybackState.Seeking)
                && ((float)duration / 1000f) > 60f
                && (!isLiveBroadcast() || (player != null && player.isCurrentWindowSeekable()));
    }

    public boolean isSharingEnabled() {
        SharingData sharingData = getInstance().getSharingData();
        return sharingData != null && sharingData.hasContent();
    }

    public boolean isCurrentItemCastable() {
        PlaylistItem item = getCurrentItem();
        return item != null && PlaybackUtils.isRemoteMedia(item.getActiveMediaItemUrlString(), false);
    }

    public boolean isActiveItemDownloadable() {
        PlaylistItem item = getInstance().getCurrentItem();
        MediaSet.MediaItem activeMediaItem = item != null ? item.getActiveMediaItem() : null;
        return activeMediaItem != null && activeMediaItem.isDownloadable() && item != null && item.getAudioUrl() != null
                && item.getAudioUrl() == activeMediaItem.url;
    }

    /**
     * An item counts as active when it matches the current one while playback is active or a saved
     * queue exists.
     */
    public boolean isItemActive(PlaylistItem item) {
        return (isActive() || hasQueue()) && item != null && item.matches(getCurrentItem());
    }

    /**
     * Error and Stopped count as active, Idle and PlaybackCompleted do not unless forcedActive is
     * set; releaseIfIdle and saveState decide on this.
     */
    public boolean isActive() {
        return playbackState == PlaybackState.Error
                || playbackState == PlaybackState.Seeking
                || playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Preparing
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.Started
                || playbackState == PlaybackState.Stopped
                || forcedActive;
    }

    /**
     * Items with broadcast data are live only when its "status" field reads "live"; data without
     * that field or not shaped as an object counts as not live. Items without broadcast data fall
     * back to whether the player's window is dynamic while media is loaded.
     */
    public boolean isLiveBroadcast() {
        PlaylistItem item = getCurrentItem();
        if (item == null || item.broadcast == null) {
            return isActiveState() && player != null && player.isCurrentWindowDynamic();
        }

        String status = null;
        try {
            status = item.broadcast.getAsJsonObject().get("status").getAsJsonPrimitive().getAsString();
        } catch (Exception e) {}

        return "live".equals(status);
    }

    public boolean isBroadcastAvailable() {
        boolean seekable = !isLiveBroadcast() && isSeekable();
        PlaylistItem item = getCurrentItem();
        return seekable && ((item != null && item.broadcast != null) || isActiveState());
    }

    /**
     * Picture-in-picture needs API 28 or later and a video request.
     */
    public boolean canEnterPictureInPicture() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && videoRequested;
    }

    /**
     * Decodes the saved playlist from preferences, so it reflects the last saveState rather than
     * the list in memory.
     */
    public boolean hasQueue() {
        ArrayList<PlaylistItem> queue = getSavedPlaylist();
        return queue != null && queue.size() > 0;
    }

    /**
     * Compares the list size with the next slot: with 3 items, index 1 has a next item and index 2
     * does not. With shuffle on the shuffle slot is used instead.
     */
    public boolean hasNextItem() {
        return (shuffleEnabled && playlist.size() > shuffleIndex + 1) || (!shuffleEnabled && playlist.size() > playlistIndex + 1);
    }

    /**
     * True when the current item has both audio and video variants and either playback is local or
     * the cast capability check passes.
     */
    public boolean hasVideoAndAudio() {
        PlaylistItem item = getCurrentItem();
        return item != null
                && item.getAudioMediaItem() != null && item.getVideoMediaItem() != null
                && (getInstance().isFocusEnabled() || PlaybackUtils.hasCapability(1));
    }

    public boolean hasTooManyErrors() {
        return errorCount > ERROR_COUNT_TO_ERROR_MESSAGE;
    }

    public boolean hasPlaySession() {
        PlaylistItem item = getCurrentItem();
        return !casting && item != null && item.playTrackingData != null;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Scales the duration by the buffered percentage: 200000 ms at 40% gives 80000 ms, and while
     * casting the full duration.
     */
    public int getBufferedDuration() {
        double percent = (double) getBufferedPercent() / 100;
        return (int)((double)getDuration() * percent);
    }

    /**
     * A cast session reports no buffering progress here, so casting reads as fully buffered.
     */
    public int getBufferedPercent() {
        return casting ? 100 : bufferedPercent;
    }

    public int getPlaylistIndex() {
        return playlistIndex;
    }

    /**
     * While seeking or scanning it returns the requested target; Preparing, Error and other
     * unlisted states give 0; otherwise the position comes from the cast session or the local
     * player.
     */
    public int getPosition() {
        if (playbackState == PlaybackState.Seeking || isScanning()) {
            return seekTarget;
        } else if (playbackState != PlaybackState.Idle
                && playbackState != PlaybackState.Prepared
                && playbackState != PlaybackState.Started
                && playbackState != PlaybackState.Paused
                && playbackState != PlaybackState.Stopped
                && playbackState != PlaybackState.PlaybackCompleted) {
            return 0;
        }
        return casting ? PlaybackUtils.getPosition() : (int) player.getCurrentPosition();
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public boolean getShuffleEnabled() {
        return shuffleEnabled;
    }

    public boolean getQueueVisible() {
        return queueVisible;
    }

    /**
     * Returns null when there is no app instance or nothing was saved. The stored Base64 text is
     * decoded, and XML content is read with the legacy parser while anything else is read as JSON.
     */
    public ArrayList<PlaylistItem> getSavedPlaylist() {
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        if (app == null) {
            return null;
        }

        SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
        String encodedPlaylist = preferences.getString(String.format(SAVED_STATE_PLAYLIST_KEY, app.getAppKey()), null);
        ArrayList<PlaylistItem> result = null;

        if (encodedPlaylist != null) {
            String playlistJSON = new String(Base64.decode(encodedPlaylist, Base64.DEFAULT));

            if (StringUtils.isXml(playlistJSON)) {
                result = PlaylistUtil.deserializePlaylistFromLegacyXML(playlistJSON);
            } else {
                result = PlaylistUtil.playlistFromJson(playlistJSON);
            }
        }

        return result;
    }

    /**
     * Defaults to the first item when nothing was saved.
     */
    public int getSavedTrackIndex() {
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        if (app == null) {
            return 0;
        }

        SharedPreferences preferences = TheChurchApp.getDefaultPreferences();

        return preferences.getInt(String.format(SAVED_STATE_TRACK_INDEX_KEY, app.getAppKey()), 0);
    }

    public boolean getSavedVideoRequest() {
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        if (app == null) {
            return false;
        }

        SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
        return preferences.getBoolean(String.format(SAVED_STATE_REQUESTS_VIDEO_KEY, app.getAppKey()), false);
    }

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }

    public boolean getNextEnabled() {
        return nextEnabled;
    }

    public boolean getPreviousEnabled() {
        return previousEnabled;
    }

    public boolean getShowingVideo() {
        return showingVideo;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    /**
     * False as soon as any text renderer is disabled in the selector parameters; with no text
     * renderer it returns true.
     */
    public boolean isCaptionsEnabled() {
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT && trackSelector.getParameters().getRendererDisabled(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Enables or disables every text renderer together, so isCaptionsEnabled reads the setting
     * back.
     */
    public void setCaptionsEnabled(boolean enabled) {
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                builder.setRendererDisabled(i, !enabled);
            }
        }
        trackSelector.setParameters(builder);
    }

    public boolean getLoading() {
        return loading;
    }

    public boolean getSeekEnabled() {
        return seekEnabled;
    }

    public boolean getPictureInPicture() {
        return pictureInPicture;
    }

    public SharingData getSharingData() {

        PlaylistItem item = getCurrentItem();
        return item != null ? item.sharingData : null;
    }

    public int getPlaylistSize() {
        return playlist != null ? playlist.size() : 0;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public MediaSessionCompat.Token getSessionToken() {
        MediaSessionCompat session = mediaSessionConnector != null ? mediaSessionConnector.mediaSession : null;
        return session != null ? session.getSessionToken() : null;
    }

    /**
     * Reshuffles and saves only when the setting actually changes.
     */
    public void setShuffleEnabled(boolean shuffle) {
        if (shuffleEnabled == shuffle) return;

        shuffleEnabled = shuffle;
        reshuffle();
        savePreferences();
    }

    public void setQueueVisible(boolean queueVisible) {
        this.queueVisible = queueVisible;
        notifyChange();
    }

    public void setNextEnabled(boolean nextEnabled) {
        this.nextEnabled = nextEnabled;
        notifyChange();
    }

    public void setPreviousEnabled(boolean previousEnabled) {
        this.previousEnabled = previousEnabled;
        notifyChange();
    }

    public void setSeekEnabled(boolean seekEnabled) {
        this.seekEnabled = seekEnabled;
        notifyChange();
    }

    /**
     * Persists the rate, applies it with pitch 1 so the audio pitch does not follow the speed, and
     * notifies bound views; an unchanged rate does nothing.
     */
    public void setPlaybackSpeed(float rate) {
        if (playbackSpeed != rate) {
            playbackSpeed = rate;
            savePlaybackSpeed();

            getPlayer().setPlaybackParameters(new PlaybackParameters(playbackSpeed, 1f));

            notifyChange();
        }
    }

    /**
     * Bound views are notified only when the flag changes.
     */
    public void setPictureInPicture(boolean pictureInPicture) {
        boolean needsNotify = this.pictureInPicture != pictureInPicture;
        this.pictureInPicture = pictureInPicture;
        if (needsNotify) {
            notifyPropertyChanged(12);
        }
    }

    public void setServiceActive() {
        if (playbackService != null) {
            playbackService.updateForeground(false);
        }
    }

    /**
     * Needs more than one item and a valid index. The current index is removed by value, the rest
     * are shuffled and it is put back first: for index 2 in [0, 1, 2, 3], shuffling [0, 1, 3] to
     * [3, 0, 1] gives [2, 3, 0, 1] with shuffleIndex 0.
     */
    public void reshuffle() {
        if (playlist.size() > 1) {
            if (playlistIndex >= 0 && shuffleEnabled) {
                // keep the current item at the start of the shuffled order
                shuffleOrder.remove(Integer.valueOf(playlistIndex));
                Collections.shuffle(shuffleOrder);
                shuffleOrder.add(0, playlistIndex);
                shuffleIndex = 0;
            }
        }
    }

    /**
     * Ignores the current index and indices past the end. With shuffle on, shuffleIndex is moved
     * to the slot holding the new index so playNext continues from there.
     */
    public void playItemAt(int index) {
        if (playlist == null || index == playlistIndex || index >= getPlaylistSize()) {
            return;
        }

        stop();
        playlistIndex = index;
        if (shuffleEnabled) {
            shuffleIndex = shuffleOrder.indexOf(index);
        }
        prepareCurrentItem();
    }

    /**
     * Starts playback and seeks to the duration, or to Integer.MAX_VALUE when none is known yet.
     */
    public void playFromLiveEdge() {
        play();
        int duration = getDuration();
        seekTo(duration > 0 ? duration : Integer.MAX_VALUE);
    }

    /**
     * Accepts Prepared, Paused and PlaybackCompleted, and Preparing only while casting, since
     * startPlayback calls play directly after entering Preparing for a cast. It clears the error
     * count, requests audio focus and marks resumeAfterPrepare before starting the cast or local
     * path.
     */
    public void play() {
        if (playbackState != PlaybackState.Prepared
                && playbackState != PlaybackState.Paused
                && playbackState != PlaybackState.PlaybackCompleted
                && (playbackState != PlaybackState.Preparing || !casting)) {
            Log.d("MediaPlayback", "Could not start from state = " + playbackState);
            return;
        }

        errorCount = 0;
        audioFocus.requestFocus();
        resumeAfterPrepare = true;
        if (casting) {
            startCastPlayback();
        } else {
            startLocalPlayback();
        }
        updateVideoMode();
    }

    /**
     * Negative targets are ignored, as are states without media loaded. Entering Seeking records
     * the state it came from; seeks made while already Seeking only move the target.
     */
    public void seekTo(int position) {
        if (position < 0) {
            return;
        }
        if (playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Preparing
                || playbackState == PlaybackState.Started
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.PlaybackCompleted
                || playbackState == PlaybackState.Seeking) {
            if (playbackState != PlaybackState.Seeking) {
                stateBeforeSeek = playbackState;
                setPlaybackState(PlaybackState.Seeking);
            }
            updateVideoMode();
            seekTarget = position;
            if (casting) {
                PlaybackUtils.seekTo(position);
            } else {
                Log.d("MediaPlayback", "mediaPlayer.seekTo: " + Integer.toString(position));
                player.seekTo(position);
            }
        }
    }

    /**
     * Outside a scan, stores the item's position, using the saved resume point when this seek was
     * the resume seek of a start. A seek that interrupted playback, or a resume seek, restarts
     * playback, or pauses it when the start had been cancelled; other seeks return to their
     * earlier state unless that was Idle. Listeners always hear onSeekComplete.
     */
    public void completeSeek() {
        if (!isScanning()) {
            boolean restoreSavedPosition = savedPosition > 0
                    && (stateBeforeSeek == PlaybackState.Preparing
                    || stateBeforeSeek == PlaybackState.Prepared
                    || stateBeforeSeek == PlaybackState.Idle);

            PlaylistItem item = getCurrentItem();
            if (item != null) {
                item.lastPlayedPosition = restoreSavedPosition ? savedPosition : getPosition();
            }
            savedPosition = -1;

            if (playbackState == PlaybackState.Seeking && !isPreparing()) {
                PlaybackState previousState = stateBeforeSeek;
                if (previousState != playbackState && (previousState == PlaybackState.Started || restoreSavedPosition)) {
                    Log.d("MediaPlayback", "Seek complete! Restarting.");
                    // Set directly to Paused so that play accepts the state and the next
                    // setPlaybackState announces Started rather than an intermediate Paused.
                    playbackState = PlaybackState.Paused;
                    if (restoreSavedPosition && !resumeAfterPrepare) {
                        if (isPlaying()) {
                            pausePlayback();
                        }
                    } else {
                        play();
                    }
                } else if (previousState != PlaybackState.Idle) {
                    playbackState = previousState;
                }
            }
        }
        updateVideoMode();

        final MediaPlaybackManager manager = this;
        notifyListeners(new ListenerNotifier() {
            @Override
            public void notify(PlaybackListener listener) {
                listener.onSeekComplete(manager);
            }
        });
    }

    /**
     * REPEAT_ONE replays the current item, a next item advances both counters, and REPEAT_ALL
     * wraps to the start; with no next item and no repeat nothing happens.
     */
    public void playNext() {

        boolean skipped = false;

        // replay the current item when repeating it
        if (repeatMode == RepeatMode.REPEAT_ONE) {
            stop();
            skipped = true;
        }
        // advance to next item if available
        else if (hasNextItem()) {
            stop();
            shuffleIndex++;
            playlistIndex++;
            skipped = true;
        } else if (repeatMode == RepeatMode.REPEAT_ALL) {
            stop();
            shuffleIndex = 0;
            playlistIndex = 0;
            skipped = true;
        }

        if (skipped) {
            if (shuffleEnabled) {
                // With shuffle on the slot decides the item, so order [2, 0, 1] at slot 1 plays
                // index 0 and the increment of playlistIndex above is overwritten.
                playlistIndex = shuffleOrder.get(shuffleIndex);
            }

            getCurrentItem().lastPlayedPosition = 0;
            prepareCurrentItem();
        }
    }

    /**
     * Ends playback and empties the playlist but keeps the player and service binding;
     * releaseIfIdle is the full teardown.
     */
    public void release() {
        forcedActive = false;
        stop();
        reset();
        setPlaylist(null);
        setServiceActive();
        if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
            TheChurchApp.getCurrentActivity().finish();
        }
    }

    /**
     * When nothing is active and no focus request or resume is pending, saves state, detaches cast
     * and service, releases the player and nulls instance so the next getInstance rebuilds. An
     * active manager only saves its state.
     */
    public static void releaseIfIdle() {
        if (instance == null) {
            return;
        }
        if (!getInstance().isActive() && !getInstance().audioFocus.resumePending && !getInstance().audioFocus.requestPending) {
            instance.saveState();
            releaseCastListener();
            instance.releaseService();
            Log.d("MediaPlayback", "Releasing Audio Player as the app is closing and it's not in use");
            Log.d("MediaPlayback", "mediaPlayer.release");
            instance.stop();
            instance.player.removeListener(instance);
            instance.player.release();
            if (instance.mediaSessionConnector != null) {
                instance.mediaSessionConnector.setPlayer(null);
            }
            instance.mediaSessionConnector = null;
            instance.playbackState = PlaybackState.End;
            instance.listeners = null;
            instance.mediaSourceFactory = null;
            instance.albumArt = null;
            instance.setPlaylist(null);
            instance.playlistIndex = 0;
            instance.remoteControl = null;
            instance = null;
        } else if (getInstance().isActive()) {
            instance.saveState();
        }
    }

    /**
     * Does nothing without a manager or attached listener, so it is safe to repeat.
     */
    public static void releaseCastListener() {
        if (instance == null) {
            return;
        }
        if (getInstance().castListener != null) {
            PlaybackUtils.removeListener(getInstance().castListener);
            getInstance().castListener = null;
        }
    }

    /**
     * Steps back 15000 ms; a negative target is dropped by seekTo.
     */
    public void rewind() {
        if (getCurrentItem() == null) {
            return;
        }

        seekTo(getPosition() - 15000);
    }

    /**
     * Steps ahead 15000 ms from the current or pending position.
     */
    public void fastForward() {
        if (getCurrentItem() == null) {
            return;
        }

        seekTo(getPosition() + 15000);
    }

    /**
     * Ignored while busy; a ready player resumes, anything else prepares the current item from
     * scratch.
     */
    public void resumeOrPrepare() {
        if (isBusy()) {
            return;
        }
        if (isPlaybackReady()) {
            play();
        } else {
            prepareCurrentItem();
        }
    }

    /**
     * Tells the React side of the switch, then reloads the same list and index with the opposite
     * video request; since the request differs, loadPlaylist stops and prepares the item again.
     */
    public void toggleAudioVideo() {
        com.lanmetra.thechurchapp.ReactPlatformBridge.Companion.emitEventForContext(TheChurchApp.getAppContext(), "toggleAudioVideoSwitch", new HashMap<String, Object>() {

        });

        loadPlaylist(playlist, playlistIndex, !videoRequested);
    }

    /**
     * Ignored while preparing. Pausing a stream whose duration is negative, as after stop, stops
     * it instead; a paused or ready player resumes and anything else is prepared.
     */
    public void togglePlayPause() {
        if (isPreparing()) {
            return;
        }
        if (isPlaying()) {
            trackEvent("pause");
            if (getDuration() < 0) {
                stop();
            } else {
                pausePlayback();
            }
        } else {
            trackEvent("play");
            if (isPlaybackReady()) {
                play();
            } else {
                prepareCurrentItem();
            }
        }
    }

    public void cycleRepeatMode() {
        if (repeatMode == RepeatMode.REPEAT_NONE) {
            repeatMode = RepeatMode.REPEAT_ALL;
        } else if (repeatMode == RepeatMode.REPEAT_ALL) {
            repeatMode = RepeatMode.REPEAT_ONE;
        } else {
            repeatMode = RepeatMode.REPEAT_NONE;
        }

        savePreferences();
    }

    /**
     * Skipped while casting or when the item has no tracking session.
     */
    public void trackEvent(String event) {
        if (casting) {
            return;
        }
        PlaylistItem item = getCurrentItem();
        long position = getPosition();

        if (item != null && item.playTrackingData != null) {
            item.playTrackingData.trackEvent(event, position);
        }
    }


    /**
     * Steps within the buffered range and ends the scan at either bound. With position 30000,
     * buffered 60000 and a 4000 ms step, forward gives 34000; at 58000 forward the target clamps
     * to 60000 and ends the scan.
     */
    public void scan(boolean reverse) {
        if (getBufferedDuration() <= 0) {
            return;
        }
        int seekAmount = computeScanAmount();
        int currentAmount = getPosition();
        int maxAmount = getBufferedDuration();
        Log.i("MediaPlayback", "amount=" + seekAmount + ", position=" + currentAmount + ", reverse=" + reverse);
        int target = reverse ? Math.max(currentAmount - seekAmount, 0) : Math.min(currentAmount + seekAmount, maxAmount);
        if (target <= 0 || target >= maxAmount) {
            endScan();
        } else {
            seekTo(target);
        }

        final MediaPlaybackManager manager = this;
        notifyListeners(new ListenerNotifier() {
            @Override
            public void notify(PlaybackListener listener) {
                listener.onScan(manager);
            }
        });
    }

    /**
     * scanStartTime is cleared first so completeSeek sees no scan and restores the playing state.
     */
    public void endScan() {
        Log.d("MediaPlayback", "endScan");
        scanStartTime = 0;
        completeSeek();
    }

    /**
     * Acts only when the deleted item matches the current one and its downloaded file is what is
     * playing locally as audio. It stops playback; when the raw playlist entry is a different
     * object from the resolved item, the playlist stays and that entry's offline data is cleared,
     * otherwise the player resets and the playlist is emptied. Listeners hear of every deletion.
     */
    public void onLocalAudioDeleted(final PlaylistItem deleted) {

        PlaylistItem current = getCurrentItem();

        if (deleted.matches(current)) {

            if (mediaUrl != null && mediaUrl.equals(deleted.downloadedFilePath) && !casting && !videoRequested) {

                stop();

                boolean otherItems = playlist.get(playlistIndex) != current;

                if (!otherItems) {
                    reset();
                }

                saveState();

                if (otherItems) {
                    playlist.get(playlistIndex).clearOfflineData();
                } else {
                    setPlaylist(null);
                }

                com.lanmetra.util.AppUtil.refreshMainScreen();
            }
        }

        final MediaPlaybackManager manager = this;
        notifyListeners(new ListenerNotifier() {
            @Override
            public void notify(PlaybackListener listener) {
                listener.onLocalAudioItemDeleted(deleted, manager);
            }
        });
    }

    public void openPlaylist(Context context) {
        PlaylistHandler.createHandlerForLoadedPlaylist().navigate(context);
    }

    /**
     * Does nothing when no manager exists, so it never creates one.
     */
    public static void pausePlayback() {
        MediaPlaybackManager manager = MediaPlaybackManager.instance;
        if (manager != null) {
            manager.setPausedInternal(true);
        }
    }

    /**
     * Finds the item whose identifier matches the one last started and makes it current, then
     * reshuffles around it; when none matches nothing changes.
     */
    public static void selectCurrentItemByIdentifier() {
        MediaPlaybackManager manager = MediaPlaybackManager.instance;
        if (manager == null) {
            return;
        }

        if (manager.playlist == null) {
            return;
        }

        int newIndex = -1;
        for (int i = 0; i < manager.playlist.size(); i++) {
            PlaylistItem item = manager.playlist.get(i);
            if (CommonUtils.areEqual(item.getIdentifier(), manager.nowPlayingIdentifier)) {
                newIndex = i;
                break;
            }
        }

        if (newIndex == -1) {
            return;
        }

        manager.playlistIndex = newIndex;
        manager.reshuffle();
    }

    /**
     * Pausing applies in Started or Paused, and in Prepared while casting. During preparation it
     * instead cancels the start, feeding onPrepared at once when casting, and shows the play icon;
     * other states are ignored. With updateState false the Paused state is set without notifying
     * listeners.
     */
    private void setPausedInternal(boolean updateState) {
        if (playbackState != PlaybackState.Started
            && playbackState != PlaybackState.Paused
            && (playbackState != PlaybackState.Prepared || !casting)) {
            if (isPreparing()) {
                prepareCanceled = true;
                resumeAfterPrepare = false;
                if (casting) {
                    onPrepared();
                }
                setRemotePlaybackState(PlaybackState.Paused);
                updateServiceProgress(com.lanmetra.thechurchapp.s_3DD475.R.drawable.button_notification_play);
            }
            return;
        }

        resumeAfterPrepare = false;
        if (casting) {
            PlaybackUtils.pause();
        } else {
            player.setPlayWhenReady(false);
        }

        if (updateState) {
            setPlaybackState(PlaybackState.Paused);
            stateBeforeSeek = playbackState;
        } else {
            playbackState = PlaybackState.Paused;
        }
        updateVideoMode();
        setRemotePlaybackState(PlaybackState.Paused);
        updateServiceProgress(com.lanmetra.thechurchapp.s_3DD475.R.drawable.button_notification_play);
    }

    /**
     * Downloads under the app media folder need storage permission first; without it the
     * permission is requested and nothing starts. An item with no active media item flips
     * videoRequested. A castable item while casting is prepared only when resumeAfterPrepare is
     * set.
     */
    public void prepareCurrentItem() {
        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return;
        }
        if (item.downloadedFilePath != null && item.downloadedFilePath.contains("/Android/data/lanmetra/media/")
            && !TheChurchApp.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            TheChurchApp.ensurePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        if (getCurrentItem().getActiveMediaItem() == null) {
            videoRequested = !videoRequested;
        }
        if (item.sharingData == null && item.downloadedFilePath != null) {
            item.sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(item));
        }

        boolean castResume = !casting || !isCurrentItemCastable() || resumeAfterPrepare;
        if (castResume) {
            updateRemoteControl(item);
            loadServiceArtwork(item);
            startPlayback();
        }
    }

    /**
     * Video shows only inside MediaActivity, locally, when video was requested and the state is
     * Seeking, Preparing or Started; the activity is told only when this changes.
     */
    public void updateVideoMode() {
        boolean wasShowing = showingVideo;
        showingVideo = TheChurchApp.getCurrentActivity() instanceof MediaActivity && !casting && videoRequested && isBusy();
        if (wasShowing != showingVideo && TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
            ((MediaActivity)TheChurchApp.getCurrentActivity()).setVideoMode(showingVideo);
        }
    }

    /**
     * Resets quietly to Idle, then sets Error when the item has no URL, which the check below then
     * rejects.
     */
    private void startPlayback() {
        resetPlayer(false);

        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return;
        }

        if (getCurrentItem().getActiveMediaItemUrlString() == null) {
            setPlaybackState(PlaybackState.Error);
            updatePlayingState();
        }

        if (playbackState != PlaybackState.Idle && playbackState != PlaybackState.Stopped) {
            return;
        }

        // A saved state for the item restores its tracking session, resume position and duration.
        PlaylistItem state = item.getSavedState();
        if (state != null) {
            item.playTrackingData = state.playTrackingData;
            item.lastPlayedPosition = state.lastPlayedPosition;

            if (item.getActiveMediaItem() != null && state.getActiveMediaItem() != null) {
                item.getActiveMediaItem().duration = state.getActiveMediaItem().duration;
            }
        }

        savedPosition = item.lastPlayedPosition;
        loading = false;
        lastTrackingTime = 0;
        queueVisible = false;
        nowPlayingIdentifier = getCurrentItem().getIdentifier();
        setPlaybackState(PlaybackState.Preparing);
        updateVideoMode();

        resolveMediaUrl();
        // Cast playback starts right away from Preparing; the local source below is not built.
        if (casting) {
            play();
            return;
        }

        MediaSet.MediaItem mediaItem = item.getActiveMediaItem();
        double expectedDuration = mediaItem != null ? mediaItem.duration : 0;
        // A tracking session is dropped when the expected duration is under one second or beyond
        // int range, so such items are not tracked.
        if (item.playTrackingData != null && (Math.floor(expectedDuration) <= 0 || expectedDuration > Integer.MAX_VALUE)) {
            item.playTrackingData = null;
        }

        loadPlaybackSpeed();

        // A resume seek issued now moves to Seeking with stateBeforeSeek Preparing, so isPreparing
        // stays true and the READY callback still calls onPrepared.
        boolean resume = savedPosition > 0;
        if (resume) {
            seekTo(savedPosition);
        }

        MediaSource mediaSource = createMediaSource();

        // resetPosition is false when resuming, so the prepared source keeps the seek position set
        // just above.
        player.prepare(mediaSource, !resume, true);
        if (mediaSessionConnector != null && mediaSessionConnector.mediaSession != null) {
            mediaSessionConnector.mediaSession.setActive(true);
        }
    }

    /**
     * Saves the outgoing item's state first. An empty list reuses the current playlist and video
     * flag. When the list, index and video flag all match what is loaded, playback just resumes or
     * prepares; otherwise it stops, moves to the index, realigns shuffle and prepares the item.
     */
    public void loadPlaylist(List<PlaylistItem> items, int index, boolean videoRequest) {
        if (!com.lanmetra.util.StringUtils.hasItems(items) && !com.lanmetra.util.StringUtils.hasItems(playlist)) {
            return;
        }

        if (getCurrentItem() != null) {
            saveState();
        }

        // use last played playlist for stop/play scenario
        if (!com.lanmetra.util.StringUtils.hasItems(items)) {
            items = playlist;
            videoRequest = videoRequested;
        }
        for (final PlaylistItem item : items) {
            item.resetActiveMediaItem();
            if (item.media != null) {
                final WeakReference<MediaPlaybackManager> ref = new WeakReference<>(this);
                // The delegate holds the manager weakly, so media sets do not keep a released
                // manager alive; it reports local playback as preferred whenever not casting.
                item.media.preferenceDelegate = new MediaPreferenceDelegate() {
                    @Override
                    public boolean isLocalPlaybackPreferred(MediaSet mediaSet) {
                        return ref.get() != null && ref.get().isFocusEnabled();
                    }
                };
            }
            if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
                item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
            }
        }

        // Clamps the index into the list, so 5 with 3 items gives 2 and -1 gives 0.
        index = Math.min(Math.max(index, 0), items.size() - 1);

        boolean onlyVideoRequestChanged;

        if (PlaylistUtil.comparePlaylist(playlist, items)) {
            onlyVideoRequestChanged = videoRequested == videoRequest && playlistIndex == index;
        } else {
            setPlaylist(items);
            onlyVideoRequestChanged = false;
        }

        videoRequested = videoRequest;
        if (onlyVideoRequestChanged) {
            resumeOrPrepare();
            return;
        }

        stop();

        playlistIndex = index;

        if (shuffleEnabled) {
            shuffleIndex = shuffleOrder.indexOf(index);
        }
        reshuffle();

        prepareCurrentItem();
    }

    /**
     * Lets each notify helper pass one listener call to notifyListeners.
     */
    private interface ListenerNotifier {
        void notify(PlaybackListener listener);
    }

    /**
     * Maps focus-driven requests onto resume, pause and stop; other states are ignored.
     */
    @Override
    public void onPlaybackStateRequested(PlaybackState state) {
        switch (state) {
            case Started:
                getInstance().resumeOrPrepare();
                break;
            case Paused:
                pausePlayback();
                break;
            case Stopped:
                stop();
                break;
            default:
                break;
        }
    }

    /**
     * Switching to cast with a castable item adopts the remote state. Otherwise, a loaded player
     * whose location changes remembers whether it was playing, passes through
     * PlaybackLocationChanged so stop accepts it, and stops. The item's active media is re-chosen,
     * and it is prepared again when going local or when playback should continue.
     */
    @Override
    public void onCastingChanged(final boolean casting) {
        if (casting && isCurrentItemCastable()) {
            this.casting = casting;
            resumeCast();

        } else {
            if (isPlaybackReady() && this.casting != casting) {
                resumeAfterPrepare = isPlaying();
                playbackState = PlaybackState.PlaybackLocationChanged;
                stop();
            }

            this.casting = casting;
            if (getCurrentItem() != null) {
                getCurrentItem().resetActiveMediaItem();
            }

            if (!casting || resumeAfterPrepare) {
                prepareCurrentItem();
            }
        }
    }

    /**
     * A cast failure shows Error to listeners before the reset returns the state to Idle.
     */
    @Override
    public void onRemoteError() {
        setPlaybackState(PlaybackState.Error);
        updatePlayingState();
        reset();
    }

    /**
     * Seeks on the local player end here, which finishes the pending Seeking state.
     */
    @Override
    public void onPositionDiscontinuity(int reason) {
        if (getPlaybackState() == PlaybackState.Seeking) {
            completeSeek();
        }
    }

    /**
     * READY finishes a pending prepare, including one interrupted by the resume seek; the
     * PlaybackCompleted check keeps a repeated ENDED from completing the item twice.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        if (state == Player.STATE_BUFFERING) {
            // buffering
            updatePlayingState();
        } else if (state == Player.STATE_READY) {
            // ready
            if (isPreparing()) {
                onPrepared();
            }
            updatePlayingState();
        } else if (state == Player.STATE_ENDED && playbackState != PlaybackState.PlaybackCompleted) {
            // ended
            onPlaybackCompleted();
        }
    }

    /**
     * Logs the cause by error type, counts the error and shows Error. Under the limit the item is
     * reset and prepared again; past it a toast is shown and the state stays Error.
     */
    @Override
    public void onPlayerError(PlaybackException playbackError) {
        ExoPlaybackException error = (ExoPlaybackException) playbackError;
        String detailMessage = "";
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                detailMessage = error.getSourceException().getMessage();
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                detailMessage = error.getRendererException().getMessage();
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                detailMessage = error.getUnexpectedException().getMessage();
                break;
            default:
                break;
        }
        Log.e("MediaPlayback", "A media player error has occurred.\n\tError: " + Integer.toString(error.type) + "\n\tReason: " + detailMessage);
        errorCount++;
        setPlaybackState(PlaybackState.Error);
        updatePlayingState();

        if (hasTooManyErrors()) {
            com.lanmetra.util.AppUtil.showAppToast(TheChurchApp.getAppContext().getResources().getString(com.lanmetra.thechurchapp.s_3DD475.R.string.error_default_title));
        } else {
            reset();
            prepareCurrentItem();
        }

    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    /**
     * Any change of tracks broadcasts a captions event so caption controls can refresh.
     */
    @Override
    public void onTracksChanged(Tracks tracks) {
        Intent intent = new Intent("playbackEvent");
        intent.putExtra("eventType", PlaybackEventType.CAPTIONS);
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }


    /**
     * Regaining focus resumes through play, which ignores states it cannot start from.
     */
    @Override
    public void onFocusGained() {
        play();
    }

    /**
     * Ignored unless isVideoItem holds. Event 1 with data set and a matching idle reason completes
     * the item. Events 2 and 4 finish a pending prepare, pausing when resumeAfterPrepare is clear,
     * complete a seek, or mark playback Started and restart the position loop. Event 3 completes a
     * seek or marks Paused.
     */
    @Override
    public void onRemotePlayerStateChanged(int event, boolean data) {
        if (!isVideoItem()) {
            return;
        }

        switch (event) {
            case 1:
                if (data && PlaybackUtils.getMediaStatus().getIdleReason() == 1) {
                    onPlaybackCompleted();
                }
                break;
            case 2:
            case 4:
                if (playbackState == PlaybackState.Preparing) {
                    onPrepared();
                    if (!resumeAfterPrepare) {
                        pausePlayback();
                    }

                } else if (playbackState == PlaybackState.Seeking) {
                    completeSeek();

                } else if (playbackState != PlaybackState.Started) {
                    setPlaybackState(PlaybackState.Started);
                    positionUpdater.run();
                }
                updatePlayingState();
                break;
            case 3:
                if (playbackState == PlaybackState.Seeking) {
                    completeSeek();

                } else if (playbackState != PlaybackState.Paused) {
                    setPlaybackState(PlaybackState.Paused);
                }
                updatePlayingState();
                break;
            default:
                break;
        }
    }

    /**
     * Applies the focus helper's volume to the local player; with no player nothing happens.
     */
    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * Audio focus and local buffering checks apply only when not casting.
     */
    @Override
    public boolean isFocusEnabled() {
        return !casting;
    }

    @Override
    public boolean isRemoteItem() {
        return isVideoItem();
    }

    /**
     * Adopts the remote player's playing or paused state, refreshes duration and position, and
     * restarts the position loop.
     */
    private void resumeCast() {
        setPlaybackState(PlaybackUtils.isPlaying() ? PlaybackState.Started : PlaybackState.Paused);
        refreshDuration();
        notifyPositionChanged(getInstance().getCurrentItem());
        positionUpdater.run();
    }

    /**
     * Enters picture-in-picture only from MediaActivity, when allowed and not already in it.
     */
    public void enterPictureInPicture(Context context) {
        if (!(context instanceof MediaActivity)) {
            return;
        }
        MediaActivity activity = (MediaActivity)context;
        if (canEnterPictureInPicture() && !getPictureInPicture()) {
            PictureInPictureParams params = new PictureInPictureParams.Builder().build();
            activity.enterPictureInPictureMode(params);
        }
    }

    /**
     * Applies to Started, PlaybackCompleted, PlaybackLocationChanged, Paused, Prepared and
     * Stopped, and to Preparing while casting. It releases focus, stops the local player, enters
     * Stopped and clears buffering, duration and scan data; the -1 duration makes togglePlayPause
     * stop rather than pause.
     */
    public void stop() {
        if (playbackState == PlaybackState.Started
            || playbackState == PlaybackState.PlaybackCompleted
            || playbackState == PlaybackState.PlaybackLocationChanged
            || playbackState == PlaybackState.Paused
            || playbackState == PlaybackState.Prepared
            || playbackState == PlaybackState.Stopped
            || (playbackState == PlaybackState.Preparing && casting)) {

            audioFocus.abandonFocus();

            if (!casting) {
                player.stop();
            }

            setPlaybackState(PlaybackState.Stopped);
            updatePlayingState();

            bufferedPercent = 0;
            duration = -1;
            scanStartTime = 0;
            setRemotePlaybackState(PlaybackState.Stopped);
            updateServiceProgress(com.lanmetra.thechurchapp.s_3DD475.R.drawable.button_notification_play);
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Diagnostic summary of list size, index, duration, position, buffering and state.
     */
    @Override
    public String toString() {
        return String.format(java.util.Locale.US, "MediaPlayback\n\tPlaylist Count: %d\n\tCurrent Item Index: %d\n\tCurrent Item Duration: %d\n\tCurrent Item Position: %d\n\tBuffered Percent: %d\n\tState: %s", playlist.size(), playlistIndex, duration, getPosition(), bufferedPercent, playbackState.toString());
    }

    /**
     * Supplies the media session with metadata from the manager. An empty timeline yields no
     * metadata, duration is included only while seekable, and artwork, title and subtitle are
     * added when present.
     */
    private static class MetadataAdapter implements MediaSessionConnector.MediaMetadataProvider {
        @Override
        public MediaMetadataCompat getMetadata(Player player) {
            if (player.getCurrentTimeline().isEmpty()) {
                return null;
            }

            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

            if (getInstance().isSeekable()) {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getInstance().getDuration());
            }

            Bitmap artwork = getInstance().albumArt;
            if (artwork != null) {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, artwork);
            }

            PlaylistItem item = getInstance().getCurrentItem();
            if (item != null) {
                String title = item.title;
                if (title != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
                }

                String subtitle = item.getSubtitle();
                if (subtitle != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
                }
            }
            return builder.build();
        }
    }
}
