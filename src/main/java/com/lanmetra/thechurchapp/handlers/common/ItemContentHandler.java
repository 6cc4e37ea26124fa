/*
 * Holds item content (actions, images, subtitle) and copies it, with the title, onto a
 * NavigationItem; this handler never allows an auth login prompt.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import java.util.ArrayList;

public class ItemContentHandler extends ContentHandler {

    @Expose
    public ArrayList<ActionHandler> actions;

    @Expose
    public ImageSet images;

    @Expose
    public String subtitle;

    @Override
    public boolean authLoginPromptAllowed() {
        return false;
    }

    public void overwrite(NavigationItem item) {
        if (item == null) {
            return;
        }

        // References are assigned, so the item shares this handler's actions list and image set; a
        // null item is skipped.
        item.title = title;
        item.subtitle = subtitle;
        item.actions = actions;
        item.images = images;
    }
}
