/*
 * Installs Android's HttpResponseCache on a background thread and reads cached responses back out
 * of it, falling back to a remembered redirect target when the requested URL has no entry of its
 * own. initializeAsync starts InitTask, which calls install: it sizes and installs the disk cache,
 * builds a Gson that can rebuild the BoundedCache of redirects, and then restores that map from
 * default preferences. putRedirect and the redirect lookup share that one map and lock on it.
 * flushCache persists the map and then flushes the disk cache. getCachedData and getEtag both go
 * through getCacheResponse.
 */
package com.lanmetra.util

import android.content.Context
import android.content.SharedPreferences
import android.net.http.HttpResponseCache
import android.os.AsyncTask
import android.os.Build
import android.os.storage.StorageManager
import android.os.storage.StorageManager.UUID_DEFAULT
import android.util.Log
import com.lanmetra.util.cache.BoundedCache
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.reflect.TypeToken
import com.lanmetra.thechurchapp.TheChurchApp
import java.io.File
import java.io.InputStream
import java.lang.reflect.Type
import java.net.CacheResponse
import java.net.URI
import java.util.Locale
import java.util.zip.GZIPInputStream

object HttpCacheManager
{
    private val TAG = "CacheManager"
    private const val HTTP_SCHEME = "http"

    private const val CACHE_SIZE_MB = 128 // 128MB
    private const val MAX_ENTRIES = 1000
    // A Float, so dividing a byte count by it gives fractional megabytes for the log line, e.g.
    // 67108864 bytes logs as 64.0.
    private const val BYTES_PER_MB = 1024 * 1024.0f
    // Key under which the redirect map is stored as JSON in default preferences.
    private const val REDIRECT_MAP_KEY = "HTTP_REDIRECT_KEY_MAP"

    // Maps a requested URL to the URL it redirected to; null until install runs, so putRedirect
    // and redirect lookups do nothing before then.
    private var cache: BoundedCache<String, String>? = null
    private var mapType: Type? = null
    private var gson: Gson? = null


    internal class InitTask : AsyncTask<Void, Void, Void?>()
    {
        /**
         * Any failure in install is only logged, leaving the cache parts set up so far in place.
         */
        override fun doInBackground(vararg params: Void): Void?
        {
            try
            {
                install()
            }
            catch (e: Exception)
            {
                Log.e(TAG, "Failed to initialize: " + e.message)
            }

            return null
        }
    }


    class CacheMapTypeToken : TypeToken<BoundedCache<String, String>>()

    // Gson calls this when it deserializes the redirect map, so the map rebuilt from JSON is
    // created through the MAX_ENTRIES constructor.
    private object CacheMapCreator : InstanceCreator<BoundedCache<String, String>>
    {
        override fun createInstance(type: Type): BoundedCache<String, String>
        {
            return BoundedCache(MAX_ENTRIES)
        }
    }

    // Called on a background thread via the InitTask above
    fun install()
    {
        // 128 * 1048576.0f gives 134217728 bytes before any quota cap.
        var capacity = (CACHE_SIZE_MB * BYTES_PER_MB).toLong()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            val storageManager = TheChurchApp.getAppContext().getSystemService(Context.STORAGE_SERVICE) as StorageManager

            try
            {
                // On Android O and later the capacity is held one byte below the system cache
                // quota; if the quota lookup throws, the 128 MB default stays.
                capacity = Math.min(capacity, storageManager.getCacheQuotaBytes(UUID_DEFAULT) - 1L)
            }
            catch (e: Exception)
            {
                // Keep the default capacity
            }
        }

        try
        {
            val httpCacheDir = File(TheChurchApp.getAppContext().cacheDir, HTTP_SCHEME)
            // If this throws, the failure is logged and the redirect map is still set up below.
            val cache = HttpResponseCache.install(httpCacheDir, capacity)
            val cacheSizeMegs = cache!!.size() / BYTES_PER_MB
            val cacheCapacityMegs = capacity / BYTES_PER_MB
            Log.i(TAG, "HTTP Cache Size: $cacheSizeMegs MB, Capacity: $cacheCapacityMegs MB")
        }
        catch (ioe: Exception)
        {
            Log.w(TAG, "HTTP response cache installation failed", ioe)
        }

        // Starts empty; loadRedirects swaps in the stored map if one exists, so gson must be built
        // before that call.
        cache = BoundedCache(MAX_ENTRIES)
        mapType = CacheMapTypeToken().type
        gson = GsonBuilder().registerTypeAdapter(mapType, CacheMapCreator).create()

        loadRedirects()
    }

    private fun getRedirectUrl(requestUrl: String): String?
    {
        if (cache == null) return null

        // Locks on the map object itself, the same monitor putRedirect uses.
        synchronized(cache!!)
        {
            return if (cache == null) null else cache!!.get(requestUrl)
        }
    }

    fun putRedirect(originalUrl: String, redirectUrl: String)
    {
        if (cache == null) return

        synchronized(cache!!)
        {
            if (cache != null)
            {
                cache!!.put(originalUrl, redirectUrl)
            }
        }
    }

    private fun loadRedirects()
    {
        val prefs: SharedPreferences = TheChurchApp.getDefaultPreferences()
        val json = prefs.getString(REDIRECT_MAP_KEY, null)

        if (json != null)
        {
            // A stored map replaces the empty one built in install.
            cache = gson?.fromJson<BoundedCache<String, String>>(json, mapType)
        }
    }

    private fun saveRedirects()
    {
        val json = gson?.toJson(cache)
        if (json != null)
        {
            val editor = TheChurchApp.getDefaultPreferences().edit()
            editor.putString(REDIRECT_MAP_KEY, json)
            // commit writes synchronously, so the calling thread waits for the write.
            editor.commit()
        }
    }

    fun flushCache()
    {
        // Redirects are saved before the disk cache is flushed.
        saveRedirects()
        val cache = HttpResponseCache.getInstalled()
        cache?.flush()
        Log.i(TAG, "HTTP Cache written to filesystem")
    }

    /**
     * Returns the cached body for the given URL, unzipped when the cached response is gzip encoded.
     */
    fun getCachedData(url: String?, method: String?): ByteArray?
    {
        return try
        {
            val response = getCacheResponse(url, method)

            // Only the first Content-Encoding value is checked, lowercased and matched by
            // substring, so "GZIP" or "x-gzip" both count as gzip.
            val contentEncodingHeader = response?.headers?.get("Content-Encoding")?.get(0)?.lowercase(Locale.getDefault())
            val inputStream: InputStream? =
                if (contentEncodingHeader != null && contentEncodingHeader.contains("gzip")) GZIPInputStream(response?.body)
                else response?.body

            // The whole body is read into memory; a missing response gives null here without
            // throwing.
            val data: ByteArray? = inputStream?.readBytes()

            inputStream?.close()
            if (data != null) Log.i(TAG, "Found cached data for url: $url")

            data
        }
        catch (e: Exception)
        {
            Log.w(TAG, "Cached data not available", e)
            null
        }
    }

    fun closeResponse(response: CacheResponse?)
    {
        try
        {
            response?.body?.close()
        }
        catch (_: Exception)
        {
            // Failures while closing are ignored
        }
    }

    fun getCacheResponse(urlStr: String?, method: String?): CacheResponse?
    {
        try
        {
            // The lookup says gzip is accepted, which is why getCachedData must be ready to unzip
            // the body.
            val headers = mapOf("Accept-Encoding" to listOf("gzip"))

            val httpResponseCache = HttpResponseCache.getInstalled()
            val uri = URI(urlStr)
            // A null method is treated as GET.
            var response: CacheResponse? = httpResponseCache?.get(uri, method ?: "GET", headers)
            if (response == null)
            {
                // See if we have a redirect in this case
                val redirectUrl = getRedirectUrl(urlStr!!)
                if (redirectUrl != null)
                {
                    response = httpResponseCache?.get(URI(redirectUrl), method ?: "GET", headers)
                }
            }

            return response
        }
        catch (e: Exception)
        {
            // A null or malformed URL also ends here and yields null.
            Log.w(TAG, "Cached response not available", e)
            return null
        }
    }

    fun getEtag(url: String?, method: String?): String?
    {
        val response: CacheResponse? = getCacheResponse(url, method)
        // The body stream is closed at once; only the headers are read afterwards.
        closeResponse(response)

        val header: MutableList<String>? = response?.headers?.get("etag")
        if (header != null) return header[0]
        return null
    }

    fun initializeAsync()
    {
        // Runs on the shared thread pool rather than AsyncTask's default serial executor.
        InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
