package com.lanmetra.util

import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager
import http.AsyncHttpDownloader
import http.FeedResponseCallback
import java.lang.reflect.Type

open class ServiceLocator
{
    val callbacks = AppStackManager()
    val downloaderType: Type = AsyncHttpDownloader::class.java
    val favoritesType: Type = FavoritesManager::class.java

    private val favoritesManagerLazy = lazy {
        (instance.favoritesType as Class<FavoritesManager>)
            .getConstructor()
            .newInstance() as FavoritesManager
    }

    val isEnabled = true

    fun getFavoritesManager(): FavoritesManager
    {
        return favoritesManagerLazy.value
    }

    companion object Factory
    {
        @JvmField
        var instance = ServiceLocator()

        @JvmStatic
        fun createDownloader(callback: FeedResponseCallback): AsyncHttpDownloader
        {
            return (instance.downloaderType as Class<AsyncHttpDownloader>)
                .getConstructor(FeedResponseCallback::class.java)
                .newInstance(callback) as AsyncHttpDownloader
        }

        fun createApplicationInstance(appKey: String): ApplicationInstance
        {
            return (instance.callbacks.applicationInstanceType as Class<ApplicationInstance>)
                .getConstructor(String::class.java)
                .newInstance(appKey) as ApplicationInstance
        }
    }
}
