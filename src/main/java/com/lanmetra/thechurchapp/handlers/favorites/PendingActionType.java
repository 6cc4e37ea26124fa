package com.lanmetra.thechurchapp.handlers.favorites;

/**
 * Favorites operation waiting for its request to finish.
 */
public enum PendingActionType {
    UNKNOWN,
    NONE,
    ADD,
    REMOVE,
    REFRESH
}
