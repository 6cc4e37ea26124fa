/*
 * Reads bundled assets as UTF-8 text, downloads URLs into the app-specific external Downloads
 * directory, and runs null-tolerant checks on local file paths. readAsset and downloadFile both
 * stream data through the shared copy helper. On failure they log and return null or false instead
 * of throwing.
 */
package com.lanmetra.util;

import android.os.Environment;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * File and asset I/O: bundled text assets, downloads into the app's download directory and local files.
 */
public class AssetUtil {

    private static final String TAG = "AssetUtil";

    /**
     * Returns null when the asset is missing or unreadable; try-with-resources closes the stream
     * on both paths.
     */
    public static String readAsset(String assetPath) {
        try (InputStream in = TheChurchApp.getAppContext().getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Could not read asset " + assetPath, e);
            return null;
        }
    }

    public static File getDownloadDirectory() {
        return TheChurchApp.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Headers are set before getResponseCode, which sends the request. A status outside 200–299,
     * such as 404, returns false before any file is created. On success the body overwrites any
     * file with the same name in the download directory. The finally block disconnects the
     * connection on every path.
     */
    public static boolean downloadFile(String url, String fileName, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e(TAG, "Download of " + url + " failed with status " + status);
                return false;
            }
            File directory = getDownloadDirectory();
            // Creates the directory tree if it is missing, before the output file is opened inside
            // it.
            directory.mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(directory, fileName))) {
                copy(in, out);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Download of " + url + " failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * A null path gives 0, and File.length also returns 0 for a file that does not exist.
     */
    public static long getFileSize(String path) {
        return path != null ? new File(path).length() : 0;
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1, writing only the bytes actually read. Neither
     * stream is closed here; closing stays with the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
