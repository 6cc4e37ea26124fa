/*
 * Holds one table row's data (title, subtitle, date, all-day flag, time zone, position, image set
 * and action handlers), which Gson fills from JSON using only the @Expose fields, with some
 * renamed by @SerializedName. The builder from createGsonBuilder makes Gson write JSON into this
 * existing object instead of a new one, and reuse blanks most fields so the object can be filled
 * again. Image lookups go to the ImageSet and fall back to thumbnailUrl when there is none. Rows
 * sort by numeric position through compareTo, or by date through TIMESTAMP_ORDER.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UrlTypeAdapter;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.actionsheet.SharingDataTypeAdapter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TableRow implements Comparable<TableRow> {

    private static final int HASH_CODE_EMPTY = 0;

    @SerializedName("subtitle")
    @Expose
    private String alternative;

    @Expose
    private boolean allDay = false;

    @Expose
    public List<ActionHandler> actions;

    @Expose
    private Date date;

    private int hashCode = HASH_CODE_EMPTY;

    @Expose
    private ImageSet images;

    @SerializedName("title")
    @Expose
    private String name = null;

    @Expose
    private String position = null;

    @SerializedName("sapid")
    @Expose
    public String sapId;

    @Expose
    private String timeZone;

    private URL thumbnailUrl;

    /**
     * Copies fields one by one; images and sapId are not copied, and the copy holds the same
     * actions list object, so setHandler on either row changes both.
     */
    public TableRow copy() {
        TableRow copy = new TableRow();
        copy.name = name;
        copy.alternative = alternative;
        copy.actions = actions;
        copy.position = position;
        copy.date = date;
        copy.allDay = allDay;
        copy.timeZone = timeZone;
        copy.thumbnailUrl = thumbnailUrl;
        return copy;
    }

    /**
     * Because of excludeFieldsWithoutExposeAnnotation, thumbnailUrl and hashCode are neither read
     * nor written; the factories handle booleans, dates, handlers, URIs, URLs and sharing data.
     */
    public GsonBuilder createBaseGsonBuilder() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(HandlerTypeAdapter.adapterFactory)
                .registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(UrlTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(SharingDataTypeAdapter.FACTORY);
    }

    public GsonBuilder createGsonBuilder() {
        final TableRow row = this;
        return createBaseGsonBuilder()
                .registerTypeAdapter(getClass(), new InstanceCreator<TableRow>() {
                    @Override
                    public TableRow createInstance(java.lang.reflect.Type type) {
                        return row;
                    }
                });
    }

    public List<ActionHandler> getActions() {
        return actions;
    }

    public String getAlternative() {
        return alternative;
    }

    public Date getDate() {
        return date;
    }

    public ActionHandler getHandler() {
        // Treats the first action as the row's handler and gives null when the list is null or
        // empty.
        return (actions != null && actions.size() > 0) ? actions.get(0) : null;
    }

    public String getName() {
        return name;
    }

    /**
     * Return the ImageSpec that most closely matches the given parameters
     * ie, dimensions and optional asset key.
     * If a literal image is not available, the spec will at least contain the
     * thumbnail URL, if available.
     */
    public ImageSet.ImageSpec getOptimalImageSpec(int desiredWidth, int desiredHeight, String desiredAssetKey) {
        if (images != null) {
            return images.getOptimalImageSpec(desiredWidth, desiredHeight, desiredAssetKey);
        } else {
            // With no image set, a new spec is returned whose url is the thumbnail URL, which may
            // be null.
            ImageSet.ImageSpec imageSpec = new ImageSet.ImageSpec();
            imageSpec.url = thumbnailUrl;
            return imageSpec;
        }
    }

    /**
     * Find the closest match for the given parameters and return the associated key.
     * Will return null if no entry is found.
     */
    public String getOptimalKey(int desiredWidth, int desiredHeight, String desiredAssetKey) {
        return images != null ? images.getOptimalKey(desiredWidth, desiredHeight, desiredAssetKey) : null;
    }

    /**
     * Find the closest match for the given parameters and return the associated URL.
     * Falls back to the thumbnail URL if there is no image set.
     */
    public URL getOptimalUrl(int desiredWidth, int desiredHeight, String desiredAssetKey) {
        return images != null ? images.getOptimalUrl(desiredWidth, desiredHeight, desiredAssetKey) : thumbnailUrl;
    }

    public String getPosition() {
        return position;
    }

    /**
     * Returns data built from the first ShareHandler in the actions, or null when there is none.
     */
    public SharingData getSharingData() {
        SharingData sharingData = null;

        List<ActionHandler> actions = getActions();
        if (actions != null && actions.size() > 0) {
            for (ActionHandler handler : actions) {
                if (handler instanceof ShareHandler) {
                    sharingData = new SharingData();
                    sharingData.applyFromHandler((ShareHandler) handler);
                    break;
                }
            }
        }
        return sharingData;
    }

    public URL getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public int intPosition() {
        return ColorUtils.toInt(position);
    }

    public boolean isAllDay() {
        return allDay;
    }

    /**
     * Clears the row for refilling; position becomes an empty string rather than null, and images
     * and sapId keep their values.
     */
    public void reuse() {
        name = null;
        alternative = null;
        actions = null;
        position = "";
        date = null;
        timeZone = null;
        allDay = false;
        thumbnailUrl = null;
    }

    public void setAlternative(String alternative) {
        this.alternative = alternative;
    }

    public void setAssetKey(String assetKey) {
        // Returns without change when StringUtils.isNotEmpty rejects the key.
        if (!StringUtils.isNotEmpty(assetKey)) {
            return;
        }

        if (images == null) {
            images = new ImageSet();
        }

        // do not use assetKey if it's already in the list
        boolean found = false;
        // Matches on imageCacheKey, so calling twice with "a" leaves one spec with key "a".
        for (ImageSet.ImageSpec imageSpec : images) {
            found = assetKey.equals(imageSpec.imageCacheKey);
            if (found) {
                break;
            }
        }

        if (!found) {
            ImageSet.ImageSpec imageSpec = new ImageSet.ImageSpec();
            imageSpec.imageCacheKey = assetKey;
            images.add(imageSpec);
        }
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Replaces only the first action: [A, B] with H becomes [H, B], while a null or empty list
     * becomes [H].
     */
    public void setHandler(ActionHandler handler) {
        if (actions == null) {
            actions = new ArrayList<>();
        } else if (actions.size() > 0) {
            actions.remove(0);
        }
        actions.add(0, handler);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setThumbnailUrl(URL thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    public String toString() {
        return name;
    }

    static final Comparator<TableRow> TIMESTAMP_ORDER = new Comparator<TableRow>() {

        @Override
        public int compare(TableRow lhs, TableRow rhs) {
            if (lhs == null || rhs == null) {
                Log.e("TableRow", "Timestamp Comparator found null TableRow");
            }

            // A missing date counts as time 0, so it sorts before any row dated after the epoch.
            long lhst = (lhs.getDate() == null) ? 0 : lhs.getDate().getTime();
            long rhst = (rhs.getDate() == null) ? 0 : rhs.getDate().getTime();

            // Compare Timestamps
            return (lhst < rhst ? -1 : (lhst == rhst ? 0 : 1));
        }

    };

    /**
     * Higher positions sort first, and position 0 sorts after every nonzero one: positions 5 and 3
     * give -1 for the 5 row, 0 against 2 gives 1, and 0 against 0 gives 0.
     */
    @Override
    public int compareTo(TableRow other) {
        int isgreater = 1;
        // A null other also gives 1, so this row sorts after it.
        if (other == null || (intPosition() == 0 && other.intPosition() != 0)) {
            return isgreater;
        } else if (other.intPosition() == 0 && intPosition() != 0) {
            isgreater = -1;
        } else if (intPosition() > other.intPosition()) {
            isgreater = -1;
        } else if (intPosition() == other.intPosition()) {
            isgreater = 0;
        }
        return isgreater;
    }
}
