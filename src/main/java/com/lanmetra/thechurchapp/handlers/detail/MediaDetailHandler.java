/*
 * Media detail handler that wraps its title, subtitle, media and sharing data into a PlaylistItem
 * for playback. getPlaylistItem builds the item on first use and caches it; hasAudio, hasVideo,
 * getImageUrl and getExtraSubtitle all read through it. clearData drops the cached item along with
 * the media fields, so the next access rebuilds it from whatever data is loaded then.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Detail page of one media item (sermon): the detail fields plus the item's media, playable as a playlist.
 */
public class MediaDetailHandler extends DetailHandler {

    @Expose public MediaSet media;
    @Expose public List<String> extraSubtitles;

    /**
     * Null until first needed, and again after clearData.
     */
    private PlaylistItem playlistItem = null;

    public MediaDetailHandler() {
        super();
        type = HandlerType.MediaDetail;
    }

    /**
     * Copies the current handler fields into a fresh item and lets PlaylistLibrary set its
     * download state. Calling it again after the fields change replaces the cached item.
     */
    public void initializePlaylist() {
        playlistItem = new PlaylistItem();
        playlistItem.title = title;
        playlistItem.subtitle = subtitle;
        playlistItem.appTitle = appTitle;
        playlistItem.media = media;
        playlistItem.extraSubtitles = extraSubtitles;
        playlistItem.sharingData = sharingData;
        PlaylistLibrary.resolveDownloadState(playlistItem);
    }

    public PlaylistItem getPlaylistItem() {
        if (playlistItem == null) {
            initializePlaylist();
        }
        return playlistItem;
    }

    public ArrayList<PlaylistItem> getPlaylist() {
        ArrayList<PlaylistItem> playlist = new ArrayList<>();
        // The built item is passed through PlaylistLibrary.getItem, and whatever that returns
        // becomes the single entry.
        playlist.add(PlaylistLibrary.getItem(getPlaylistItem()));
        return playlist;
    }

    public boolean hasAudio() {
        return getPlaylistItem().getAudioMediaItem() != null;
    }

    public boolean hasVideo() {
        return getPlaylistItem().getVideoMediaItem() != null;
    }

    public URL getImageUrl(boolean albumArt, int width) {
        // Album art is used when asked for or when the handler has no images; otherwise the images
        // pick the URL suited to the width, with height 0.
        if (albumArt || images == null) {
            return getPlaylistItem().getAlbumArtUrlForWidth(width);
        }
        return images.getOptimalUrl(width, 0, null);
    }

    public String getExtraSubtitle(int index) {
        return getPlaylistItem().getAlternativeRow(index);
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new MediaDetailFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        // The next getFragment call creates a new MediaDetailFragment.
        fragment = null;
    }

    @Override
    public void clearData() {
        super.clearData();
        media = null;
        extraSubtitles = null;
        // Dropping the cached item makes it follow the cleared media instead of keeping stale
        // data.
        playlistItem = null;
    }
}
