/*
 * Navigation handler that reads its feed from LocalCache under the key app_menu and parses the
 * items array into rows.
 */
package com.lanmetra.widgets.appMenu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.cache.LocalCache;

import java.util.List;

/**
 * Loads a menu feed (side app menu, or the kebab menu) from the local asset cache.
 */
public class AppMenuHandler extends NavigationHandler {

    @Expose @SerializedName("items")
    public List<TableRow> rows;

    public AppMenuHandler() {
        feedCacheKey = "app_menu";
    }

    @Override
    public boolean loadData() {
        byte[] data = LocalCache.getCachedFile(feedCacheKey);
        // A missing file or a failed parse marks the download as failed and returns false;
        // otherwise the data is marked complete.
        if (data == null || !safeParseJson(new String(data))) {
            dataState = DataState.DOWNLOAD_FAILED;
            return false;
        }

        dataState = DataState.DOWNLOAD_COMPLETE;
        return true;
    }
}
