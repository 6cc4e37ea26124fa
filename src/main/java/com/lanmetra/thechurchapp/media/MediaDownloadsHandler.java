/*
 * Navigation handler for downloaded media whose content is the local PlaylistLibrary, so hasData
 * is always true. It lazily creates one MediaDownloadsFragment and reuses it until resetFragment
 * drops it.
 */
package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The library of downloaded media ("mediaDownloads"): its items are the PlaylistLibrary's, so it has no feed.
 */
public class MediaDownloadsHandler extends NavigationHandler {

    protected HandlerFragment fragment = null;

    public MediaDownloadsHandler() {
        super();
        type = HandlerType.MediaDownloads;
    }

    @Override
    public boolean hasData() {
        return true;
    }

    @Override
    public HandlerFragment getFragment() {
        // Created on first request and then reused; after resetFragment the next call builds a
        // fresh one.
        if (fragment == null) {
            fragment = new MediaDownloadsFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }
}
