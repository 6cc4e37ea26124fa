/*
 * Keeps one shared ServiceLocator that hands out app services, creating several of them by
 * reflection from stored Class types. The downloader and favorites handler are built through
 * public constructors found from downloaderType and favoritesType, and application instances from
 * the type AppStackManager reports. INSTANCE, instance and shared all return the same object.
 */
package com.lanmetra.util

import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers
import com.lanmetra.util.http.AsyncHttpDownloader
import com.lanmetra.util.http.FeedResponseCallback
import java.lang.reflect.Type

open class ServiceLocator
{
    val callbacks = AppStackManager()
    val downloaderType: Type = AsyncHttpDownloader::class.java
    val favoritesType: Type = FavoritesHandlers::class.java

    // Built on the first getFavoritesManager call and reused afterwards; it reads favoritesType
    // from the shared instance, not from this one.
    private val favoritesManagerLazy = lazy {
        (instance.favoritesType as Class<FavoritesHandlers>)
            .getConstructor()
            .newInstance() as FavoritesHandlers
    }

    val isEnabled = true

    fun getFavoritesManager(): FavoritesHandlers
    {
        return favoritesManagerLazy.value
    }

    fun refreshSession()
    {
        callbacks.currentInstanceOrCreate.downloadSessionFeed(null)
    }

    companion object
    {
        @JvmField
        val INSTANCE = ServiceLocator()

        val instance: ServiceLocator
            get() = INSTANCE

        val shared: ServiceLocator
            get() = INSTANCE

        val callbacks: AppStackManager
            get() = INSTANCE.callbacks

        @JvmStatic
        fun createDownloader(callback: FeedResponseCallback): AsyncHttpDownloader
        {
            // Needs a public constructor taking a single FeedResponseCallback; reflection errors
            // reach the caller.
            return (instance.downloaderType as Class<AsyncHttpDownloader>)
                .getConstructor(FeedResponseCallback::class.java)
                .newInstance(callback) as AsyncHttpDownloader
        }

        fun createApplicationInstance(appKey: String): ApplicationInstance
        {
            return (instance.callbacks.getType() as Class<ApplicationInstance>)
                .getConstructor(String::class.java)
                .newInstance(appKey) as ApplicationInstance
        }
    }
}
