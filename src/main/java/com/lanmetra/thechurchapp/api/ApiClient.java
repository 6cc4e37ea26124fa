/*
 * Handles feed downloads, app loading and the device and app details sent with network calls. Feed
 * requests go through fetchFeedWithOptions, which wraps a FeedListener in a FeedResponseCallback
 * and hands it to a downloader from ServiceLocator. Results come back through the private onFeed*
 * methods to the listener. Cached feeds take a separate path through loadFromCache and report
 * through the same listener methods. The default app key is kept in the default SharedPreferences
 * under "defaultAppKey" and is shared by addToFavorites, getDefaultAppKey and isDefaultApp, while
 * debug details are gathered as header pairs and put into the feedback form URL.
 */
package com.lanmetra.thechurchapp.api;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.lanmetra.util.http.FeedResponseCallback;
import com.lanmetra.util.http.HttpRequestOptions;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.cache.LocalCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ApiClient
{
	/**
	 * Created lazily by getInstance on its first call, so the constructor's logging and time zone
	 * setup run only once.
	 */
	private static ApiClient instance = null;
    
	/**
	 * Static and shared, with its time zone set to the device default when the singleton is first
	 * built.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    
	private ApiClient()
	{
		dateFormat.setTimeZone(TimeZone.getDefault());

		// log information on current device
		Log.d("AppLog", "android.os.Build.DEVICE: " + android.os.Build.DEVICE);
		Log.d("AppLog", "android.os.Build.MANUFACTURER: " + android.os.Build.MANUFACTURER);
		Log.d("AppLog", "android.os.Build.MODEL: " + android.os.Build.MODEL);
		Log.d("AppLog", "android.os.Build.PRODUCT: " + getProductName());
		Log.d("AppLog", "android.os.Build.BRAND: " + android.os.Build.BRAND);
		Log.d("AppLog", "android.os.Build.DISPLAY: " + android.os.Build.DISPLAY);
		Log.d("AppLog", "android.os.Build.VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE);
	}

	/**
	 * Stores the app as the default app, then adds it to the APPS favorites unless it is already
	 * the home entry. A null app still overwrites the stored default with null.
	 */
	public static void addToFavorites(AppHandler app)
	{
		String lastDownloadedKey = null;
		if (app != null)
			lastDownloadedKey = app.appKey;
		saveDefaultAppKey(lastDownloadedKey);
		if (app != null && app.appKey != null) {
			FavoritesHandler favHandler = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS);
			AppHandler favAppHandler = favHandler.getHomeHandler();
			// The match ignores case, so "ABC" and "abc" count as the same home app and no
			// duplicate favorite is added.
			if (favAppHandler != null &&
					favAppHandler.appKey.equalsIgnoreCase(app.appKey)) {
				return;
			}
			favHandler.add(app);
		}
	}

	public static void saveDefaultAppKey(String appKey)
	{
		SharedPreferences.Editor prefsEdit = TheChurchApp.getDefaultPreferences().edit();
		prefsEdit.putString("defaultAppKey", appKey);
		// commit writes synchronously, so a getDefaultAppKey call right after this sees the new
		// value.
		prefsEdit.commit();
	}
	

	
	/**
	 * The index is the HTTP response code from the download callback, or -1 when the data comes
	 * from loadFromCache.
	 */
	private void onFeedDownloaded(String result, int index, Map<String, String> headers, FeedListener listener, boolean fromCache)
	{
		Log.d("AppLog", "Downloaded feed: \n" + result);		
		listener.FeedLoaded(result, index, headers, fromCache);	
	}
	

	private void onFeedDownloadFailed(Exception ex, String uri, String cacheKey, FeedListener listener)
	{
		Log.d("AppLog", "Failed to download feed: " + uri + " ERROR: " + ex.toString());
		listener.FeedLoadError(ex);
	}

	private void onFeedNotModified(String body, Map<String, String> headers, FeedListener listener)
	{
		listener.FeedNotModified(body, headers);
	}
	
	/**
	 * Appends metadata pairs to the caller's list in place. The "current app key" pair is added
	 * only when the running instance's key differs from the built-in one.
	 */
	public static void addAppInfo(List<Pair<String, String>> headers)
	{
		String currentAppKey = ApplicationInstance.getCurrentInstance().getAppKey();
		headers.add(Pair.create("app build version", android.os.Build.VERSION.RELEASE));
		headers.add(Pair.create("app release version", "5.16.0"));
		headers.add(Pair.create("app key", "YOUR_APP_KEY"));
		if (!currentAppKey.equals("YOUR_APP_KEY")) {
			headers.add(Pair.create("current app key", currentAppKey));
		}
		headers.add(Pair.create("omni deployment description", TheChurchApp.getCodePushDescription()));
		HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
		// push_token_url is added only when the app's constants define it.
		if (constants.containsKey("push_token_url")) {
			headers.add(Pair.create("push_token_url", constants.get("push_token_url")));
		}
	}

	/**
	 * Returns the raw string if the UTF-8 encoding is reported as unsupported.
	 */
	private String urlEncode(String str)
	{
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return str;
	}

	/**
	 * Pairs come in this order: session headers, app info, analytics params, then cache data.
	 */
	public static ArrayList<Pair<String, String>> collectDebugInfo() {
		ArrayList<Pair<String, String>> head = new ArrayList<Pair<String, String>>();
		// session, app, analytics and cache data
		HttpStatus.appendSessionHeaders(head);
		addAppInfo(head);

		TheChurchApp.addAnalyticsParams(head);
		LocalCache.debugAppendCacheData(head);
		return head;
	}
	/**
	 * Each pair becomes "name,value" followed by a carriage return, e.g. the pairs (a,1) and (b,2)
	 * give "a,1\rb,2\r".
	 */
	public static String debugInfoString() {
		List<Pair<String, String>> info = collectDebugInfo();
		StringBuilder str = new StringBuilder();
		for (Pair<String, String> item : info) {
			str.append(item.first);
			str.append(',');
			str.append(item.second);
			str.append('\r');
		}
		String output = str.toString();
		return output;
	}
	public static String getDefaultAppKey()
	{
		// Falls back to "" when nothing is stored. On Android, putting a null string removes the
		// key, so a saved null also reads back as "".
		String key = TheChurchApp.getDefaultPreferences().getString("defaultAppKey", "");
		
		return key;
	}
	
	/**
	 * Slashes are removed and the carriage-return separators become commas so the whole debug
	 * string fits in one form field, e.g. "a,1\rb,2\r" becomes "a,1,b,2," before URL encoding.
	 */
	public static String getFeedbackUrl() {
		String debug = debugInfoString();
		debug = debug.replaceAll("/", "");
		debug = debug.replaceAll("\r", ",");
		debug = HttpStatus.urlEncode(debug);
		String feedbackUrlWithDebugInfo = String.format("https://forms.example/forms/feedback/def/field139=%s", debug);
		return feedbackUrlWithDebugInfo;
	}

	public static ApiClient getInstance()
	{
		if (instance == null)
			instance = new ApiClient();
		return instance;
	}
	
	private String getOfflineSetupPath() {
		String assetPath = String.format("%s/%s", "", "");
		Log.d("AppLog", "Checking to see if offline setup file exists: " + assetPath);
		if (NetworkUtils.isOfflineFile(assetPath)) {
			return assetPath;
		}
		return null;
	}
	/**
	 * Returns the path only when NetworkUtils reports it as an offline file, otherwise null, so
	 * callers fall back to the network URL.
	 */
	private String getOfflineFilePath(String filePath)
	{
		String assetPath = String.format("%s/%s", "", filePath);
		if (NetworkUtils.isOfflineFile(assetPath)) {
			return assetPath;
		}
		return null;
	}

	private String getProductName() {
		// Spaces become underscores so the product name can go into the wrapper URL query without
		// encoding.
		return  android.os.Build.PRODUCT.replaceAll(" ", "_");
	}

	/**
	 * Builds a query fragment from the install ids, adding uid only when an app install uid
	 * exists, e.g. "uid=u1&suiid=s1" or just "suiid=s1".
	 */
	private String getUserParams()
	{
		String appInstallUid = AppUtil.getAppInstallUid();
		String userInstallId = AppUtil.getUserInstallId();
		if (appInstallUid != null) {
			return String.format("uid=%s&suiid=%s" , appInstallUid, userInstallId);
		}
		return String.format("suiid=%s", userInstallId);
	}


	public static Boolean isAppUtility() { return false; }

	/**
	 * True only when the app key and a non-empty stored default both exist and match ignoring
	 * case. An empty stored key gives false.
	 */
	public static boolean isDefaultApp(AppHandler app)
	{
		String defaultAppKey = ApiClient.getDefaultAppKey();
		
		if (app != null && app.appKey != null && StringUtils.isNotEmpty(defaultAppKey)) {
			boolean isDefault = app.appKey.equalsIgnoreCase(defaultAppKey);
			return isDefault;
		}
		
		return false;
	}

	/**
	 * Shortcut that turns caching on and uses otherwise default request options.
	 */
	public void fetchFeed(final String uri, final String cacheKey, final FeedListener listener)
    {
    	HttpRequestOptions options = new HttpRequestOptions();
    	options.useCache = true;
		fetchFeedWithOptions(uri, cacheKey, listener, options);
    }

	/**
	 * Checks the URI, writes the cache key into the caller's options object, then starts an
	 * asynchronous download whose callbacks route to the listener.
	 */
	public void fetchFeedWithOptions(final String uri, final String cacheKey, final FeedListener listener, HttpRequestOptions options)
	{
		// A null or empty URI fails at once through the listener's error path, and no download is
		// started.
		if (uri == null || uri.equals(""))
		{
			onFeedDownloadFailed(new Exception("Feed URL cannot be empty!"), uri, cacheKey, listener);
			return;
		}

		options.cacheKey = cacheKey;
		
	    Log.d("AppLog", "Making API feed call: " + uri);
		String appKey = ApplicationInstance.getCurrentInstance().appKey;

		// Captured so the anonymous callback can reach the private onFeed* methods.
		final ApiClient client = this;
		FeedResponseCallback callback = new FeedResponseCallback() {

			@Override
			public void onResponse(byte[] result, int responseCode, Map<String, String> headers, boolean fromCache, boolean alwaysFetch) {
				// Bytes are decoded with the platform default charset, and a null result is passed
				// on as null.
				String body = result != null ? new String(result) : null;
				client.onFeedDownloaded(body, responseCode, headers, listener, fromCache);
			}

			@Override
			public void onNotModified(byte[] result, Map<String, String> headers) {
				String body = result != null ? new String(result) : null;
				client.onFeedNotModified(body, headers, listener);
			}

			@Override
			public void onError(Exception e) {
				client.onFeedDownloadFailed(e, uri, cacheKey, listener);
			}
		};
		ServiceLocator.createDownloader(callback).download(uri, null, options);
	}

	public void loadFeed(String url, String cacheKey, FeedListener listener, HttpRequestOptions options)
	{
		fetchFeedWithOptions(url, cacheKey, listener, options);
	}

	/**
	 * cacheKey is ignored here, and key alone is used for the cache lookup.
	 */
	public void loadAssetFeed(String key, String cacheKey, FeedListener listener)
	{
		loadFromCache(key, null, listener);
	}

	public String getCallbackUrl() {
		HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
		String callbackUrl = constants.get("callback_url");
		return callbackUrl;
	}

	/**
	 * Prefers a bundled offline copy of the link. Otherwise it wraps the link in the configured
	 * wrapper_url, and with no wrapper_url constant it returns the link unchanged.
	 */
	public String buildWrapperUrl(String link, String navHandlerKey) {
		String offlinePath = getOfflineFilePath(link);
		if (offlinePath != null) {
			return offlinePath;
		}
		String wrapperBase = ApplicationInstance.getCurrentInstance().getConstants().get("wrapper_url");
		if (wrapperBase == null) {
			return link;
		}

		// Only the link and handler key are URL-encoded. getUserParams supplies its own ready-made
		// fragment, including its & separator.
		String wrapperUrl = String.format("%s?destination=%s&device=%s&v=android_tca_%s&%s&appkey=%s&key=%s_%s&os_v=%s&handler=%s", wrapperBase, urlEncode(link), getProductName(), "5.16.0", getUserParams(), "YOUR_APP_KEY", "YOUR_API_KEY", "YOUR_APP_KEY", android.os.Build.VERSION.RELEASE, urlEncode(navHandlerKey));
		return wrapperUrl;
	}

	public String getSettingsUrl()
	{
		HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
		String appUrl = constants.get("settings_url");
		return appUrl;
	}

	/**
	 * Decodes an embedded Base64 constant with the platform charset and returns its characters in
	 * reverse order.
	 */
	public String decodeReversedValue() {
		String str = "TUw5eTRhdjF4TDZZT1h6eVZFM2lzdmRrRUVFUTZmZjJSUFVlaFBfRjJENi45MVhmZEpTWjJZV09qRkdPMEVUWXdFV0x6UVdZNTBDTWtaR050SVdObGhUTGtWbVkzVVRaMFVqSWJwakl6VkdidkpuSTdwakkxY0RORVIwTWlzbk9pTUhjd0ZtSXNVek0wWUROeFlUTzJFak9pQUhlbEp5ZS45SkNWWHBrSTZJQ2M1Um5Jc0lpTjFJelVJSmlPaWNHYmhKeWU=";
		String strDecoded = new String(Base64.decode(str, Base64.DEFAULT));
		return new StringBuilder(strDecoded).reverse().toString();
	}

	/**
	 * An offline setup file wins. Otherwise the URL comes from the thechurchapp.setup_url system
	 * property or the default template, with {{app_key}} replaced, e.g. key "abc" gives
	 * ".../v2/setup/abc".
	 */
	public String getSetupUrl(String appKey)
	{
		String setupPath = getOfflineSetupPath();
		if (setupPath == null) {
			String setupUrl = System.getProperty("thechurchapp.setup_url", "https://feeds.example/v2/setup/{{app_key}}");
			setupUrl = setupUrl.replace("{{app_key}}", appKey);
			setupPath = setupUrl;
		}
		return setupPath;
	}

	/**
	 * An empty key only logs and returns, so the listener is never notified.
	 */
	public void loadApp(String appKey, AppLoadListener listener)
	{
		if (StringUtils.isEmpty(appKey)) {
			Log.d("AppLog", "App Key Missing");
			return;
		}
		ApplicationInstance instance = ApplicationInstance.getInstance(appKey);
		// The instance is made current before it loads, so code that reads the current instance
		// during the load sees this one.
		ApplicationInstance.setCurrentInstance(instance);
		instance.load(listener);
	}

	/**
	 * Reads the cached bytes synchronously and reports through the same listener methods as a
	 * download, with response code -1, null headers and fromCache false.
	 */
	public void loadFromCache(String key, String absolutePath, FeedListener listener) {
		byte[] cachedResponse = null;
		if (key != null) {
			cachedResponse = LocalCache.getCachedFile(key);
		}
		if (cachedResponse != null) {
			onFeedDownloaded(new String(cachedResponse), -1, null, listener, false);
		} else {
			// The message names "key" when no key was given and "file" when the lookup found
			// nothing.
			String field = (key == null) ? "key" : "file";
			String text = String.format("Feed cache %s should not be empty!", field);
			listener.FeedLoadError(new Exception(text));
		}
	}
}
