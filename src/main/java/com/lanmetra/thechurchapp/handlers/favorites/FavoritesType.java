package com.lanmetra.thechurchapp.handlers.favorites;

/**
 * Kind of favorites list.
 */
public enum FavoritesType {
    APPS,
    MEDIA_ITEMS,
    MEDIA_SERIES,
    UNKNOWN
}
