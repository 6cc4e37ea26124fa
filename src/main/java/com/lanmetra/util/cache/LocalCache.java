/*
 * Per-app asset cache driven by manifests: a default one bundled in the app assets, an active one
 * whose hash is stored in SharedPreferences, and a pending one being downloaded.
 * initializePendingManifest compares a server hash with the stored active and pending hashes and,
 * for a new hash, downloads the manifest and verifies its MD5. It then records the manifest as
 * pending and downloads each item that fails validation. Once all item downloads complete and the
 * manifest validates, pending is promoted to active and the delegate is notified. Static getters
 * resolve a key to a color, bitmap or file from the active manifest, then the default one, and for
 * sub apps from the root app's active manifest.
 */
package com.lanmetra.util.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;

import com.lanmetra.util.http.DownloadManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BitmapUtils;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.PathUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.cache.CacheItem.CacheItemType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocalCache implements DownloadManager.DownloadListener
{
	/**
	 * Outcome of the last pending-manifest attempt; debugAppendCacheData reports the message only
	 * for FAILED.
	 */
	private enum ManifestStatus {
		NONE,
		SUCCESS,
		FAILED,
		UNKNOWN
	};

	private static final String TAG = "LocalCache";

	private static final String DIR = "LocalCache";

	private static final String FILENAME_MANIFEST = "cache.json";

	/**
	 * Both keys are suffixed with the app key, so each app instance keeps its own active and
	 * pending manifest hash.
	 */
	private static final String FORMAT_KEY_LOCALCACHE_HASH_ACTIVE = "localCacheHashActive_%s";
	private static final String FORMAT_KEY_LOCALCACHE_HASH_PENDING = "localCacheHashPending_%s";

	private static final String FILE_LOCALCACHE_DEFAULT = "defaultCache.json";
	private static final String FILE_LOCALCACHE_SCHEME = "file";

	private CacheManifest manifestDefault;
	private CacheManifest manifestActive;
	private CacheManifest manifestPending;

	private ManifestStatus manifestStatus;
	private String manifestStatusMessage;
	/**
	 * Item downloads still outstanding for the pending manifest; downloadPendingManifestItems
	 * holds one extra count while it queues downloads.
	 */
	private int pendingDownloads;

	private AppLoadListener setupDelegate;
	private String appKey;

	public LocalCache(String appKey)
	{
		this.manifestStatus = ManifestStatus.NONE;
		this.manifestStatusMessage = null;
		this.pendingDownloads = 0;
		this.setupDelegate = null;
		this.appKey = appKey;

		initializeCache();
	}

	/**
	 * Moves the pending hash to the active key in preferences and the pending manifest into
	 * manifestActive, indexing it for lookups, then reports that loading started.
	 */
	private void activatePendingManifest()
	{
		SharedPreferences defaultPrefs = TheChurchApp.getDefaultPreferences();

		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putString(getActiveHashKey(), defaultPrefs.getString(getPendingHashKey(), null));
		editor.remove(getPendingHashKey());
		editor.commit();

		ApplicationInstance.getCurrentInstance().appMenuCurrent = true;
		ApplicationInstance completedApp = ApplicationInstance.getCurrentInstance();
		this.manifestStatus = ManifestStatus.SUCCESS;
		this.manifestStatusMessage = "Manifest Loaded";
		this.manifestActive = this.manifestPending;
		this.manifestPending = null;
		if (this.manifestActive != null) { this.manifestActive.index(); }
		if (setupDelegate != null) { setupDelegate.onLoadStarted(completedApp); }
	}

	public static void debugAppendCacheData(List<Pair<String, String>> debugData)
	{
		LocalCache cache = ApplicationInstance.getCurrentInstance().getLocalCache();

		SharedPreferences defaultPrefs = TheChurchApp.getDefaultPreferences();

		debugData.add(Pair.create("active manifest hash", defaultPrefs.getString(cache.getActiveHashKey(), "none")));
		debugData.add(Pair.create("pending manifest hash", defaultPrefs.getString(cache.getPendingHashKey(), "none")));

		if (cache.manifestStatus == ManifestStatus.FAILED)
		{
			debugData.add(Pair.create("manifest error", cache.manifestStatusMessage));
		}
	}

	/**
	 * Every item is checked before any download starts, so one non-local item whose path falls
	 * outside the cache directory rejects the whole manifest.
	 */
	private void downloadPendingManifestItems()
	{
		this.manifestStatusMessage = null;
		this.manifestStatus = ManifestStatus.UNKNOWN;

		if (this.manifestPending == null)
		{
			pendingManifestFailed("Pending manifest missing");
			return;
		}

		List<CacheItem> itemsToDownload = this.manifestPending.cacheItems;
		if (itemsToDownload == null)
		{
			pendingManifestFailed("Pending manifest missing cache items");
			return;
		}

		for (CacheItem cacheItem : itemsToDownload)
		{
			if (!NetworkUtils.isLocalUri(cacheItem.url) && !isInCacheDirectory(getFilePathForCacheItem(cacheItem)))
			{
				pendingManifestFailed(String.format("Invalid cache item key: %s", cacheItem.key));
				return;
			}
		}

		// The count starts at 1 so that completions arriving while the loop still queues downloads
		// cannot reach zero and activate early; for example, two downloads raise it to 3, the
		// decrement below leaves 2, and the second completion brings it to 0.
		pendingDownloads = 1;
		for (CacheItem cacheItem : itemsToDownload)
		{
			if (!cacheItem.validate())
			{
				pendingDownloads++;

				String downloadPath = getFilePathForCacheItem(cacheItem);
				DownloadManager.download(cacheItem.url, cacheItem.hash, this, downloadPath);
			}
		}

		// A count still at 1 means every item was already valid or every queued download has
		// already completed, so activation happens here; the decrement then drops the guard.
		if (pendingDownloads == 1) { activatePendingManifest(); }
		pendingDownloads--;
	}

	private String getActiveHashKey()
	{
		return String.format(FORMAT_KEY_LOCALCACHE_HASH_ACTIVE, appKey);
	}

	/**
	 * Returns the image entry with its url replaced by the path of the image-set URL chosen for
	 * the width, minus its leading slash. The url field of the stored entry itself is overwritten.
	 * Returns null when there is no image entry, no image set or no URL fits.
	 */
	public static CacheItem getCacheImageItem(String key, int width)
	{
		CacheItem cacheItem = getCachedItem(key, CacheItemType.Image);

		if (cacheItem != null && cacheItem.imageSet != null)
		{
			URL defaultUrl = cacheItem.imageSet.getOptimalUrl(width, 0, null);
			if (defaultUrl == null) { return null; }

			String defaultPath = getFilePathForImageUrl(defaultUrl);
			cacheItem.url = defaultPath;
		}
		else
		{
			return null;
		}

		return cacheItem;
	}

	/**
	 * Opens the item's data. An absolute url is read as a file, a local URI from the app assets,
	 * and any other url from the downloaded file named by key and hash. Returns null for a null
	 * item; the caller closes the stream.
	 */
	public static InputStream getCacheItemStream(CacheItem cacheItem) throws IOException
	{
		if (cacheItem != null)
		{
			InputStream is = null;

			// resolve
			if (PathUtils.isAbsolutePath(cacheItem.url))
			{
				is = new FileInputStream(cacheItem.url);
			}
			else if (NetworkUtils.isLocalUri(cacheItem.url))
			{
				String assetPath = NetworkUtils.resolvePath(cacheItem.url);
				is = TheChurchApp.getAppContext().getAssets().open(assetPath);
			}
			else
			{
				// Same key_hash naming as getFilePathForCacheItem, so this finds the file the
				// download was written to.
				String downloadPath = String.format("%s/%s_%s", DownloadManager.getCacheDirectory(LocalCache.class), cacheItem.key, cacheItem.hash);
				is = new FileInputStream(downloadPath);
			}

			return is;
		}

		return null;
	}

	public static Bitmap getCachedBitmap(String key, int width)
	{
		final CacheItem cacheItem = getCacheImageItem(key, width);
		if (cacheItem == null) { return null; }

		return BitmapUtils.Decoder.decodeBitmap(new BitmapUtils.Decoder.StreamProvider() {
			@Override
			public InputStream getBitmapStream() throws IOException
			{
				return getCacheItemStream(cacheItem);
			}
		}, width);
	}

	public static Integer getCachedColor(String key)
	{
		CacheItem cacheItem = getCachedItem(key, CacheItemType.Color);
		return cacheItem != null ? Color.parseColor(cacheItem.color) : null;
	}

	/**
	 * Reads the whole file entry into memory; a missing entry or any read failure returns null.
	 */
	public static byte[] getCachedFile(String key)
	{
		CacheItem cacheItem = getCachedItem(key, CacheItemType.File);
		try
		{
			InputStream is = getCacheItemStream(cacheItem);
			if (is != null)
			{
				byte[] buffer = new byte[is.available()];
				is.read(buffer, 0, is.available());

				is.close();
				return buffer;
			}
		}
		catch (Exception e) {}

		return null;
	}

	/**
	 * Resolves a key from the active manifest, falling back to the default manifest. For a sub
	 * app, the root app's active entry replaces that result when nothing was found or the root
	 * entry is global. Example: a sub app with its own color entry still gets the root's color if
	 * the root marks it global.
	 */
	private static CacheItem getCachedItem(String key, CacheItemType itemType)
	{
		ApplicationInstance appInstance = ApplicationInstance.getCurrentInstance();
		// color and image assets come from the theming instance
		if (itemType == CacheItemType.Color || itemType == CacheItemType.Image)
		{
			appInstance = ApplicationInstance.getInstanceForTheming();
		}

		LocalCache cache = appInstance.getLocalCache();

		CacheItem targetItem = null;
		CacheItem activeItem = cache.manifestActive == null
				? null : getCachedItem(key, itemType, cache.manifestActive.indexedItems);
		CacheItem defaultItem = cache.manifestDefault == null
				? null : getCachedItem(key, itemType, cache.manifestDefault.indexedItems);

		targetItem = activeItem != null ? activeItem : defaultItem;
		if (appInstance.getIsSubApp())
		{
			CacheManifest rootManifest = ApplicationInstance.getRootInstance().getLocalCache().manifestActive;
			CacheItem rootActiveItem = rootManifest == null ? null :
					getCachedItem(key, itemType, rootManifest.indexedItems);

			if (rootActiveItem != null && (targetItem == null || rootActiveItem.isGlobal))
			{
				targetItem = rootActiveItem;
			}
		}

		return targetItem;
	}

	/**
	 * An entry found under the key but with a different type counts as absent.
	 */
	private static CacheItem getCachedItem(String key, CacheItemType itemType, HashMap<String, CacheItem> itemMap)
	{
		if (itemMap != null && itemMap.containsKey(key))
		{
			CacheItem cachedItem = itemMap.get(key);
			if (cachedItem.itemType == itemType) { return cachedItem; }
		}

		return null;
	}

	/**
	 * Local URIs are used as they are; downloaded items go to cacheDir/key_hash, so a new hash
	 * gives a new file name.
	 */
	public static String getFilePathForCacheItem(CacheItem item)
	{
		if (item == null) { return null; }
		
		// local path is left as is, a download url is transformed to a local path
		if (NetworkUtils.isLocalUri(item.url)) { return item.url; }
		else { return String.format("%s/%s_%s", DownloadManager.getCacheDirectory(LocalCache.class), item.key, item.hash); }
	}

	/**
	 * Canonical paths resolve .. and symbolic links, and the separator suffix stops a sibling
	 * directory whose name merely starts with the base name from matching.
	 */
	private static boolean isInCacheDirectory(String path)
	{
		if (path == null) { return false; }

		try
		{
			String basePath = new File(DownloadManager.getCacheDirectory(LocalCache.class)).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		}
		catch (IOException e) { return false; }
	}

	public static String getFilePathForImageUrl(URL url)
	{
		return url.getPath().replaceFirst("^\\/", "");
	}

	/**
	 * Builds cacheDir/cache.json_<hash> from the hash stored under the given preference key; with
	 * no stored hash, String.format writes the text null into the name.
	 */
	private static String getFilePathForManifest(String key)
	{
		String hashString = TheChurchApp.getDefaultPreferences().getString(key, null);

		String result = String.format("%s/%s_%s",
				DownloadManager.getCacheDirectory(LocalCache.class), FILENAME_MANIFEST, hashString);

		return result;
	}

	private String getPendingHashKey()
	{
		return String.format(FORMAT_KEY_LOCALCACHE_HASH_PENDING, appKey);
	}

	/**
	 * Default manifest urls are prefixed with the LocalCache asset folder, and both manifests are
	 * indexed because lookups read indexedItems.
	 */
	private void initializeCache()
	{
		manifestDefault = loadDefaultManifest();
		if (manifestDefault != null)
		{
			for (CacheItem cacheItem : manifestDefault.cacheItems)
			{
				cacheItem.url = String.format("%s/%s", DIR, cacheItem.url);
			}

			manifestDefault.index();
		}

		manifestActive = loadManifest(getActiveHashKey());
		if (manifestActive != null)
		{
			manifestActive.index();
		}
	}

	private CacheManifest loadDefaultManifest()
	{
		CacheManifest result = null;

		try
		{
			Context context = TheChurchApp.getAppContext();
			InputStream is = context.getAssets().open(String.format("%s/%s", DIR, FILE_LOCALCACHE_DEFAULT));

			result = parseManifest(is);
			is.close();
		}
		catch (Exception e) {}

		return result;
	}

	/**
	 * A failure to open or parse the stored manifest removes its hash key, so the next
	 * initializePendingManifest treats the server hash as new and downloads it again.
	 */
	private CacheManifest loadManifest(String key)
	{
		CacheManifest result = null;
		String path = getFilePathForManifest(key);

		if (path != null)
		{
			try
			{
				InputStream is = new FileInputStream(path);
				result = parseManifest(is);
				is.close();
			}
			catch (Exception e)
			{
				// delete key on failure, manifest is no longer valid
				SharedPreferences defaultPrefs = TheChurchApp.getDefaultPreferences();

				SharedPreferences.Editor editor = defaultPrefs.edit();
				editor.remove(key);
				editor.commit();
			}
		}

		return result;
	}

	/**
	 * Lowercase hex MD5, two digits per byte, for example 10 becomes 0a; returns null if MD5 is
	 * unavailable. Manifest hashes are lowercased to match this form.
	 */
	public static String md5Hash(byte[] bytes)
	{
		MessageDigest md;
		byte[] digest;
		try
		{
			md = MessageDigest.getInstance("MD5");
			md.update(bytes);
			digest = md.digest();
		}
		catch (Exception e) { return null; }

		StringBuilder sb = new StringBuilder();
		for (byte hexByte : digest)
		{
			sb.append(String.format(Locale.US, "%02x", hexByte));
		}

		return sb.toString();
	}

	/**
	 * The bytes are decoded with the platform default charset before parsing.
	 */
	private CacheManifest parseManifest(InputStream is) throws IOException
	{
		byte[] buffer = new byte[is.available()];
		is.read(buffer, 0, is.available());

		return parseManifest(new String(buffer));
	}

	/**
	 * Records the failure and drops the pending manifest while manifestActive stays as it was,
	 * then still notifies the delegate that loading started.
	 */
	private void pendingManifestFailed(String details)
	{
		this.manifestStatusMessage = details;
		this.manifestStatus = ManifestStatus.FAILED;
		this.manifestPending = null;
		ApplicationInstance failedApp = ApplicationInstance.getCurrentInstance();
		failedApp.appMenuCurrent = true;

		if (setupDelegate != null) { setupDelegate.onLoadStarted(failedApp); }
	}

	/**
	 * Entry point for a server-supplied manifest; an empty url or hash is ignored.
	 */
	public void initializePendingManifest(String manifestUrl, String manifestHash)
	{
		if (!StringUtils.isNotEmpty(manifestUrl) || !StringUtils.isNotEmpty(manifestHash)) { return; }

		manifestHash = manifestHash.toLowerCase();
		SharedPreferences defaultPrefs = TheChurchApp.getDefaultPreferences();

		// check if the new hash equals our active hash
		String activeHash = defaultPrefs.getString(getActiveHashKey(), null);

		String cacheDirPath = DownloadManager.getCacheDirectory(LocalCache.class);
		String targetPath = String.format("%s/%s_%s", cacheDirPath, FILENAME_MANIFEST, manifestHash);

		// Hash already active: nothing is downloaded, and a root, non-utility app deletes each
		// file in the cache directory not listed by the active manifest, keeping this manifest
		// file.
		if (manifestHash.equals(activeHash))
		{
			ApplicationInstance.getCurrentInstance().appMenuCurrent = true;
			if (ApplicationInstance.getInstanceCount() > 0 &&
					!ApiClient.isAppUtility() &&
					!ApplicationInstance.getCurrentInstance().getIsSubApp() &&
					manifestActive != null)
			{
				// cleanup old app data files
				File dirFile = new File(cacheDirPath);
				List<String> fileList = manifestActive.createFileList();
				fileList.add(targetPath);

				for (File nextFile : dirFile.listFiles())
				{
					if (!fileList.contains(nextFile.getPath()))
					{
						nextFile.delete();
					}
				}
			}
		}
		// if the new hash equals our downloaded hash, the pending manifest's items are downloaded
		else if (manifestHash.equals( defaultPrefs.getString(getPendingHashKey(), null) ))
		{
			// Manifest downloaded earlier but not yet activated: it is reloaded from disk and only
			// items failing validation are fetched again.
			this.manifestPending = loadManifest(getPendingHashKey());
			downloadPendingManifestItems();
		}
		else // download manifest
		{
			// The hash becomes part of the file name, so a hash that would place the file outside
			// the cache directory is rejected.
			if (!isInCacheDirectory(targetPath))
			{
				pendingManifestFailed(String.format("Invalid manifest hash: %s", manifestHash));
				return;
			}

			// The expected hash is passed as the download state and returns in onDownloadComplete
			// for checking.
			DownloadManager.download(manifestUrl, manifestHash, this, targetPath);
		}
	}

	// region download listener
	@Override
	public boolean shouldBeginDownload(String url, String destinationFilePath, Object state)
	{
		return true;
	}

	@Override
	public void onDownloadComplete(byte[] buffer, String url, String destinationFilePath, Object state)
	{
		// A destination containing the manifest file name marks the manifest download; any other
		// completion counts as an item download.
		if (StringUtils.isNotEmpty(destinationFilePath) && destinationFilePath.indexOf(FILENAME_MANIFEST) >= 0)
		{
			boolean isValid = true;
			String hashString = (String) state;
			String errorString = null;
			try
			{
				InputStream is = new FileInputStream(destinationFilePath);
				byte[] bytes = new byte[is.available()];
				is.read(bytes, 0, is.available());
				is.close();

				String computedHashString = md5Hash(bytes);

				// The hash is computed from the file on disk, not from the buffer argument.
				isValid &= hashString.equals(computedHashString);
				if (!isValid) { errorString = String.format("Hash mismatch for cache_manifest[url]. Downloaded file hash:%s != Expected hash:%s", computedHashString, hashString); }
				else
				{
					manifestPending = parseManifest(new String(bytes));
					isValid &= (manifestPending != null);
					if (!isValid) { errorString = "Missing data in response for cache_manifest[url]"; }
				}
			}
			catch (Exception e)
			{
				isValid = false;
				errorString = String.format("Failed to parse response for cache_manifest[url]: %s", e.getMessage());
			}

			if (isValid)
			{
				// save the hash in SharedPreferences as pending
				SharedPreferences defaultPrefs = TheChurchApp.getDefaultPreferences();
				SharedPreferences.Editor editor = defaultPrefs.edit();
				// Storing the pending hash lets a later call resume at the item stage instead of
				// downloading the manifest again.
				editor.putString(getPendingHashKey(), hashString);
				editor.commit();

				downloadPendingManifestItems();
			}
			else
			{
				pendingManifestFailed(errorString);
			}
		}
		else if (pendingDownloads > 0 && --pendingDownloads == 0 && manifestPending != null)
		{
			// Only the completion that brings the count to zero validates the whole manifest,
			// including items valid beforehand, then activates it or reports the collected
			// messages.
			final ArrayList<String> errors = new ArrayList<>();
			boolean isValid = manifestPending.validate(new CacheItem.ValidateDelegate() {
				@Override
				public void onValidateComplete(boolean isValid, String message)
				{
					if (!isValid) { errors.add(message); }
				}
			});

			if (isValid) { activatePendingManifest(); }
			else
			{
				String failureMessage = errors.size() > 0 ? String.format("%s:%s", "Failed to validate pending manifest", TextUtils.join(",", errors)) : "Failed to validate pending manifest";
				pendingManifestFailed(failureMessage);
			}
		}
	}

	@Override
	public void onProgressChanged(String url, Object state, long amount, long total, long seconds)
	{
	}

	@Override
	public void onDownloadCancelled(String url, String destinationFilePath, Object state)
	{
	}

	/**
	 * Any failed download, manifest or item, fails the pending manifest.
	 */
	@Override
	public void onDownloadFailed(String url, String destinationFilePath, Object state)
	{
		pendingManifestFailed(String.format("Failed to download: %s", url));
	}
	// endregion download listener

	public void setDelegate(AppLoadListener listener)
	{
		this.setupDelegate = listener;
	}

	// region json parsing for manifest
	private CacheManifest parseManifest(String json)
	{
		// Only fields marked @Expose are filled from the JSON.
		if (json != null)
		{
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.excludeFieldsWithoutExposeAnnotation().create();
			return gson.fromJson(json, CacheManifest.class);
		}

		return null;
	}
	// endregion

}
