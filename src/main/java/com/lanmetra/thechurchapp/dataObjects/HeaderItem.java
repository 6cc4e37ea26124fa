/*
 * A navigation item used as a header, with a position and an image source. getImageUrl prefers an
 * externally supplied resource set and otherwise asks the inherited image set for a URL sized to
 * the requested width. copy duplicates the display fields into a fresh item.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ImageResourceSet;

import java.net.URL;
import java.util.ArrayList;

public class HeaderItem extends NavigationItem{
    /**
     * Marked for Gson exposure, unlike imageResourceSet, which is assigned by code outside this
     * class.
     */
    @Expose
    public int position = 0;

    // value managed externally:
    public ImageResourceSet imageResourceSet;

    /**
     * returns true if this item's subtitle exists and it not empty
     */
    public boolean getHasSubtitle(){
        return this.subtitle != null && subtitle.isEmpty() == false;
    }

    /**
     * Get an image url to use for this HeaderItem.
     */
    public URL getImageUrl(int widthPixels){
        URL url = null;
        // When a resource set is present, widthPixels is ignored and the IMAGE category URL is
        // returned; without either source the result is null.
        if(imageResourceSet != null){
            url = imageResourceSet.getUrl(ImageResourceSet.ImageCategory.IMAGE);
        }else if(images != null){
            url = images.getOptimalUrl(widthPixels, 0, null);
        }

        return url;
    }

    @Override
    public HeaderItem copy() {
        HeaderItem copy = new HeaderItem();
        copy.title = this.title;
        copy.subtitle = this.subtitle;
        copy.icon = this.icon;
        // New containers are used so changes to the copy's lists leave the original's alone,
        // though the elements themselves are shared.
        if (this.actions != null) {
            copy.actions = new ArrayList<>();
            copy.actions.addAll(this.actions);
        }
        if (this.images != null) {
            copy.images = new ImageSet();
            copy.images.addAll(this.images);
        }
        return copy;
    }
}
