/*
 * Maps state keys to navigation items, looked up by load state.
 */
package com.lanmetra.thechurchapp.handlers.common;

import java.util.HashMap;

public class NavigationItemStates extends HashMap<String, NavigationItem> {

    public NavigationItem getNavigationItemForState(LoadState loadState) {
        // Only LOADING yields a key; other states look up null, which HashMap accepts.
        final String key = loadState == LoadState.LOADING ? "loading" : null;

        return this.get(key);
    }
}
