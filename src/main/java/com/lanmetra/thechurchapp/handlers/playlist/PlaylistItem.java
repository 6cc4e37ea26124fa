/*
 * Represents one playlist entry that wraps a MediaSet of audio and video items, along with display
 * text, download progress and playback position. An active media item is chosen once from the
 * playback manager's video-requested flag and cached. URL, image, format and cast lookups then go
 * through that item. Display rows and duration or progress text are built from the download state
 * and the last played position. The item saves and restores itself as JSON in the playlist
 * SharedPreferences, under a key taken from the active item's sapId or from a hash of its media
 * URLs.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.databinding.BaseObservable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ImageSet.ImageSpec;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaFormat;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapter;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.DateFormatter;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.lanmetra.util.cast.CastMediaMetadata;
import com.lanmetra.util.cast.PlaybackUtils;

/**
 * Extends BaseObservable so data-binding layouts can observe it; no notify calls are made here.
 */
public class PlaylistItem extends BaseObservable
{
	private static final String TAG = "PlaylistItem";

	public static final String LEGACY_DOWNLOAD_DIR = "/Android/data/lanmetra/media/";

	/**
	 * Filled lazily by getSavedStateKey and never recomputed once non-null, so later media changes
	 * do not move the preferences key.
	 */
	private String savedStateKey = null;

	public static enum DownloadState {
		UNKNOWN, ONLINE_FILE, DOWNLOAD_PENDING, DOWNLOAD_IN_PROGRESS, DOWNLOAD_COMPLETE, DOWNLOAD_FAILED, DELETED;
	}

	@Expose public String title;
	@Expose public String subtitle;
	@Expose public String appTitle;
	@Expose public Date date;
	@Expose public MediaSet media;
	@Expose public List<String> extraSubtitles;
	@Expose public JsonElement broadcast;
	/**
	 * Stored in milliseconds, because getDurationTextForCurrentState compares it with the item
	 * duration times 1000; -1 means never played, which isNew relies on.
	 */
	@Expose @SerializedName("playPosition")
	public int lastPlayedPosition = -1;
	private CastMediaMetadata castMediaMetadata = null;

	@Expose public PlayTrackingData playTrackingData = null;

	@Expose public DownloadState downloadState = DownloadState.UNKNOWN;

	@Expose @SerializedName("audioDownloadPath")
	public String downloadedFilePath;

	@Expose(serialize = false) @SerializedName("actionSheet")
	public SharingData sharingData = null;

	public long downloadTotalBytes = 0;
	public long downloadBytesComplete = 0;
	public long downloadTimeRemaining = -1;

	/**
	 * A float, so dividing a byte count gives fractional megabytes, e.g. 5,242,880 / 1,048,576 =
	 * 5.0, shown as "5.0 MB".
	 */
	private static final float BYTES_IN_MB = 1024*1024;
	private static final String DOWNLOAD_CURRENT_SIZE_FORMAT = "%.1f MB";
	private static final String DOWNLOAD_TIME_REMAINING_FORMAT = "%.1f MB \u2022 %s remaining";

	/**
	 * Cache for getActiveMediaItem; cleared only by resetActiveMediaItem.
	 */
	private MediaItem activeMediaItem = null;

	/**
	 * Creates an empty MediaSet on first use so callers never see null, which also leaves a
	 * non-null media field on the object.
	 */
	private MediaSet getMediaSet()
	{
		if (media == null)
		{
			media = new MediaSet();
		}
		return media;
	}
	/**
	 * Builds new metadata when none is cached or when the playback manager reports the current
	 * item is not castable; otherwise it reuses the cached copy. Each rebuild gets a fresh
	 * PlayTrackingData built from this item.
	 */
	private CastMediaMetadata getCastMediaMetadata()
	{
		if (castMediaMetadata == null || !MediaPlaybackManager.getInstance().isCurrentItemCastable())
		{
			// 1 for video metadata, 3 for audio metadata
			int mediaType = (requestsVideo()) ? 1 : 3;
			MediaItem mediaItem = getActiveMediaItem();
			String c_id = (mediaItem != null) ? mediaItem.sapId : null;
			castMediaMetadata = PlaybackUtils.createCastMetadata(mediaType, c_id, title, getSubtitle(), media, getActiveAlbumArtImages(), new PlayTrackingData(this), sharingData);
		}
		return castMediaMetadata;
	}

	/**
	 * Casts the active item's URL and starts at lastPlayedPosition.
	 */
	public void cast()
	{
		String urlString = getActiveMediaItemUrlString();
		CastMediaMetadata castMediaMetadata = getCastMediaMetadata();
		PlaybackUtils.castMedia(urlString, castMediaMetadata, true, lastPlayedPosition);
	}

	public String getAudioMediaItemImageDownloadPath()
	{
		MediaItem mediaItem = getAudioMediaItem();
		return (mediaItem != null) ? mediaItem.imageDownloadPath : null;
	}

	public String getAudioUrlString()
	{
		URL url = getAudioUrl();
		return NetworkUtils.urlOrDefault(url, null);
	}

	public String getVideoUrlString()
	{
		URL url = getVideoUrl();
		return NetworkUtils.urlOrDefault(url, null);
	}

	public ImageSet getActiveAlbumArtImages()
	{
		ImageSet images = null;

		MediaItem item = getActiveMediaItem();

		if (item != null)
		{
			images = item.images;
		}

		return images;
	}

	/**
	 * Unlike getActiveAlbumArtImages, always reads the audio item, whatever the video flag says.
	 */
	public ImageSet getAlbumArtImages()
	{
		ImageSet images = null;

		MediaItem audioMediaItem = getAudioMediaItem();

		if (audioMediaItem != null)
		{
			images = audioMediaItem.images;
		}

		return images;
	}

	public URL getAlbumArtUrl()
	{
		return getAlbumArtUrlForWidth(-1);
	}

	public URL getAlbumArtUrlForWidth(int width)
	{
		URL url = null;

		ImageSet images = getAlbumArtImages();

		if (images != null)
		{
			url = images.getOptimalUrl(width, 0, null);
		}

		return url;
	}

	/**
	 * Returns null when there are no extra subtitles or the index is past the end.
	 */
	public String getAlternativeRow(int index)
	{
		return (extraSubtitles != null && index < extraSubtitles.size()) ? extraSubtitles.get(index) : null;
	}

	public MediaItem getAudioMediaItem()
	{
		return getMediaSet().getAudioMediaItem();
	}

	public URL getAudioUrl()
	{
		MediaSet mediaSet = getMediaSet();
		return mediaSet.getAudioUrl();
	}

	/**
	 * Reads a global flag on the playback manager, so the chosen item depends on app state at the
	 * moment of the first call.
	 */
	protected boolean requestsVideo()
	{
	    return MediaPlaybackManager.getInstance().videoRequested;
	}

	/**
	 * Null when there is no active item or the item has no URL.
	 */
	public String getActiveMediaItemUrlString()
	{
		URL url = null;

		MediaItem item = getActiveMediaItem();

		if (item != null)
		{
			url = item.url;
		}

		return NetworkUtils.urlOrDefault(url, null);
	}

	public String getActiveMediaItemSapId()
	{
		String sapId = null;

		MediaItem mediaItem = getActiveMediaItem();

		if (mediaItem != null)
		{
			sapId = mediaItem.sapId;
		}

		return sapId;
	}

	public String getActiveMediaItemCustomId()
	{
		String customId = null;

		MediaItem mediaItem = getActiveMediaItem();

		if (mediaItem != null)
		{
			customId = mediaItem.customId;
		}

		return customId;
	}

	public MediaFormat getActiveMediaItemFormat()
	{
		MediaFormat format = MediaFormat.UNKNOWN;

		MediaItem item = getActiveMediaItem();

		if (item != null)
		{
			format = item.format;
		}

		return format;
	}

	public ImageSpec getActiveImageSpec()
	{
		ImageSpec spec = null;

		ImageSet imageSet = null;

		MediaItem mediaItem = getActiveMediaItem();

		if (mediaItem != null)
		{
			imageSet = mediaItem.images;
		}

		if (imageSet != null)
		{
		    spec = imageSet.getOptimalImageSpec(-1, 0, null);
		}

		return spec;
	}

	public String getActiveColorHex()
	{
		String colorHex = null;

		ImageSpec spec = getActiveImageSpec();

		if (spec != null)
		{
			colorHex = spec.color;
		}

		return colorHex;
	}

	/**
	 * Picks the video or audio item by the video flag on the first call and keeps it after that. A
	 * null result is not cached, so the lookup repeats on every call until an item exists.
	 */
	public MediaItem getActiveMediaItem()
	{
		if (activeMediaItem == null)
		{
			activeMediaItem = (requestsVideo()) ? getMediaSet().getVideoMediaItem() : getMediaSet().getAudioMediaItem();
		}

		return activeMediaItem;
	}

	public void resetActiveMediaItem()
	{
		activeMediaItem = null;
	}

	public MediaItem getVideoMediaItem()
	{
		return getMediaSet().getVideoMediaItem();
	}

	public URL getVideoUrl()
	{
		return getMediaSet().getVideoUrl();
	}

	/**
	 * Needs both a non-blank path and the DOWNLOAD_COMPLETE state; either alone counts as not
	 * downloaded.
	 */
	public boolean isDownloadComplete()
	{
		return StringUtils.hasText(downloadedFilePath) && (downloadState == DownloadState.DOWNLOAD_COMPLETE);
	}

	/**
	 * Only the audio item decides this; video items are never downloaded through this check.
	 */
	public boolean isDownloadable()
	{
		MediaSet mediaSet = getMediaSet();
		MediaItem audioMediaItem = mediaSet.getAudioMediaItem();

		return audioMediaItem != null && audioMediaItem.isDownloadable();
	}

	/**
	 * Same value as the saved-state key, so it can be null for an item that has no sapId and no
	 * URLs.
	 */
	public String getIdentifier()
	{
		return getSavedStateKey();
	}

	/**
	 * Prefers the local file once the download is complete and falls back to the remote audio URL
	 * otherwise.
	 */
	public String getAudioSource()
	{
		return (isDownloadComplete()) ? downloadedFilePath : getAudioUrlString();
	}

	/**
	 * A downloaded image path on the audio item wins over the remote album-art URL.
	 */
	public String getAlbumArtSource()
	{
		String localAlbumArtSource = getAudioMediaItemImageDownloadPath();

		return (localAlbumArtSource != null) ? localAlbumArtSource : NetworkUtils.urlOrDefault(getAlbumArtUrl(), null);
	}

	public URL getAudioMediaItemImageDownloadUrl()
	{
		URL url = null;

		MediaItem item = getAudioMediaItem();

		ImageSet imageSet = null;

		if (item != null)
		{
			imageSet = item.images;
		}

		if (imageSet != null)
		{
			// Asks for the device's largest image dimension in both directions, so the stored
			// image suits any screen size.
			int width = DeviceUtils.getMaxImageDimension();
			int height = DeviceUtils.getMaxImageDimension();

			url = imageSet.getOptimalUrl(width, height, null);
		}

		return url;
	}

	/**
	 * Only downloaded items that were never played (position below zero) count as new; anything
	 * not downloaded is never new.
	 */
	public boolean isNew()
	{
		boolean isNew = false;

		if (isDownloadComplete())
		{
			isNew = (lastPlayedPosition < 0);
		}

		return isNew;
	}

	/**
	 * Two items match if they are the same object or their MediaSets compare equal; titles, dates
	 * and download state are ignored.
	 */
	public boolean matches(
	        PlaylistItem other)
	{
		return (this == other)
				|| (other != null && MediaSet.compare(media, other.media));
	}

	/**
	 * Creates the set when it is missing. It appends a fresh item from CreateMediaItem when the
	 * set is empty or its first entry is null.
	 */
	public void ensureMediaSetHasAtLeastOneItem()
	{
		if (media == null || media.isEmpty() || media.get(0) == null)
		{
			if (media == null)
			{
				media = new MediaSet();
			}
			media.add(media.CreateMediaItem());
		}
	}

	/**
	 * Until the state is DOWNLOAD_COMPLETE, only the title row is returned. After that it adds a
	 * second row and a date row. The date uses MEDIUM style and is joined to the first extra
	 * subtitle, as "<date> • <extra>"; with no date, the extra subtitle stands alone. Rows with no
	 * text are skipped.
	 */
	public ArrayList<String> getTextArrayForCurrentState()
	{
		boolean isFinished = (downloadState == DownloadState.DOWNLOAD_COMPLETE);

		ArrayList<String> textRows = new ArrayList<>();

		String titleRow = title;

		if (StringUtils.hasText(titleRow))
		{
			textRows.add(titleRow);
		}

		if (isFinished)
		{
			// Uses appTitle instead of subtitle only when isContainerApp is true and appTitle has
			// text.
			String secondRow = (isContainerApp() && StringUtils.hasText(appTitle)) ? appTitle : subtitle;

			if (StringUtils.hasText(secondRow))
			{
				textRows.add(secondRow);
			}

			String subtitleRow = null;

			String dateRow = null;

			if (date != null)
			{
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				dateRow = dateFormat.format(date);
			}

			if (extraSubtitles != null && extraSubtitles.size() > 0)
			{
				subtitleRow = extraSubtitles.get(0);
			}

			if (StringUtils.hasText(dateRow) && StringUtils.hasText(subtitleRow))
			{
				dateRow = String.format("%s \u2022 %s", dateRow, subtitleRow);
			}
			else if (!StringUtils.hasText(dateRow))
			{
				dateRow = subtitleRow;
			}

			if (StringUtils.hasText(dateRow))
			{
				textRows.add(dateRow);
			}
		}

		return textRows;
	}

	/**
	 * Ignores download state and gives up to four separate rows: title, subtitle, LONG-style date
	 * and the first extra subtitle.
	 */
	public List<String> getTextArray()
	{
		ArrayList<String> textRows = new ArrayList<>();

		if (StringUtils.hasText(title))
		{
			textRows.add(title);
		}

		if (StringUtils.hasText(subtitle))
		{
			textRows.add(subtitle);
		}

		if (date != null)
		{
			DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.LONG);
			String row = dateInstance.format(date);
			textRows.add(row);
		}

		if (extraSubtitles != null && extraSubtitles.size() > 0)
		{
			textRows.add(extraSubtitles.get(0));
		}

		return textRows;
	}

	/**
	 * Hook for subclasses; returning false here means getTextArrayForCurrentState always uses
	 * subtitle.
	 */
	protected boolean isContainerApp()
	{
		return false;
	}

	/**
	 * Falls back in order: the subtitle field if it has text, then the LONG-style date, then the
	 * first extra subtitle, else null.
	 */
	public String getSubtitle()
	{
		String subtitle = null;

		if (StringUtils.hasText(this.subtitle))
		{
			subtitle = this.subtitle;
		}
		else if (date != null)
		{
			subtitle = DateFormat.getDateInstance(DateFormat.LONG).format(date);
		}
		else if (extraSubtitles != null && extraSubtitles.size() > 0)
		{
			subtitle = extraSubtitles.get(0);
		}

		return subtitle;
	}

	protected Context getContext()
	{
		return TheChurchApp.getAppContext();
	}

	/**
	 * While not downloaded, a known total size gives, e.g., 10,485,760 bytes → "10.0 MB • <time>
	 * remaining". A known time without a total shows only the bytes done so far, and a failed
	 * download shows the failure string; otherwise the result is null. Once downloaded, it shows
	 * the playback time left: duration 120.5 s → 120500 ms, minus a position of 30000 gives 90500
	 * ms to format.
	 */
	public String getDurationTextForCurrentState()
	{
		String duration = null;

		boolean isFinished = (downloadState == DownloadState.DOWNLOAD_COMPLETE);

		if (!isFinished)
		{
			if (downloadTotalBytes > 0)
			{
				// Shows the total size, not bytes completed, next to the time remaining.
				float totalSize = downloadTotalBytes / BYTES_IN_MB;
				String timeText = DateFormatter.formatRemaining((int)downloadTimeRemaining, true);
				duration = String.format(Locale.getDefault(), DOWNLOAD_TIME_REMAINING_FORMAT, totalSize, timeText);
			}
			else if (downloadTimeRemaining > 0)
			{
				float currentSize = downloadBytesComplete / BYTES_IN_MB;
				duration = String.format(Locale.getDefault(), DOWNLOAD_CURRENT_SIZE_FORMAT, currentSize);
			}
			else if (downloadState == DownloadState.DOWNLOAD_FAILED)
			{
				duration = getContext().getString(R.string.download_failed);
			}
		}
		else
		{
			int currentTime = 0;
			int duration_millis = 0;

			MediaItem item = getActiveMediaItem();

			if (item != null)
			{
				currentTime = lastPlayedPosition;
				duration_millis = (int)(item.duration * 1000.0);
			}

			// A position of -1, one at or past the end, or a missing item (duration 0) gives no
			// remaining-time text.
			if (currentTime >= 0 && currentTime < duration_millis)
			{
				int remaining_time = duration_millis - currentTime;
				duration = formatDuration(remaining_time);
			}

			// A playing item with no remaining-time text shows the now-playing label instead.
			if (isPlaying() && !StringUtils.hasText(duration))
			{
				duration = getContext().getString(R.string.nowplaying_button);
			}
		}

		return duration;
	}

	protected String formatDuration(
	        long milliseconds)
	{
		return DateFormatter.formatTime(milliseconds, 50);
	}

	protected boolean isPlaying()
	{
		return MediaPlaybackManager.getInstance().isItemActive(this);
	}

	/**
	 * Returns a separate PlaylistItem read from preferences and does not copy anything into this
	 * one. The result is null when there is no key or nothing is stored, and parse errors are
	 * logged and also give null. Reading registers the HandlerTypeAdapter factory, which saveState
	 * does not add.
	 */
	public PlaylistItem getSavedState()
	{
		PlaylistItem result = null;

		boolean validKey = StringUtils.hasText(getSavedStateKey());

		if (!validKey)
		{
			return result;
		}

		SharedPreferences playlistPreferences = TheChurchApp.getPlaylistPreferences();
		String object = playlistPreferences.getString(getSavedStateKey(), null);
		Gson gson = PlaylistUtil.getGsonBuilderForPlaylist().registerTypeAdapterFactory(HandlerTypeAdapter.adapterFactory).create();
		try
		{
			result = gson.fromJson(object, PlaylistItem.class);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error: " + e.toString());
		}

		return result;
	}

	/**
	 * Writes this item as JSON under its key with a synchronous commit; items without a key are
	 * silently not saved.
	 */
	public void saveState()
	{
		boolean validKey = StringUtils.hasText(getSavedStateKey());

		if (!validKey)
		{
			return;
		}

		Gson gson = PlaylistUtil.getGsonBuilderForPlaylist().create();
		SharedPreferences playlistPreferences = TheChurchApp.getPlaylistPreferences();
		SharedPreferences.Editor editor = playlistPreferences.edit();
		String object = gson.toJson(this);
		editor.putString(getSavedStateKey(), object);
		editor.commit();
	}

	/**
	 * Prefers the active item's sapId. Otherwise it hashes the audio URL followed by the video
	 * URL, so an item with both URLs differs from one with only the audio URL. With neither, the
	 * key stays null and is retried on the next call.
	 */
	private String getSavedStateKey()
	{
		if (savedStateKey == null)
		{
			savedStateKey = getActiveMediaItemSapId();
		}

		if (savedStateKey == null)
		{
			String key = "";
			String audioUrlString = getAudioUrlString();

			if (audioUrlString != null)
			{
				key = String.format("%s%s", key, audioUrlString);
			}

			String videoUrlString = getVideoUrlString();
			if (videoUrlString != null)
			{
				key = String.format("%s%s", key, videoUrlString);
			}

			boolean hasText = StringUtils.hasText(key);

			if (hasText)
			{
				savedStateKey = DateFormatter.hashString(key);
			}
		}

		return savedStateKey;
	}

	/**
	 * Does nothing when no key can be derived, matching saveState.
	 */
	public void removeSavedState()
	{
		boolean validKey = StringUtils.hasText(getSavedStateKey());

		if (!validKey)
		{
			return;
		}

		SharedPreferences playlistPreferences = TheChurchApp.getPlaylistPreferences();
		SharedPreferences.Editor editor = playlistPreferences.edit();
		editor.remove(getSavedStateKey());
		editor.commit();
	}

	/**
	 * Resets the stored paths and state to ONLINE_FILE but does not touch files on disk or the
	 * byte counters, and does not save.
	 */
	public void clearOfflineData()
	{
		downloadedFilePath = null;

		MediaItem mediaItem = getAudioMediaItem();

		if (mediaItem != null)
		{
			mediaItem.imageDownloadPath = null;
		}

		downloadTimeRemaining = -1;
		downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
	}

	/**
	 * Falls back to the generic "This audio" when the title is blank; otherwise it puts the title
	 * in quotes inside the resource format string.
	 */
	public void showToastUnableToDownload()
	{
		String titleStr = "This audio";

		if (StringUtils.hasText(title))
		{
			titleStr = String.format("\"%s\"", title);
		}

		String format = getContext().getString(R.string.audioTrackUnableToDownload);
		String flourishText = String.format(format, titleStr);
		int duration = Toast.LENGTH_LONG;
		Toast.makeText(getContext(), flourishText, duration).show();
	}

}
