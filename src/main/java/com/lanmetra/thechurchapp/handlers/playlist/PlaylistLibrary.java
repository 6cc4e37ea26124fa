/*
 * A process-wide singleton keeps the list of downloaded and downloading audio playlist items,
 * saves it as Base64-encoded JSON in the default shared preferences, and starts downloads through
 * DownloadManager, whose callbacks update each item's state. The ordered list playlistItems is the
 * primary data, and itemMap is a lookup index keyed by audio URL that is rebuilt only in
 * notifyLibraryChanged, so code that changes the list must call it before lookups see the change.
 * Class loading builds the instance, which restores saved state, registers for playback events
 * and, 30 seconds later, restarts interrupted downloads. Playback callbacks record the last played
 * position, and a one-time background migration moves legacy file paths behind a progress dialog.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.lanmetra.util.http.DownloadManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AssetUtil;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Provides a library of audio downloads.
 */
public class PlaylistLibrary implements DownloadManager.DownloadListener, MediaPlaybackManager.PlaybackListener {

    /**
     * Name of the extra holding the item's audio URL in the local broadcast whose action is
     * EVENT_TAG.
     */
    public static final String DOWNLOAD_KEY = "downloadKey";
    public static final String EVENT_TAG = "mediaDownloadEvent";
    private static final String TAG = "PlaylistLibrary";
    /**
     * Despite the name, this is a shared preferences key whose value is the Base64 text of the
     * serialized playlist.
     */
    private static final String MEDIA_LIBRARY_FILE_NAME = "AudioTrackDownloadManager";
    /**
     * Subdirectory passed to DownloadManager.getDownloadPath for both audio files and album art.
     */
    private static final String PLAYLIST_ITEM_DOWNLOAD_DIR_NAME = "AudioTrack";
    /**
     * Set once the migration finishes or once no item needs it; checked before any other migration
     * work.
     */
    private static final String PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY = "TCA_3_3_7_AUDIOTRACK_MIGRATION_COMPLETED";
    /**
     * 30 000 ms, used for the first restart after construction and for each retry while a
     * migration runs.
     */
    private static final long RESTART_DOWNLOAD_DELAY = 30 * 1000;

    private static final PlaylistLibrary instance;
    /**
     * Index from audio URL string (see getItemKey) to item; an item without an audio URL is stored
     * under a null key.
     */
    private static HashMap<String, PlaylistItem> itemMap = new HashMap<>();
    /**
     * Newest download is inserted at index 0; getItems returns this same list, not a copy.
     */
    private static ArrayList<PlaylistItem> playlistItems = new ArrayList<>();
    /**
     * True while a migration runs, so restartDownloads reschedules itself instead of reloading
     * files that are being moved.
     */
    private static boolean restartDownloadsSuppressed = false;

    /**
     * Minimum time between automatic state saves while an item is playing.
     */
    private static final long MIN_AUTO_SAVE_GAP_MS = 10000;
    private static ArrayList<Listener> listeners = new ArrayList<>();
    private static final String SHARING_KEY = "SharingDataTrack";

    public static final String SHARING_KEY_MEDIA_PLAYER = "SharingDataAudioPlayer";
    public static final String SHARING_KEY_ITEM = SHARING_KEY;

    static {
        // Static initializers run in textual order, so the collections above are already created
        // when the constructor's restoreState and notifyLibraryChanged use them.
        instance = new PlaylistLibrary();
    }

    /**
     * Time of the last saveState; zero makes the next eligible position callback save immediately.
     */
    private long lastStateSavedTimestamp = 0;

    private PlaylistLibrary() {
        restoreState();
        MediaPlaybackManager.addListenerPersisted(this, true);

        // The no-argument Handler binds to the current thread's Looper, so this class must first
        // be loaded on a thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restartDownloads();
            }
        }, RESTART_DOWNLOAD_DELAY);
    }

    /**
     * Duplicates, judged by equals, are ignored, so a listener is notified once per event.
     */
    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Receivers get only the audio URL and must look the item up themselves, for example with
     * getItem(String).
     */
    private void broadcastState(PlaylistItem item) {
        Intent mediaEvent = new Intent(EVENT_TAG);
        mediaEvent.putExtra(DOWNLOAD_KEY, item.getAudioUrlString());
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(mediaEvent);
    }

    public static void checkAndMigrateMediaDownloads(final Activity activity) {
        SharedPreferences sharedPreferences = TheChurchApp.getDefaultPreferences();

        // If we already migrated, then
        // there's nothing to do here.
        if (sharedPreferences.getBoolean(PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, false)) {
            return;
        }

        // If the user does not allow us to have the external storage permission,
        // then don't migrate yet.
        if (!TheChurchApp.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Returns without setting the flag, so a later call retries once the permission is
            // granted.
            return;
        }

        // Check if any of the playlist items need to migrate.
        boolean hasLegacyFilePaths = false;
        for (PlaylistItem item : playlistItems) {
            if (PlaylistUtil.hasLegacyFilePaths(item)) {
                hasLegacyFilePaths = true;
                break;
            }
        }

        // If no items need migration, then flag the library state
        // as migrated so we don't have to check again.
        if (!hasLegacyFilePaths) {
            sharedPreferences.edit().putBoolean(PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, true).apply();
            return;
        }

        // If the download migration fragment is already showing
        // then don't start migrating downloads a second time.
        if (activity != null) {
            if (activity.getFragmentManager().findFragmentByTag(DownloadMigrationFragment.TAG) != null) {
                return;
            }
        }

        // Do not restart any downloads while the migration runs.
        restartDownloadsSuppressed = true;

        // Only show a modal dialog to interrupt the user if there is more
        // than one item to migrate.
        if (activity != null && playlistItems.size() > 1) {
            // The dialog's maximum is the item count, matching the 1-based progress values
            // published by the task.
            DownloadMigrationFragment fragment = new DownloadMigrationFragment();
            fragment.setCancelable(false); // The user cannot dismiss this dialog.
            fragment.show(activity.getFragmentManager(), DownloadMigrationFragment.TAG);
        }

        // Run the migration asynchronously.
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Any exception ends the whole migration without setting the completed flag, so
                // the next call starts it again; onPostExecute still clears the suppression.
                try {
                    // Migrate AudioTrack downloads.
                    for (PlaylistItem item : playlistItems) {
                        PlaylistUtil.migrateLegacyFilePaths(item);
                        // indexOf plus one gives a 1-based count: the third item publishes 3,
                        // matching the dialog maximum.
                        publishProgress(playlistItems.indexOf(item) + 1);
                    }

                    // Delete any files left behind in the legacy directory.
                    File legacyDir = PlaylistUtil.getLegacyDirectoryWithFriendlyName();
                    if (legacyDir != null) {
                        for (File file : legacyDir.listFiles()) {
                            file.delete();
                        }

                        // The directory is removed after its files because File.delete only
                        // removes an empty directory.
                        legacyDir.delete();
                    }

                    // Mark the migration as completed.
                    TheChurchApp.getDefaultPreferences().edit().putBoolean(PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, true).apply();
                }
                catch (Exception e) {
                    Log.e(TAG, "Audio download migration interrupted: " + e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Allow downloads to be restarted again.
                restartDownloadsSuppressed = false;

                // The current activity is looked up again because the one passed in may have gone
                // away while the task ran.
                Activity activity = TheChurchApp.getCurrentActivity();
                if (activity == null) {
                    return;
                }

                DownloadMigrationFragment fragment = (DownloadMigrationFragment) activity.getFragmentManager().findFragmentByTag(DownloadMigrationFragment.TAG);

                // Check if the dialog is showing. If it is, dismiss it.
                if (fragment != null && fragment.getProgressDialog() != null && fragment.getProgressDialog().isShowing()) {
                    fragment.dismiss();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                Activity activity = TheChurchApp.getCurrentActivity();
                if (activity == null) {
                    return;
                }

                DownloadMigrationFragment fragment = (DownloadMigrationFragment) activity.getFragmentManager().findFragmentByTag(DownloadMigrationFragment.TAG);
                if (fragment != null && fragment.getProgressDialog() != null) {
                    // Runs on the main thread; if no dialog was shown (one item or no activity),
                    // updates are dropped.
                    fragment.getProgressDialog().setProgress(progress[0]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finished, failed or already deleted items are removed at once; pending or running downloads
     * are cancelled first. With suppressNotification true, itemMap is not rebuilt and nothing is
     * saved, so the caller must call notifyLibraryChanged and saveState afterwards.
     */
    public static void deleteItem(PlaylistItem item, boolean suppressNotification) {
        switch (item.downloadState) {
            case DOWNLOAD_COMPLETE:
            case DOWNLOAD_FAILED:
            case DELETED:
                String itemKey = getItemKey(item);
                // Only items indexed under their key are removed; an item absent from itemMap
                // leaves files and list unchanged.
                if (itemMap.containsKey(itemKey)) {
                    playlistItems.remove(item);
                    // The playback manager is told before the files are deleted, while the item
                    // still holds its paths.
                    MediaPlaybackManager.getInstance().onLocalAudioDeleted(item);
                    if (!suppressNotification) {
                        notifyLibraryChanged();
                        saveState();
                    }

                    instance.broadcastState(item);

                    removeSavedSharingData(getSharingDataKey(item));

                    AssetUtil.deleteFile(item.downloadedFilePath);
                    AssetUtil.deleteFile(item.getAudioMediaItemImageDownloadPath());

                    // Offline data is cleared last because the two deletions above read the stored
                    // paths.
                    item.clearOfflineData();
                }
                break;

            case DOWNLOAD_PENDING:
            case DOWNLOAD_IN_PROGRESS:
                String itemUrl = NetworkUtils.urlOrDefault(item.getAudioUrl(), null);
                // When a download is cancelled, onDownloadCancelled later marks the item DELETED
                // and calls deleteItem(item, false), which finishes the removal with notification
                // and saving.
                if (!DownloadManager.cancelDownload(itemUrl)) {
                    // Nothing was cancelled, so no cancel callback will arrive;
                    // update the item here instead.
                    item.downloadState = PlaylistItem.DownloadState.DELETED;
                    // The recursive call lands in the DELETED case, which does the actual removal.
                    deleteItem(item, suppressNotification);
                }
                break;
        }
    }

    /**
     * Returns true only when the item was queued; a null item, disabled downloads, an already
     * indexed URL or an item not in ONLINE_FILE or UNKNOWN state returns false.
     */
    public static boolean downloadItem(PlaylistItem newItem) {
        // Make sure item exists.
        if (newItem == null) {
            return false;
        }

        // We use this as the key map.
        String itemKey = getItemKey(newItem);

        // Make sure downloads is enabled.
        if (!DownloadManager.isDownloadingEnabled()) {
            newItem.showToastUnableToDownload();
            return false;
        }

        // Make sure the item is not already in the library map.
        if (itemMap.containsKey(itemKey)) {
            // Checked against itemMap, which is why notifyLibraryChanged below must run before a
            // second request for the same URL.
            return false;
        }

        // Make sure this item is eligible for download.
        if (newItem.downloadState != PlaylistItem.DownloadState.ONLINE_FILE && newItem.downloadState != PlaylistItem.DownloadState.UNKNOWN) {
            return false;
        }

        // Use this app's title for items without one, unless this is the container app.
        if (!StringUtils.isNotEmpty(newItem.appTitle) && !ApplicationInstance.getCurrentInstance().isContainerApp()) {
            // The library may be shared across apps, so each item records the title of the app
            // that downloaded it.
            newItem.appTitle = ApplicationInstance.getCurrentInstance().getConstant("title");
        }

        // Mark the item as pending download.
        newItem.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;

        // Item has passed all these checks.
        playlistItems.add(0, newItem);
        // Rebuilds itemMap so the new item is indexed before its downloads begin and callbacks
        // arrive.
        notifyLibraryChanged();

        instance.broadcastState(newItem);

        String audioMediaItemImageDownloadUrl = NetworkUtils.urlOrDefault(newItem.getAlbumArtUrl(), null);
        if (audioMediaItemImageDownloadUrl != null) {
            // Album art and audio are both tagged with the item; the callbacks tell them apart by
            // comparing URLs.
            load(audioMediaItemImageDownloadUrl, newItem);
        }

        load(newItem.getAudioUrlString(), newItem);
        // Saved after the loads are queued, while the state is DOWNLOAD_PENDING, so a restart
        // resumes it through restartDownloads.
        saveState();

        // Save the sharing data.
        saveSharingData(getSharingDataKey(newItem), newItem.sharingData);

        return true;
    }

    /**
     * Returns the library's instance for the same audio URL if there is one, otherwise the
     * argument itself, so callers see download state and paths.
     */
    public static PlaylistItem getItem(PlaylistItem item) {
        PlaylistItem libraryItem = getItem(getItemKey(item));
        if (libraryItem != null) {
            return libraryItem;
        }

        return item;
    }

    public static PlaylistItem getItem(String key) {
        PlaylistItem item;
        if (key != null && itemMap.containsKey(key)) {
            item = itemMap.get(key);
            if (item != null) {
                // Every lookup hit resets the item's active media item.
                item.resetActiveMediaItem();
            }
        } else {
            item = null;
        }
        return item;
    }

    /**
     * Null when the item has no audio URL; such items still enter itemMap under the null key.
     */
    private static String getItemKey(PlaylistItem item) {
        return item.getAudioUrl() != null ? item.getAudioUrl().toString() : null;
    }

    public static List<PlaylistItem> getItems() {
        // Callers that change this list must call notifyLibraryChanged and saveState themselves.
        return playlistItems;
    }

    public static SharingData getSavedSharingData(String key) {
        if (StringUtils.isNotEmpty(key)) {
            String jsonStringEncoded = TheChurchApp.getDefaultPreferences().getString(key, null);
            if (jsonStringEncoded != null) {
                // Decoded with the platform charset, matching the getBytes call in
                // saveSharingData.
                String jsonString = new String(Base64.decode(jsonStringEncoded, Base64.DEFAULT));
                return SharingData.deserialize(jsonString);
            }
        }

        return null;
    }

    public static String getSharingDataKey(PlaylistItem item) {
        // Produces "SharingDataTrack-" followed by the audio URL, or null when the item or its URL
        // is missing.
        return item != null && item.getAudioUrl() != null ? String.format("%s-%s", SHARING_KEY, item.getAudioUrlString()) : null;
    }

    public static boolean hasCompletedDownloads() {
        for (PlaylistItem item : playlistItems) {
            if (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
                return true;
            }
        }

        return false;
    }

    /**
     * This instance is the listener for every download, and each callback casts callbackTag to
     * PlaylistItem, so the tag must be a PlaylistItem.
     */
    public static void load(String url, Object callbackTag) {
        String downloadPath = DownloadManager.getDownloadPath(PLAYLIST_ITEM_DOWNLOAD_DIR_NAME, url);
        DownloadManager.download(url, callbackTag, instance, downloadPath);
    }

    /**
     * The insert index refers to the list after removal: moving index 0 to 2 in A, B, C gives B,
     * C, A. Keys do not change, so itemMap stays valid, but listeners are not notified.
     */
    public static void moveItem(int oldPosition, int newPosition) {
        PlaylistItem item = playlistItems.remove(oldPosition);
        playlistItems.add(newPosition, item);
        saveState();
    }

    /**
     * Null listener entries are skipped here, unlike notifyLibraryChanged.
     */
    private void notifyItemUpdated(PlaylistItem item) {
        for (Listener listener : listeners) {
            if (listener != null) {
                listener.onItemUpdated(item);
            }
        }
    }

    /**
     * If two items share a key, the later one in the list wins in the index.
     */
    public static void notifyLibraryChanged() {
        itemMap.clear();
        for (PlaylistItem item : playlistItems) {
            itemMap.put(getItemKey(item), item);
        }

        for (Listener listener : listeners) {
            listener.onLibraryChanged();
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void removeSavedSharingData(String key) {
        if (StringUtils.isNotEmpty(key)) {
            SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
            editor.remove(key);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    /**
     * Only UNKNOWN items are resolved; an item indexed by URL is marked complete even if the
     * library's copy is still downloading.
     */
    public static void resolveDownloadState(PlaylistItem item) {
        if (item == null) {
            return;
        }

        String itemKey = getItemKey(item);
        if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
            if (itemMap.containsKey(itemKey)) {
                item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
            }
            else {
                item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
            }
        }
    }

    public static void restartDownloads() {
        if (!NetworkUtils.isNetworkConnected()) {
            // No connection, so nothing can be restarted.
            return;
        }

        // While a migration is running, try again later.
        if (restartDownloadsSuppressed) {
            // Posts to the calling thread's Looper, like the constructor.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartDownloads();
                }
            }, RESTART_DOWNLOAD_DELAY);

            return;
        }

        Log.d(TAG, "Restarting old downloads");

        for (PlaylistItem item : playlistItems) {
            // Check if the image is missing.
            if (item.getAudioMediaItemImageDownloadUrl() != null) {
                // && binds tighter than ||, so art reloads when a pending or complete item's art
                // is missing or empty, or whenever the item has failed.
                if ((item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING || item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) && (!AssetUtil.exists(item.getAlbumArtSource()) || AssetUtil.getFileSize(item.getAlbumArtSource()) == 0) || item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED) {
                    load(item.getAudioMediaItemImageDownloadUrl().toString(), item);
                }
            }

            // Check if the file is missing.
            if (item.getAudioUrl() != null && ((item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING || item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS) && !DownloadManager.isDownloading(item.getAudioUrl().toString()) || (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE && AssetUtil.getFileSize(item.getAudioSource()) == 0) || item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED)) {
                // Reached for a pending or in-progress item with no active download, a complete
                // item with an empty file, or a failed item; the old file and path are dropped so
                // shouldBeginDownload records the new path.
                AssetUtil.deleteFile(item.downloadedFilePath);
                item.downloadedFilePath = null;
                item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
                load(item.getAudioUrl().toString(), item);
            }
        }
    }

    /**
     * The list is replaced only when a saved value exists; older saves may be in the legacy XML
     * format.
     */
    private static void restoreState() {
        String jsonStringEncoded = TheChurchApp.getDefaultPreferences().getString(MEDIA_LIBRARY_FILE_NAME, null);
        if (jsonStringEncoded != null) {
            String jsonString = new String(Base64.decode(jsonStringEncoded, Base64.DEFAULT));
            playlistItems.clear();

            // Parse either the legacy XML format or the JSON format.
            ArrayList<PlaylistItem> playlist = StringUtils.isXml(jsonString) ? PlaylistUtil.deserializePlaylistFromLegacyXML(jsonString) : PlaylistUtil.playlistFromJson(jsonString);
            playlistItems.addAll(playlist);
        }

        Log.d(TAG, String.format(Locale.US, "There were %d playlist items restored from saved state.", playlistItems.size()));
        // Builds itemMap from the restored list; during construction no listeners are registered
        // yet.
        notifyLibraryChanged();
    }

    public static void saveSharingData(String key, SharingData data) {
        // Empty keys, null data and data without content are not stored, so nothing overwrites an
        // existing entry.
        if (StringUtils.isNotEmpty(key) && data != null && data.hasContent()) {
            String jsonString = SharingData.serialize(data);
            SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
            editor.putString(key, Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT));
            editor.commit();
        }
    }

    /**
     * Serializes the whole list on each call and commits synchronously, which is why position
     * saves are throttled.
     */
    public static void saveState() {
        Log.d(TAG, String.format(Locale.US, "saveState: There are %d playlist items being saved to current saved state.", playlistItems.size()));
        String jsonString = PlaylistUtil.playlistToJson(playlistItems);
        SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
        editor.putString(MEDIA_LIBRARY_FILE_NAME, Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT));
        editor.commit();

        // instance is still null while the constructor runs, so a save from there skips the
        // timestamp.
        if (instance != null) {
            instance.lastStateSavedTimestamp = System.currentTimeMillis();
        }
    }

    @Override
    public void onBufferedChanged(int percentComplete) {

    }

    @Override
    public void onDownloadCancelled(String downloadUrl, String downloadPath, Object callbackTag) {
        PlaylistItem item = (PlaylistItem) callbackTag;
        // Cancellation of the album art download is ignored; only the audio cancellation removes
        // the item.
        if (downloadUrl.equals(item.getAudioUrlString())) {
            item.downloadState = PlaylistItem.DownloadState.DELETED;
            deleteItem(item, false);
        }
    }

    @Override
    public void onDownloadComplete(byte[] bytes, String downloadUrl, String downloadPath, Object callbackTag) {
        PlaylistItem item = (PlaylistItem) callbackTag;

        // Are we downloading the album art for this item?
        String albumArtUrl = NetworkUtils.urlOrDefault(item.getAlbumArtUrl(), null);
        // Finished album art stores its path and saves, but leaves the download state unchanged.
        if (downloadUrl.equals(albumArtUrl)) {
            // Update the image download path in the audio media item.
            if (item.getAudioMediaItem() != null) {
                item.getAudioMediaItem().imageDownloadPath = downloadPath;
            }

            saveState();
            return;
        }

        // Are we downloading the audio for this item?
        if (downloadUrl.equals(item.getAudioUrlString())) {
            // The audio file path was already recorded in shouldBeginDownload, so only the state
            // changes here.
            item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
            saveState();
            broadcastState(item);
            notifyItemUpdated(item);
        }
    }

    @Override
    public void onDownloadFailed(String downloadUrl, String downloadPath, Object callbackTag) {
        PlaylistItem item = (PlaylistItem) callbackTag;
        // Album art failures are ignored, so the item keeps its state and restartDownloads may
        // retry the art later.
        if (downloadUrl != null && downloadUrl.equals(item.getAudioUrlString())) {
            item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_FAILED;
            item.downloadTimeRemaining = -1;
            saveState();
            broadcastState(item);
            notifyItemUpdated(item);
        }
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem item, MediaPlaybackManager mediaPlaybackManager) {

    }

    public void onPlaybackComplete(PlaylistItem item) {
        // Reset the playback position once complete.
        item.lastPlayedPosition = 0;
        saveState();
    }

    @Override
    public void onPlayerStateChanged(PlaybackState state) {

    }

    @Override
    public void onPositionChanged(PlaylistItem item, int pos, int videoDuration) {
        // Only downloaded items keep a position, and a save happens at most once per gap: after a
        // save at 100 000 ms, callbacks up to 110 000 ms are skipped, and their positions are not
        // recorded.
        if (item.isDownloadComplete()) {
            // Save state periodically so the item position can be restored.
            if (System.currentTimeMillis() > lastStateSavedTimestamp + MIN_AUTO_SAVE_GAP_MS) {
                item.lastPlayedPosition = pos;
                saveState();
            }
        }
    }

    @Override
    public void onProgressChanged(String downloadUrl, Object callbackTag, long bytesCompleted, long bytesTotal, long timeRemainingMs) {
        // The callback thread is not assumed to be the main thread, so listener notification is
        // posted to a Handler on the main Looper.
        final PlaylistItem item = (PlaylistItem) callbackTag;
        if (downloadUrl.equals(item.getAudioUrlString())) {
            item.downloadBytesComplete = bytesCompleted;
            item.downloadTotalBytes = bytesTotal;
            item.downloadTimeRemaining = timeRemainingMs;

            // Notify listeners on the main thread.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    PlaylistItem playlistItem = (PlaylistItem) msg.obj;
                    notifyItemUpdated(playlistItem);
                }
            };

            // Update the loading progress on the item.
            handler.sendMessage(handler.obtainMessage(0, item));
        }
    }

    @Override
    public void onScan(MediaPlaybackManager mediaPlaybackManager) {

    }

    /**
     * Clearing the timestamp makes the next position callback after a seek pass the gap check and
     * save at once.
     */
    @Override
    public void onSeekComplete(MediaPlaybackManager mediaPlaybackManager) {
        // If user is seeking, we want to make sure we update saved state right away.
        lastStateSavedTimestamp = 0;
    }

    /**
     * Always allows the download to begin and remembers the path
     * the audio file is downloaded to.
     */
    @Override
    public boolean shouldBeginDownload(String downloadUrl, String downloadPath, Object callbackTag) {
        // Remember where the audio file is being downloaded to.
        PlaylistItem item = (PlaylistItem) callbackTag;
        // Album art callbacks fall through without touching the audio path; the download always
        // begins.
        if (downloadUrl.equals(item.getAudioUrlString())) {
            if (item.downloadedFilePath != downloadPath) {
                item.downloadedFilePath = downloadPath;
                saveState();
            }
        }

        return true;
    }

    /**
     * Non-cancellable progress dialog shown during migration; found again by TAG from the task
     * callbacks.
     */
    public static class DownloadMigrationFragment extends DialogFragment {
        public static final String TAG = "DownloadMigration";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(TheChurchApp.getAppContext().getResources().getString(R.string.dialog_audio_download_migration_message));
            // The maximum is read once, when the dialog is created.
            dialog.setMax(PlaylistLibrary.playlistItems.size());
            return dialog;
        }

        public ProgressDialog getProgressDialog() {
            // The cast holds because onCreateDialog returns a ProgressDialog; it is null before
            // the dialog exists.
            return (ProgressDialog) getDialog();
        }
    }

    /**
     * onItemUpdated reports progress or state changes of one item, and onLibraryChanged follows a
     * rebuild of the item index.
     */
    public interface Listener {
        public void onItemUpdated(PlaylistItem item);

        public void onLibraryChanged();
    }
}
