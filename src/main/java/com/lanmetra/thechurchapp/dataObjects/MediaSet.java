/*
 * Holds the media items of one entry and picks the one to play as audio and the one to play as
 * video. Each pick resolves every item's format from its format string. It then takes the item
 * whose format comes earliest in a preference array. Both arrays are built lazily and cached, and
 * the video array is rebuilt whenever the delegate's answer changes. compare checks equality
 * through those two picks, not the whole list. Items are read and written as a JSON array by Gson,
 * limited to fields marked with Expose.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.api.MediaPreferenceDelegate;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class MediaSet extends ArrayList<MediaSet.MediaItem>
{
	private MediaPreference[] audioPreferenceList = null;
	private MediaPreference[] videoPreferenceList = null;
	
	/**
	 * Consulted on every video pick; when null, as right after fromJson, the HLS-first order is
	 * used.
	 */
	public MediaPreferenceDelegate preferenceDelegate;
	
	public MediaSet()
	{
		
	}
	
	/**
	 * Two sets match when they are the same reference, or both are non-null and their chosen audio
	 * items and chosen video items have equal URLs; the other items in the lists are ignored.
	 */
	public static boolean compare(MediaSet set1, MediaSet set2)
	{
		return (set1 == set2)
			|| (set1 != null && set2 != null
			&& compareMediaItem(set1.getAudioMediaItem(), set2.getAudioMediaItem())
			&& compareMediaItem(set1.getVideoMediaItem(), set2.getVideoMediaItem())
		);
	}
	
	private static boolean compareMediaItem(MediaItem item1, MediaItem item2)
	{		
		// Two null items match; otherwise both must exist and the first must have a non-null URL
		// equal to the second's.
		return (item1 == item2)
			|| (item1 != null && item2 != null
			&& item1.url != null && item1.url.equals(item2.url)
		);
	}
	
	private void ensureAudioPreferences() 
	{
		if(this.audioPreferenceList == null)
		{
			// Only audio formats are listed, so an item with a video-only format is never chosen
			// as audio; UNKNOWN comes last, so an item with an unreadable format is a last resort.
			this.audioPreferenceList = new MediaPreference[]
					{
						new MediaPreference(MediaFormat.MP3, false, true),
						new MediaPreference(MediaFormat.M4A, false, true),
						new MediaPreference(MediaFormat.AUDIO, false, true),
						new MediaPreference(MediaFormat.UNKNOWN, false, true)
					};
		}
	}

	private void ensureVideoPreferences()
	{
		// Defaulting to true keeps HLS ahead of MP4 when no delegate is set.
		boolean hlsEnabled = preferenceDelegate != null ? preferenceDelegate.isLocalPlaybackPreferred(this) : true;

		if (videoPreferenceList != null) {
			// Index 1 alone tells the two orders apart. If the answer flipped, the cached array is
			// dropped and rebuilt below. Example: the array was cached with M3U8 at index 1 and
			// the delegate now returns false, so it becomes RTSP, MP4, M3U8, M4V, _3GP, UNKNOWN.
			boolean isHlsFirstPref = videoPreferenceList[1].format == MediaFormat.M3U8;
			if (hlsEnabled != isHlsFirstPref) {
				videoPreferenceList = null;
			}
		}

		if (videoPreferenceList == null)
		{
			videoPreferenceList = new MediaPreference[]
					{
							new MediaPreference(MediaFormat.RTSP, true, true),
							new MediaPreference(hlsEnabled ? MediaFormat.M3U8 : MediaFormat.MP4, true, true),
							new MediaPreference(hlsEnabled ? MediaFormat.MP4 : MediaFormat.M3U8, true, true),
							new MediaPreference(MediaFormat.M4V, true, true),
							new MediaPreference(MediaFormat._3GP, true, true),
							new MediaPreference(MediaFormat.UNKNOWN, true, true)
					};
		}
	}
	
	public MediaItem CreateMediaItem()
	{
		return new MediaItem();
	}
	
	public void addItem(URL url, MediaFormat forcedFormat)
	{
		// Items with no URL, or whose URL text StringUtils reports as empty, are dropped without
		// notice.
		if(url == null || !StringUtils.isNotEmpty(url.toString()))
			return;
		
		MediaItem newItem = new MediaItem();
		newItem.url = url;
		// A non-null forced format is kept as is, because ensureFormat only resolves a null
		// format.
		newItem.format = forcedFormat;
		this.add(newItem);
	}
	
	public void addItem(URL url, String mediaType)
	{
		if(url == null || !StringUtils.isNotEmpty(url.toString()))
			return;
		
		MediaItem newItem = new MediaItem();
		newItem.url = url;
		// The string is turned into a format only when a pick first looks at this item.
		newItem.formatString = mediaType;
		this.add(newItem);
	}
	
	public MediaItem getAudioMediaItem()
	{
		ensureAudioPreferences();
		return getPreferredMediaItem(this.audioPreferenceList);
	}
	
	public URL getAudioUrl()
	{
		MediaItem selected = getAudioMediaItem();
		return selected != null ? selected.url : null;
	}
	
	public MediaItem getVideoMediaItem()
	{
		ensureVideoPreferences();
		return getPreferredMediaItem(this.videoPreferenceList);
	}
	
	public URL getVideoUrl()
	{
		MediaItem selected = getVideoMediaItem();
		return selected != null ? selected.url : null;
	}
	
	private MediaItem getPreferredMediaItem(MediaPreference[] preferences)
	{
		//resolve format strings
		MediaItem selected = null;
		int bestIndex = Integer.MAX_VALUE;
		for(int i = 0; i < this.size(); i++)
		{
			MediaItem cur = this.get(i);
			// Resolves and caches the enum from formatString on the first visit; later calls leave
			// it unchanged.
			cur.ensureFormat(MediaFormat.UNKNOWN);
			// Only the first entry equal to the item's format is checked before the loop breaks.
			// An item whose format is not in the array is skipped. The strict less-than keeps the
			// earlier item on a tie. Example: items MP4 then M3U8, against the default video
			// order, rank at index 2 and index 1, so the second item wins.
			for(int j = 0; j < preferences.length; j++)
			{
				if(preferences[j].format == cur.format)
				{
					if(preferences[j].isSupported)
					{
						if(j < bestIndex)
						{
							selected = cur;
							bestIndex = j;
						}
					}
					break;
				}
			}
		}
		// Null when the set is empty or no item has a listed, supported format.
		return selected;
	}
	
	/** Makes the items Gson reads through their constructor, so a field a feed omits (downloadable) keeps its default. */
	public static final InstanceCreator<MediaItem> ITEM_CREATOR = new InstanceCreator<MediaItem>()
	{
		@Override
		public MediaItem createInstance(Type type)
		{
			// MediaItem is an inner class and needs an enclosing MediaSet, so a new, otherwise
			// unused set is made for each item.
			return new MediaSet().new MediaItem();
		}
	};

	public static MediaSet fromJson(String json)
	{
		if(json == null)
		{
			// Null JSON gives null rather than an empty set.
			return null;
		}
		
		// MediaSet is a Collection, so Gson reads it as a JSON array of MediaItem, and the creator
		// below supplies the instance to fill.
		Type type = new TypeToken<MediaSet>(){}.getType();
		
		Gson gson = new GsonBuilder()
			.registerTypeAdapter(type, new InstanceCreator<MediaSet>()
			{
				@Override
				public MediaSet createInstance(Type type)
				{				
					return new MediaSet();
				}
			})
			.registerTypeAdapter(MediaItem.class, ITEM_CREATOR)
			.excludeFieldsWithoutExposeAnnotation()
			.create();
		
		return gson.fromJson(json, type);
	}
	
	public String toJson()
	{
		Gson gson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.create();
			
		return gson.toJson(this);
	}

	/**
	 * Maps a MIME type to a file extension through Android's MimeTypeMap, giving null when the
	 * type is unknown to it; for example "audio/mpeg" gives "mp3", a string ensureFormat can parse
	 * as MP3.
	 */
	public static String resolveFormatOfMimeType(String mimeType) {
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}
	
	/**
	 * Pairs a format with whether it may be picked; every entry built in this class is supported,
	 * so order alone decides.
	 */
	private static class MediaPreference
	{
		MediaFormat format;
		boolean isVideo;
		boolean isSupported;
		
		public MediaPreference(MediaFormat format, boolean isVideo, boolean isSupported)
		{
			this.format = format;
			this.isVideo = isVideo;
			this.isSupported = isSupported;
		}
	}
	
	public enum MediaFormat
	{
		/**
		 * Constants match uppercased format strings; ensureFormat adds the leading underscore that
		 * _3GP needs, since a Java name cannot start with a digit.
		 */
		_3GP,
		M3U8,
		M4A,
		M4V,
		MP3,
		MP4,
		RTSP,
		AUDIO,
		UNKNOWN,
	}

	
	public class MediaItem
	{
		@Expose
		public URL url;
		
		@Expose
		public boolean downloadable = true;
		
		@Expose
		public String imageDownloadPath;
		
		@Expose
		@SerializedName("format")
		public String formatString;
		
		@Expose
		public ImageSet images = null;
		
		@Expose
		public ActionHandler giveAction = null;
		
		/**
		 * Never read from or written to JSON; ensureFormat derives it from formatString.
		 */
		@Expose(serialize = false, deserialize = false)
		public MediaFormat format = null;
		
		@Expose
		public double duration;
		
		@Expose
		@SerializedName("customid")
		public String customId;
		
		@Expose
		@SerializedName("sapid")
		public String sapId;
		
		public MediaItem()
		{		
			
		}
		
		public void ensureFormat(MediaFormat defaultFormat)
		{
			if (format == null)
			{
				format = defaultFormat;
				
				if(StringUtils.isNotEmpty(formatString))
				{
					// A leading digit gets an underscore, so "3gp" becomes "_3GP" and matches the
					// enum; formatString itself is rewritten. A string with no matching constant,
					// such as "ogg", makes valueOf throw, and the item keeps defaultFormat.
					char firstChar = formatString.charAt(0);
					if(firstChar >= '0' && firstChar <= '9')
					{
						formatString = "_" + formatString;
					}
					
					try
					{
						format = Enum.valueOf(MediaFormat.class, formatString.toUpperCase());
					}
					catch(Exception ex)
					{
						
					}
				}
			}
		}
		
		public boolean isDownloadable()
		{
			if(!this.downloadable || this.url == null)
				return false;
			
			// Items whose URL uses the rtsp protocol are never downloadable, even with the flag
			// set.
			return !url.getProtocol().equals("rtsp");
		}
	}
}
