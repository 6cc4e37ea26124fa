package com.lanmetra.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Provides access to local or remote URIs through platform-appropriate APIs
 * This class offers conversions from local asset paths to URI/AssetFileDescriptor, remote URL, etc.
 *
 * Local asset paths are relative paths to assets bundled with the application. For example,
 * "images/myimg.png" for asset "assets/images/myimg.png".
 *
 */
public class NetworkUtils {

    /**
     * Opens a local asset as an AssetFileDescriptor. Usable with MediaPlayer.
     * @param context Application or activity context.
     * @param path Path to local asset file.
     * @return AssetFileDescriptor corresponding to the supplied path or null if it does not refer to a local asset.
     */
    public static AssetFileDescriptor openOfflineFileDescriptor(Context context, String path)
    {
        AssetFileDescriptor afd = null;
        // Non-local paths return null without touching assets. Any open failure, such as a missing
        // asset, also yields null.
        if (isLocalUri(path))
        {
            try
            {
                String filePath = resolvePath(path);
                AssetManager assets = context.getAssets();
                afd = assets.openFd(filePath);
            }
            catch (Exception exception)
            {
                Log.d("NetUtil", "Error getting file descriptor for offline file: " + exception.toString());
            }
        }
        return afd;
    }


    /**
     * Returns a string describing the type and state of the network connection.
     * @return String describing the network connection type and state or "unknown" if the ConnectivityManager is null or not available.
     */
    public static String getNetworkType() {
        ConnectivityManager connManager = (ConnectivityManager) TheChurchApp.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null)
        {
            NetworkInfo info = connManager.getActiveNetworkInfo();
            // E.g. "WIFI CONNECTED", or "none" when there is no active network.
            return info != null ? info.getTypeName() + " " + info.getState().toString() : "none";
        }
        else {
            return "unknown";
        }
    }

    /**
     * Converts a path to a local file in the assets root to a Uri suitable for loading with a WebView.
     * @param path Path to local asset relative to assets root.
     * @return Uri mapping the path to a real file.
     */
    public static Uri toAssetUri(String path) {
        String prefixedPath = resolvePath(path);
        Uri uri = null;
        URL url = parseUrl(prefixedPath);
        if (url != null)
        {
            String safeUrl = url.toString().replaceFirst("localhost", "/android_asset");
            uri = Uri.parse(safeUrl);
        }
        else
        {
            uri = Uri.parse(prefixedPath);
        }
        return uri;
    }

    /**
     * Normalizes the supplied URL as either an absolute URI or a local file path in the assets root.
     * @param urlIn Input URL, may be an absolutely URI, local file path relative to the assets root, or remote URL as a string.
     * @return A URL for the supplied input: a URI, a URL for a local file if the supplied URL is a relative path, or a remote URL if the supplied URI
     * has no scheme.
     */
    public static URL toUrl(String urlIn) {
        URL url = null;
        if (urlIn == null) {
            return null;
        }

        try
        {
            url = new URL(urlIn);
        }
        catch (Exception e)
        {
        }

        if (url == null || !StringUtils.isNotEmpty(url.getProtocol()))
        {
            try {
                String prefixedPath = resolvePath(urlIn);
                if (isOfflineFile(prefixedPath)) {
                    url = fileUrl(urlIn);
                } else {
                    url = new URL(String.format("http://%s", urlIn));
                }
            }
            catch (Exception e) {
            }
        }

        return url;
    }

    /**
     * Resolves the supplied local file path to an absolute local file path.
     * @param urlIn Input URL, may be an absolutely URI, local file path relative to the assets root, or remote URL as a string.
     * @return Absolute path portion the supplied URL if it was a URI, else the prefixed path.
     */
    public static String resolvePath(String urlIn) {
        String path = urlIn;

        if (isLocalUri(path)) {
            URL url = parseUrl(path);
            // Local input that cannot be parsed is returned unchanged.
            if (url == null) {
                return path;
            }
            // E.g. "www/index.html" parses to the path "/www/index.html". Dropping the one leading
            // slash gives back an asset-relative path.
            path = url.getPath().replaceFirst("^\\/", "");

            if (isOfflineFile(path)) {
                return path;
            }
            else
            {
                path = prefixPath(path);
            }
        }
        return path;
    }

    public static URL parseUrl(String input) {
        URL url = null;
        try
        {
            if (isLocalUri(input)) {
                url = fileUrl(input);
            } else {
                url = new URL(input);
            }
        }
        catch (Exception e)
        {
            // The failure is logged and null is returned, so callers must check.
            Log.e("NetUtil", e.toString());
            e.printStackTrace();
        }
        return url;
    }

    private static URL fileUrl(String path) throws MalformedURLException, URISyntaxException {
        URI baseUri = new URI("file://localhost/");
        URI fileUri = baseUri.resolve(path);
        return fileUri.toURL();
    }

    /**
     * @return True if the network is connected, else false.
     */
    public static boolean isNetworkConnected()
    {
        ConnectivityManager connManager = (ConnectivityManager) TheChurchApp.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connManager != null) {
            NetworkInfo active = connManager.getActiveNetworkInfo();
            connected = active != null && active.isConnected();
        }
        return connected;
    }

    /**
     * Indicates whether the supplied URL is a local file reference.
     * @param urlInput Input to inspect.
     * @return True if the input does not start with a slash and is a relative file path, file URI, or local asset URI.
     */
    public static boolean isLocalUri(String urlInput) {
        try
        {
            URI uri = new URI(urlInput);
            boolean startsWithSlash = urlInput.startsWith("/");
            boolean isRelative = !uri.isAbsolute();
            boolean isLocalScheme = "file".equals(uri.getScheme());
            boolean isLocalResource = "android.resource".equals(uri.getScheme());

            return !startsWithSlash && (isRelative || isLocalScheme || isLocalResource);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Ensure a Uri has a valid scheme
     *
     * @param input Input Uri to check against.
     * @return same Uri if it already contains a scheme or refers to an offline file, otherwise prepends it with http.
     */
    public static Uri ensureScheme(Uri input)
    {
        Uri destUri = input;

        if (destUri != null)
        {
            if ((destUri.getScheme() == null || "".equals(destUri.getScheme()))
                    && !isOfflineFile(resolvePath(destUri.toString())))
            {
                destUri = Uri.parse(String.format("http://%s", destUri.toString()));
            }
        }

        return destUri;
    }

    /**
     * Check if a position in our local assets exists.
     * This is generally useful when we are checking for offline files [assets].
     *
     * @param path Path to the asset or directory.
     * @return True if the asset could be opened and has data available. Else false.
     */
    public static boolean isOfflineFile(String path)
    {
        try
        {
            InputStream ims = TheChurchApp.getAppContext().getAssets().open(path);
            // available() > 0 stands in for existence. An empty asset, or a directory (which
            // open() rejects), counts as not offline.
            int size = ims.available();
            ims.close();
            if(size > 0)
            {
                return true;
            }
        }
        catch(Exception e)
        {
            //Don't handle this exception as there is no offline file
            //Basically if you eg : try to open assets at "www/anInexistentFile" then this should trigger an error
        }
        Log.d("NetUtil", "...Attempted to open the file but couldn't so it's most likely not an offline file");
        return false;
    }

    private static String prefixPath(String path) {
        String secondaryAsset = "";
        if(path.contains(secondaryAsset)) {
            return path;
        }
        return String.format("%s/%s", secondaryAsset, path);
    }

    public static String urlOrDefault(URL urlIn, String defaultValue)
    {
        String url = urlIn != null ? urlIn.toString() : defaultValue;
        return url;
    }

}
