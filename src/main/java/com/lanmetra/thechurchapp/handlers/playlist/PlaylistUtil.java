/*
 * Converts playlists between JSON and lists of PlaylistItem, reads the legacy XML format, compares
 * two playlists item by item, and moves downloaded audio and image files out of the legacy
 * external-storage folder into the app's own external files directory. JSON goes through a Gson
 * builder taken from a new ActionHandler, and only reading adds HandlerTypeAdapter's factory.
 * Migration is checked with hasLegacyFilePaths and applied with migrateLegacyFilePaths, which
 * rewrites the item's paths in place.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.os.Environment;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapter;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Playlist (de)serialisation, playlist comparison and the move of downloads out of the legacy folder.
 */
public class PlaylistUtil {

    private static final String TAG = "PlaylistUtil";
    private static final String MIGRATED_DOWNLOAD_DIR_NAME = "AudioTrack";

    /**
     * A captured generic type, so Gson builds an ArrayList of PlaylistItem rather than a list of
     * untyped maps.
     */
    private static final Type PLAYLIST_TYPE = new TypeToken<ArrayList<PlaylistItem>>(){}.getType();

    public static GsonBuilder getGsonBuilderForPlaylist() {
        return new ActionHandler().createBaseGsonBuilder();
    }

    /**
     * Reading registers HandlerTypeAdapter's factory on top of the base builder so that nested
     * handler objects are decoded through it; writing uses the base builder alone.
     */
    public static ArrayList<PlaylistItem> playlistFromJson(String json) {
        return getGsonBuilderForPlaylist()
                .registerTypeAdapterFactory(HandlerTypeAdapter.adapterFactory)
                .create()
                .fromJson(json, PLAYLIST_TYPE);
    }

    public static String playlistToJson(List<PlaylistItem> playlist) {
        return getGsonBuilderForPlaylist().create().toJson(playlist, PLAYLIST_TYPE);
    }

    public static ArrayList<PlaylistItem> deserializePlaylistFromLegacyXML(String xml) {
        PlaylistHandler handler = new PlaylistHandler();
        new PlaylistParser().parse(xml, handler);
        // Falls back to an empty list when the parser left the handler's playlist null, so callers
        // of this method never receive null.
        return handler.playlist != null ? handler.playlist : new ArrayList<PlaylistItem>();
    }

    /**
     * Lists match when they are the same reference, or when they have equal size and each pair at
     * the same index satisfies matches. Order matters, so [a, b] and [b, a] differ unless a
     * matches b. Two nulls are equal through the reference check.
     */
    public static boolean comparePlaylist(List<PlaylistItem> playlist1, List<PlaylistItem> playlist2) {
        if (playlist1 == playlist2) {
            return true;
        }
        if (playlist1 == null || playlist2 == null || playlist1.size() != playlist2.size()) {
            return false;
        }
        for (int i = 0; i < playlist1.size(); i++) {
            if (!playlist1.get(i).matches(playlist2.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLegacyPath(String path) {
        // A substring test, so a path counts as legacy if the legacy folder name appears anywhere
        // in it; null is never legacy.
        return path != null && path.contains(PlaylistItem.LEGACY_DOWNLOAD_DIR);
    }

    public static boolean hasLegacyFilePaths(PlaylistItem item) {
        return isLegacyPath(item.downloadedFilePath) || isLegacyPath(item.getAudioMediaItemImageDownloadPath());
    }

    /**
     * Mutates the item in place, and each path is replaced only when its move succeeded.
     */
    public static void migrateLegacyFilePaths(PlaylistItem item) {
        if (isLegacyPath(item.downloadedFilePath)) {
            item.downloadedFilePath = moveToDownloadDirectory(item.downloadedFilePath);
        }
        MediaSet.MediaItem mediaItem = item.getAudioMediaItem();
        if (mediaItem != null && isLegacyPath(mediaItem.imageDownloadPath)) {
            mediaItem.imageDownloadPath = moveToDownloadDirectory(mediaItem.imageDownloadPath);
        }
    }

    public static File getLegacyDirectoryWithFriendlyName() {
        File directory = new File(Environment.getExternalStorageDirectory(), PlaylistItem.LEGACY_DOWNLOAD_DIR);
        // Returns null when the folder is absent or is a plain file, so callers can tell there is
        // nothing to migrate.
        return directory.isDirectory() ? directory : null;
    }

    private static String moveToDownloadDirectory(String path) {
        File source = new File(path);
        File directory = new File(TheChurchApp.getAppContext().getExternalFilesDir(null), MIGRATED_DOWNLOAD_DIR_NAME);
        // The mkdirs result is ignored; if the folder can't be made, renameTo below fails and the
        // original path is kept.
        directory.mkdirs();
        File target = new File(directory, source.getName());
        // renameTo moves rather than copies and keeps only the file name, so for example
        // <legacy>/x/song.mp3 becomes <external files>/AudioTrack/song.mp3. On failure the error
        // is logged and the unchanged path is returned.
        if (source.renameTo(target)) {
            return target.getAbsolutePath();
        }
        Log.e(TAG, "Unable to move " + path + " to " + target.getAbsolutePath());
        return path;
    }
}
