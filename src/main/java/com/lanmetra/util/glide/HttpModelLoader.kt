/*
 * Loads GlideUrl models for Glide through the app's Downloader and hands the response bytes back
 * as a ByteArrayInputStream. The loader claims only URLs whose config is local or cacheable. For
 * each of those it builds a fetcher that starts a download and translates each Downloader callback
 * into Glide's data callback. Each outcome is also reported to the URL's optional listener.
 * cancel() only sets a flag, which is checked once at the start of loadData.
 */
package com.lanmetra.util.glide

import android.util.Log
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.lanmetra.util.Analytics
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import com.lanmetra.util.glide.GlideUrl
import com.lanmetra.util.http.Downloader
import com.lanmetra.util.http.FeedResponseCallback

class HttpModelLoader : ModelLoader<GlideUrl, InputStream> {

  override fun buildLoadData(
    glideUrl: GlideUrl,
    width: Int,
    height: Int,
    options: Options
  ): ModelLoader.LoadData<InputStream>? {
    // The key depends only on glideUrl, so different target sizes share one cache entry.
    return ModelLoader.LoadData(ObjectKey(glideUrl), HttpStreamFetcher(glideUrl))
  }

  override fun handles(glideUrl: GlideUrl): Boolean {
    // A URL that is neither local nor cacheable returns false, so Glide skips this loader for it.
    return glideUrl.config.isLocal || glideUrl.config.isCacheable
  }

  class HttpModelLoaderFactory : ModelLoaderFactory<GlideUrl, InputStream> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> {
      return HttpModelLoader()
    }

    override fun teardown() {
      // Nothing to release
    }
  }

  class HttpStreamFetcher constructor(private val glideUrl: GlideUrl) : DataFetcher<InputStream> {

    /**
     * Used for the Log.d call in onNotModified.
     */
    private val tag = "InputStreamFetcher"
    private var cancelled = false
    private var stream: InputStream? = null

    override fun getDataClass(): Class<InputStream> {
      return InputStream::class.java
    }

    /**
     * Closes the ByteArrayInputStream built from the response bytes; errors on close are ignored.
     */
    override fun cleanup() {
      try {
        stream?.close()
      } catch (e: IOException) {
      }
    }

    override fun loadData(
      priority: Priority, callback: DataFetcher.DataCallback<in InputStream>
    ) {
      // A cancelled fetch notifies only the listener, with the message "cancelled"; Glide's
      // callback is not called.
      if (cancelled) {
        glideUrl.listener?.let { it.notifyResult(glideUrl, message = "cancelled") }
        return
      }
      // Each loadData builds its own Downloader; results arrive through the callbacks below.
      val downloader = Downloader(object : FeedResponseCallback {
        override fun onResponse(
          bs: ByteArray?,
          statusCode: Int,
          headers: MutableMap<String, String>,
          cacheRequest: Boolean,
          finished: Boolean
        ) {
          // The stream is kept in the field so cleanup can close it; a null body becomes a load
          // failure.
          stream = bs?.let(::ByteArrayInputStream)
          val result = stream
          if (result != null) {
            callback.onDataReady(result)
            glideUrl.listener?.let { listener ->
              listener.notifyResult(glideUrl, cacheRequest, statusCode)
            }
          } else {
            // The message tells a cache-only miss apart from a network failure, for example
            // "...http status: 404" when the body is null.
            val error = if (cacheRequest) "Cache miss for url: ${glideUrl.url}" else "Failed to receive response for: ${glideUrl.url}, http status: $statusCode"
            callback.onLoadFailed(IOException(error))
            glideUrl.listener?.let { it.notifyResult(glideUrl, cacheRequest, message = error) }
          }
          // Analytics is logged only for cache requests, as cache_hit when bytes arrived and
          // cache_miss otherwise.
          if (cacheRequest) {
            Analytics.logEvent(
              "downloader_downloadurl",
              hashMapOf<String, Any>(
                "event_type" to (if (stream != null) "cache_hit" else "cache_miss"),
                "url" to glideUrl.url,
              )
            )
          }
        }

        override fun onCanceled() {
          val error = "Canceled : ${glideUrl.url}"
          callback.onLoadFailed(IOException(error))
          // Passes config.isLocal in the position where onResponse passes its cacheRequest flag.
          glideUrl.listener?.let { it.notifyResult(glideUrl, glideUrl.config.isLocal, message = error) }
        }

        override fun onError(e: Exception?) {
          // A null exception is replaced, so onLoadFailed always receives a non-null error.
          val error = e ?: IOException("Failed to receive response due to unhandled exception for: ${glideUrl.url}")
          callback.onLoadFailed(error)
          glideUrl.listener?.let { it.notifyResult(glideUrl, glideUrl.config.isLocal, message = error.localizedMessage) }
        }

        override fun onNotModified(
          bs: ByteArray?,
          headers: MutableMap<String, String>
        ) {
          // A 304 gives Glide no data, so it is reported as a failure, and the listener receives
          // status 304.
          val error =  "Not Modified : ${glideUrl.url}"
          Log.d(tag, error)
          callback.onLoadFailed(IOException(error))
          glideUrl.listener?.let { listener -> listener.notifyResult(glideUrl, glideUrl.config.isLocal, 304, error) }
        }
      })
      // Starts the request with the URL's own config; the second argument is null.
      downloader.download(glideUrl.url, null, glideUrl.config)
    }

    override fun cancel() {
      cancelled = true
    }

    override fun getDataSource(): DataSource {
      // Matches handles: local configs report LOCAL, and all others report REMOTE.
      return if (glideUrl.config.isLocal) DataSource.LOCAL else DataSource.REMOTE
    }
  }
}
