/*
 * Names the two states a load can be in: DEFAULT or LOADING.
 */
package com.lanmetra.thechurchapp.handlers.common;

public enum LoadState {
    DEFAULT,
    LOADING
}
