package com.lanmetra.util.glide

import com.lanmetra.util.http.HttpRequestOptions

/**
 * Glide model for an image loaded through the app's Downloader with the given request options.
 */
class GlideUrl(val url: String, val config: HttpRequestOptions, val listener: Listener?) {

  interface Listener {
    fun notifyResult(model: GlideUrl, fromCache: Boolean = false, statusCode: Int = 0, message: String? = null)
  }

  override fun equals(other: Any?): Boolean {
    return other is GlideUrl && other.url == url
  }

  override fun hashCode(): Int {
    return url.hashCode()
  }

  override fun toString(): String {
    return url
  }
}
