package com.lanmetra.util;

/**
 * Network connectivity state.
 */
public enum ConnectionState {
    Online,
    Limited,
    Offline
}
