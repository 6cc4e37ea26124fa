/*
 * Handles a playlist target: it loads or downloads the playlist without any screen, or opens the
 * media activity, and then hands the playlist to the shared MediaPlaybackManager. navigate picks
 * between a silent loadData and the superclass navigation. loadData works out the start index,
 * then fetches the feed or uses a playlist that is already set. FeedLoaded then either downloads
 * every item or calls loadPlayer. loadPlayer passes the list to the manager, falling back to the
 * manager's saved playlist, and drops its own reference. The autoPlay flag and the exposed fields
 * are carried through a Parcel.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaFragment;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 *
 * Handles presentation of a playlist of audio or video files
 *
 */
public class PlaylistHandler extends NavigationHandler {

    private static final String TAG = "PlaylistHandler";
    
    private static final String COMMAND_DOWNLOAD = "download";
    private static final String MODE_BACKGROUND = "background";

    @Expose
    public ArrayList<PlaylistItem> playlist;
    @Expose
    public String mode;
    public boolean autoPlay = false;
    public boolean requestsVideo = false;

    /**
     * A value of -1 means no index was given; getOriginalPlaylistPosition then derives one.
     */
    @SerializedName("selectedIndex")
    @Expose
    public int playlistPosition = -1;
    
    protected HandlerFragment fragment = null;
    
    public PlaylistHandler() {
        super();
    }

    /**
     * The handler name depends on the manager's videoRequested flag, and the result is cast, so
     * the factory must return a PlaylistHandler for both "video" and "audio".
     */
    public static PlaylistHandler createHandlerForLoadedPlaylist() {
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        String handlerName = manager.videoRequested ? "video" : "audio";
        return (PlaylistHandler)NavigationHandler.CreateHandler(handlerName,(Uri)null);
    }

    public PlaylistHandler(HandlerType type){
        this.type = type;
    }
    
    public Parser getParser() {
        return new PlaylistParser();
    }

    public Class<?> getTargetActivityClass() {
        return MediaActivity.class;
    }
    
    @Override
    public void FeedLoaded(String data, int statusCode, Map<String,String> headers, boolean loadedFromCache) { 
        //If we have cached data do not reparse
        if (playlist != null) {
            // A playlist that is already set is kept and not reparsed. In this branch neither the
            // player nor a download is started.
            dataState = DataState.DOWNLOAD_COMPLETE;
        } else {
            super.FeedLoaded(data, statusCode, headers, loadedFromCache);
            // Downloading needs both the download command and a playlist after parsing. In every
            // other case the forcedActive flag set by loadData is cleared, and the player is
            // loaded.
            if (COMMAND_DOWNLOAD.equals(command) && playlist != null) {
                download();
            } else {
                //display player
                MediaPlaybackManager.getInstance().forcedActive = false;
                MediaPlaybackManager.getInstance().notifyChange();
                
                loadPlayer();
            }
        } 
    }
    
    @Override
    public void FeedLoadError(Exception e) {
        super.FeedLoadError(e);

        // The manager may have been reset and forced active in loadData, so it is released before
        // the generic error toast is shown.
        MediaPlaybackManager.getInstance().release();

        String defaultError = TheChurchApp.getAppContext().getResources().getString(R.string.error_default_title);
        AppUtil.showAppToast(defaultError);
    }

    /**
     * Example: with playlistPosition -1 and the handler name "track 3", splitting on spaces gives
     * chunks[1] = "3", and the result is 3. A name of one word, or an empty name, gives 0. Only
     * the second token is read.
     */
    private int getOriginalPlaylistPosition() {
        int position = playlistPosition;
        if (position < 0) {
            //extract position from the handler name
            String name = getHandlerName();
            if (name != null && !name.equals("")) {
                String[] chunks = name.split(" ");
                if (chunks != null && chunks.length > 1) {
                    return StringUtils.parseInt(chunks[1].trim());
                }
            }
            position = 0;
        }
        
        return position;
    }

    @Override
    public void navigate(Context context, int enterAnim, int exitAnim) {
        // The download command or background mode loads without opening an activity, but only when
        // there is a feed or a playlist to work from. Otherwise the handler navigates normally
        // with a transparent top bar.
        if ((COMMAND_DOWNLOAD.equals(command) || MODE_BACKGROUND.equals(mode)) && (getFeedSource() != null || playlist != null)) {
            
            loadData();
            
        } else {
            topBarStyle = TopBarStyle.TRANSPARENT;
            super.navigate(context, enterAnim, exitAnim);
        }
    }

    @Override 
    public Intent getIntent(Context context) {
        Intent intent = super.getIntent(context);
        // These flags reuse a media activity that already exists, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
    
    @Override
    public boolean loadData() {

        // Repeated calls while the data is downloading or already complete do nothing and report
        // success. A failed state returns false and is never retried here.
        if (dataState == DataState.DOWNLOADING ||dataState == DataState.DOWNLOAD_COMPLETE) {
            return true;
        }

        if (dataState == DataState.DOWNLOAD_FAILED) {
            return false;
        }
        
        // The start index is resolved before any fetch, so FeedLoaded and loadPlayer use the same
        // position.
        autoPlay = true;
        playlistPosition = getOriginalPlaylistPosition();
        
        if (feedUri != null) {
            // For plain playback with no command, the manager is reset and forced active so the
            // player UI appears while the feed loads. FeedLoaded turns forcedActive off again.
            if (command == null) {
                //prepare the player UI
                MediaPlaybackManager.getInstance().reset();
                MediaPlaybackManager.getInstance().forcedActive = true;
                MediaPlaybackManager.getInstance().notifyChange();
            }
            
            String uri = feedUri.toString();
            loadData(uri);
            
            
        } else {
            //playlist already loaded
            dataState = DataState.DOWNLOAD_COMPLETE;
            // With no feed URI, the playlist was set directly, for example from a parcel, so no
            // download is awaited.
            if (COMMAND_DOWNLOAD.equals(command) && playlist != null) {
                download();
            } else {
                loadPlayer();
                HandlerFragment f = getFragment();
                // The fragment is refreshed only when its view already exists.
                if (f != null && f.getView() != null) {
                    f.initializeContent();
                }
            }
        }
        return true; 
    }
    
    private void loadPlayer() {
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        
        if (manager == null) {
            return;
        }

        boolean resumeAfterPrepare = true;

        // Video is chosen either by the PlayVideo type or by a flag that was already set.
        requestsVideo = (this.type == HandlerType.PlayVideo || this.requestsVideo);
        
        // Without a playlist of our own, try to restore the saved one.
        if (playlist == null) {
            // With no playlist of its own and nothing saved in the manager, loading stops without
            // touching the manager.
            if (StringUtils.isEmpty(MediaPlaybackManager.getInstance().getPlaylist())) {
                return;
            }
            
            playlist = MediaPlaybackManager.getInstance().getSavedPlaylist();
            
            if (!StringUtils.isEmpty(playlist)) {
                playlistPosition = manager.getSavedTrackIndex();
                requestsVideo = manager.getSavedVideoRequest();
                // A restored playlist keeps its saved track and its video choice, and it does not
                // resume playing on its own.
                resumeAfterPrepare = false;
                
                //restore external content awareness for single track streams
                if (playlist.size() == 1 && playlist.get(0).sharingData == null) {

                    playlist.get(0).sharingData = PlaylistLibrary.getSavedSharingData("SharingDataAudioPlayer");
                }
            }
        }

        manager.resumeAfterPrepare = resumeAfterPrepare;
        manager.loadPlaylist(playlist, playlistPosition, requestsVideo);
        manager.reshuffle();

        // Clear out our local reference to the playlist.
        playlist = null;
        feedUri = null;
    }
    
    
    private void download(){
        if (playlist != null) {
            Analytics.INSTANCE.logEvent("download_started_from_playlist_command", null);
            for (PlaylistItem item : playlist) {
                PlaylistLibrary.downloadItem(item);
            }
        }
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            // The fragment is created lazily and cached until resetFragment clears it.
            fragment = new MediaFragment(this);
        }

        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // readFromParcel must read in this exact order: the superclass fields, then the autoPlay
        // byte, then the JSON string.
        dest.writeByte((byte) (autoPlay ? 1 : 0));
        dest.writeString(this.toJson());
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        autoPlay = source.readByte() == 1;
        this.safeParseJson(source.readString());
    }
}
