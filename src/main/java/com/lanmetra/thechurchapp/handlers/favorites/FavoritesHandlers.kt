package com.lanmetra.thechurchapp.handlers.favorites

import com.lanmetra.util.ServiceLocator
import java.lang.reflect.Type

/**
 * Holds one FavoritesHandler instance for each FavoritesType.
 */
open class FavoritesHandlers {
    private val handlers: HashMap<String, FavoritesHandler> = HashMap()

    init {
        val constructor = (handlerClass as Class<FavoritesHandler>).getConstructor(FavoritesType::class.java)
        handlers["apps"] = constructor.newInstance(FavoritesType.APPS)
        handlers["mediaItems"] = constructor.newInstance(FavoritesType.MEDIA_ITEMS)
        handlers["mediaSeries"] = constructor.newInstance(
            FavoritesType.MEDIA_SERIES
        )
    }

    // Class instantiated for each favorites type; subclasses may override to supply their own handler class
    protected open val handlerClass: Type
        get() = FavoritesHandler::class.java

    /**
     * Returns the handler registered for the given favorites type.
     */
    fun getHandler(favoritesType: FavoritesType): FavoritesHandler? {
        return when (favoritesType) {
            FavoritesType.APPS -> handlers["apps"]
            FavoritesType.MEDIA_ITEMS -> handlers["mediaItems"]
            FavoritesType.MEDIA_SERIES -> handlers["mediaSeries"]
            else -> null
        }
    }

    companion object {
        @JvmStatic
        val instance: FavoritesHandlers?
            get() = ServiceLocator.shared.getFavoritesManager()
    }
}
