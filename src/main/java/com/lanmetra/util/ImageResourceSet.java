/*
 * Stores image URLs in a two-level map, keyed by category and then by density, and each slot holds
 * a list. A read picks the first non-empty list, in a density order chosen from the system screen
 * metrics. All writes go through getList, which creates any missing level. getImageUrls hands out
 * a copy or null and never the stored list.
 */
package com.lanmetra.util;

import android.content.res.Resources;

import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Legacy XML-feed set of image URLs, keyed by category and density.
 */
public class ImageResourceSet {
    public enum ImageDensity {
        NONE,
        DOUBLE,
        IPAD,
        IPADDOUBLE
    }

    public enum ImageCategory {
        IMAGE,
        IMAGES,
        ICON
    }

    /**
     * The inner maps are created lazily by getList. A slot can exist and be empty after
     * setUrl(null) or setImageUrls with null.
     */
    private final Map<ImageCategory, Map<ImageDensity, List<URL>>> urls = new EnumMap<>(ImageCategory.class);

    /**
     * Creates and stores any missing level before returning, so the list it returns is live and
     * changes to it change the set.
     */
    private List<URL> getList(ImageDensity density, ImageCategory category) {
        Map<ImageDensity, List<URL>> densities = urls.get(category);
        if (densities == null) {
            densities = new EnumMap<>(ImageDensity.class);
            urls.put(category, densities);
        }

        List<URL> list = densities.get(density);
        if (list == null) {
            list = new ArrayList<>();
            densities.put(density, list);
        }

        return list;
    }

    private static ImageDensity[] getPreferredDensities() {
        Resources resources = Resources.getSystem();
        // Reads from the system Resources, not the app context; density 1.5 and a 600 dp smallest
        // width are the cut-offs.
        boolean isHighDensity = resources.getDisplayMetrics().density >= 1.5f;
        boolean isTablet = resources.getConfiguration().smallestScreenWidthDp >= 600;

        // Tablets try tablet slots first, and high density prefers IPADDOUBLE. Phones try DOUBLE
        // or NONE first and fall back to tablet slots last. For example, a phone at density 2.0
        // checks DOUBLE, NONE, IPAD, IPADDOUBLE.
        if (isTablet) {
            return isHighDensity
                    ? new ImageDensity[] {ImageDensity.IPADDOUBLE, ImageDensity.IPAD, ImageDensity.DOUBLE, ImageDensity.NONE}
                    : new ImageDensity[] {ImageDensity.IPAD, ImageDensity.IPADDOUBLE, ImageDensity.DOUBLE, ImageDensity.NONE};
        }

        return isHighDensity
                ? new ImageDensity[] {ImageDensity.DOUBLE, ImageDensity.NONE, ImageDensity.IPAD, ImageDensity.IPADDOUBLE}
                : new ImageDensity[] {ImageDensity.NONE, ImageDensity.DOUBLE, ImageDensity.IPAD, ImageDensity.IPADDOUBLE};
    }

    /**
     * Replaces the slot's contents. A null url empties the slot but leaves it in the map.
     */
    public void setUrl(ImageDensity density, ImageCategory category, URL url) {
        List<URL> list = getList(density, category);
        list.clear();
        if (url != null) {
            list.add(url);
        }
    }

    public void add(ImageDensity density, ImageCategory category, URL url) {
        if (url != null) {
            getList(density, category).add(url);
        }
    }

    /**
     * A null list clears the slot. The entries are copied into the stored list, so later changes
     * to imageUrls don't affect the set.
     */
    public void setImageUrls(ImageDensity density, ImageCategory category, List<URL> imageUrls) {
        List<URL> list = getList(density, category);
        list.clear();
        if (imageUrls != null) {
            list.addAll(imageUrls);
        }
    }

    public List<URL> getImageUrls(ImageCategory category) {
        Map<ImageDensity, List<URL>> densities = urls.get(category);
        if (densities == null) {
            return null;
        }

        // Returns a copy of the first non-empty slot in preference order, or null if no density
        // has URLs for this category.
        for (ImageDensity density : getPreferredDensities()) {
            List<URL> list = densities.get(density);
            if (list != null && !list.isEmpty()) {
                return new ArrayList<>(list);
            }
        }

        return null;
    }

    public URL getUrl(ImageCategory category) {
        List<URL> list = getImageUrls(category);
        // getImageUrls never returns an empty list, so index 0 always exists when the list is
        // non-null.
        return (list != null) ? list.get(0) : null;
    }

    /**
     * Empty slots left by setUrl(null) or setImageUrls(null) don't count as available.
     */
    public boolean isAvailable() {
        for (Map<ImageDensity, List<URL>> densities : urls.values()) {
            for (List<URL> list : densities.values()) {
                if (!list.isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isNotEmpty() {
        return isAvailable();
    }

    public void clear() {
        // Drops both levels; the next write recreates them.
        urls.clear();
    }
}
