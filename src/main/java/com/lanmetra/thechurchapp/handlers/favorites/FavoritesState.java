package com.lanmetra.thechurchapp.handlers.favorites;

/**
 * State of the favorites request cycle.
 */
public enum FavoritesState {
    UNKNOWN,
    NONE,
    READY_FOR_ACTION,
    ACTION_PENDING,
    ERROR_DEFAULT,
    ERROR_AUTH
}
