/*
 * Supplies Glide with an InputStream for each CacheItem, opened from LocalCache. The factory
 * builds the loader, and the loader pairs each item with a fetcher keyed by the item itself. The
 * fetcher opens the stream in loadData, passes it to Glide's callback, and closes it in cleanup.
 * Cancellation only takes effect if it happens before loadData starts.
 */
package com.lanmetra.util.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.lanmetra.util.cache.CacheItem
import com.lanmetra.util.cache.LocalCache
import java.io.IOException
import java.io.InputStream

/**
 * Custom [ModelLoader] to be used for fetching files from the [LocalCache].
 *
 */
class CacheItemModelLoader : ModelLoader<CacheItem, InputStream> {

  override fun buildLoadData(
    cacheItem: CacheItem, width: Int, height: Int, options: Options
  ): ModelLoader.LoadData<InputStream>? {
    // The key is ObjectKey(cacheItem), so Glide's caches use CacheItem's equals and hashCode to
    // match entries; width, height and options change neither the key nor the fetch.
    return ModelLoader.LoadData(ObjectKey(cacheItem), CacheItemFetcher(cacheItem))
  }

  /**
   * Accepts every CacheItem, so this loader takes all CacheItem models registered to it.
   */
  override fun handles(cacheItem: CacheItem): Boolean {
    return true
  }

  class CacheItemLoaderFactory : ModelLoaderFactory<CacheItem, InputStream> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<CacheItem, InputStream> {
      return CacheItemModelLoader()
    }

    override fun teardown() {
      // Nothing to release
    }
  }

  class CacheItemFetcher(private val cacheItem: CacheItem) : DataFetcher<InputStream> {

    enum class LoadSource {
      DEFAULT, CACHE_ITEM
    }

    private var cancelled = false
    private var stream: InputStream? = null
    /**
     * Fixed as a val to CACHE_ITEM, so loadData always reads from LocalCache and getDataSource
     * always reports LOCAL.
     */
    private val source = LoadSource.CACHE_ITEM

    override fun getDataClass(): Class<InputStream> {
      return InputStream::class.java
    }

    /**
     * Closes the stream that loadData opened; an IOException on close is ignored.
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
      // When cancel() came first, the load returns without calling either callback method.
      if (cancelled) {
        return
      }
      // Holds any IOException from opening the stream so it can be passed to onLoadFailed.
      var error: IOException? = null

      try {
        when (source) {
          LoadSource.CACHE_ITEM -> stream = LocalCache.getCacheItemStream(cacheItem)
          else -> {}
        }
      } catch (e: IOException) {
        error = e
      }

      // A stream goes to onDataReady. With no stream, the caught exception is reported, or a
      // generic IOException if getCacheItemStream returned null without throwing.
      stream?.let {
        callback.onDataReady(it)
      } ?: callback.onLoadFailed(error ?: IOException("Unable to obtain input stream"))
    }

    override fun cancel() {
      cancelled = true
    }

    override fun getDataSource(): DataSource {
      return if (source == LoadSource.CACHE_ITEM) DataSource.LOCAL else DataSource.REMOTE
    }
  }
}
