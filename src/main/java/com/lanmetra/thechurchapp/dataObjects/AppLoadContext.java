package com.lanmetra.thechurchapp.dataObjects;

/**
 * The app load step that failed, as passed to AppLoadListener.onLoadError.
 */
public enum AppLoadContext {
    Setup,
    Session,
    Structure
}
