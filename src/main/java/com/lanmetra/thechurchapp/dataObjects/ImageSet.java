package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.util.CommonUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public class ImageSet extends ArrayList<ImageSet.ImageSpec> {
    private static final String TAG = "ImageSet";

    /**
     * Pass as target width to use the screen width.
     */
    public static final int TARGET_WIDTH_SCREEN = -1;

    /**
     * Maximum image width on cellular connections
     */
    public static final int MAX_WIDTH_ON_CELL_CONNECTION = 640;

    /**
     * represents an image within an ImageSet
     */
    public static class ImageSpec implements Comparable<ImageSpec> {
        @Expose @SerializedName("assetKey") public String imageCacheKey;
        @Expose @SerializedName("type") public String imageType;
        @Expose public URL url;
        @Expose public int width;
        @Expose public int height;
        @Expose public float aspectRatio;
        @Expose public boolean templated;
        @Expose public String color;

        @Override
        public int compareTo(ImageSpec another) {
            // Comparing against a null or templated spec always returns 1. Otherwise it orders by
            // combined width and height difference: 640x360 against 320x240 gives 320 + 120 = 440.
            if (another == null || another.templated) return 1;
            return (this.width - another.width) + (this.height - another.height);
        }
    }

    private static final float TOLERANCE = 0.1f;

    /**
     * Starts at -1 so the first ensureSort always runs. The value is taken after the sort, so the
     * sort's own change to modCount does not force a re-sort.
     */
    private int sortModCount = -1;

    /**
     * Returns null when the resource set is null or unavailable. Otherwise returns a single spec
     * with width 0.
     */
    public static ImageSet CreateFromLegacyResourceSet(ImageResourceSet resourceSet, ImageResourceSet.ImageCategory preferredImageCategory) {
        ImageSet set = null;
        if (resourceSet != null && resourceSet.isAvailable()) {
            set = new ImageSet();
            ImageSpec imageSpec = new ImageSpec();
            imageSpec.url = resourceSet.getUrl(preferredImageCategory);
            set.add(imageSpec);
        }
        return set;
    }

    private void ensureSort() {
        if (sortModCount != modCount) {
            // remove any invalid items
            for (Iterator<ImageSpec> iterator = this.iterator(); iterator.hasNext();) {
                ImageSpec image = iterator.next();
                // Drops specs with no key, url or color, and non-templated specs with negative
                // width.
                if ((image.imageCacheKey == null && image.url == null && image.color == null) ||
                    (image.width < 0 && !image.templated)) {
                    iterator.remove();
                }
            }
            Collections.sort(this);
            sortModCount = modCount;
        }
    }

    public static ImageSet fromJson(String json) {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, ImageSet.class);
    }

    /**
     * add to the list
     * @param url - the url for the image
     * @param width - the width in pixels of the image;
     * @param color - an optional solid color that should be shown while the images loads.
     */
    public void addItem(URL url, int width, String color){
        // Null or empty URLs are ignored.
        if (url == null || !StringUtils.isNotEmpty(url.toString())) return;

        ImageSpec spec = new ImageSpec();
        spec.url = url;
        spec.width = width;
        spec.color = color;
        this.add(spec);
    }

    public ImageSpec getOptimalImageSpec(int targetWidth, int targetHeight, String desiredImageType) {
        if (targetWidth == TARGET_WIDTH_SCREEN) {
            // just default to screen width.
            targetWidth = DeviceUtils.getDisplayMetrics().widthPixels;
        }

        // first try to narrow down the images to only those that qualify.
        // if no images qualify, then we will just search the whole set.
        ImageSet qualifiers = new ImageSet();
        if (targetHeight > 0) {
            // normalize this aspect so that tiny differences (say due to small changes in shape)
            // won't mess stuff up.  This snaps this to the nearest "tick" mark.
            float targetAspect = Math.round((float) targetWidth / targetHeight / TOLERANCE) * TOLERANCE;
            float closestAspectDiff = Float.MAX_VALUE;

            for (ImageSpec image : this) {
                URL url = image.url;
                int width = image.width;
                int height = image.height;
                float aspect = image.aspectRatio;
                // Uses width/height when both are positive, otherwise the stored aspectRatio.
                // Specs with no url or no positive aspect are skipped.
                if (width > 0 && height > 0) {
                    aspect = (float)width / (float)height;
                }
                boolean templated = image.templated;
                String imageType = image.imageType;
                if (url == null || aspect <= 0) continue;

                // normalize the aspect ratio of the image
                aspect = Math.round(aspect / TOLERANCE) * TOLERANCE;
                float aspectDiff = Math.abs(aspect - targetAspect);
                // A new minimum clears earlier qualifiers only if it beats the old one by more
                // than TOLERANCE. Nearer ties stay together.
                if (aspectDiff < closestAspectDiff && Math.abs(aspectDiff - closestAspectDiff) > TOLERANCE) {
                    // new lowest difference detected.
                    qualifiers.clear();
                    closestAspectDiff = aspectDiff;
                }
                if (Math.abs(aspectDiff - closestAspectDiff) <= TOLERANCE &&
                    CommonUtils.areEqual(desiredImageType, imageType)) {
                    if (templated) {
                        // templated images always win
                        qualifiers.clear();
                        qualifiers.add(image);
                        break;
                    }
                    qualifiers.add(image);
                }
            }
        }
        // Falling back to this set means ensureSort below removes invalid specs from this set
        // itself.
        if (qualifiers.isEmpty()) {
            // just use all images
            qualifiers = this;
        }

        // now search for exact best size matching based upon width.
        // if we only have templated images, then this will fail, which is ok.
        qualifiers.ensureSort();
        int desiredWidth = targetWidth;
        ImageSpec smallestImage = null;
        ImageSpec biggestImage = null;
        for (int i = 0; i < qualifiers.size(); i++) {
            ImageSpec spec = qualifiers.get(i);
            // The type filter also applies here, so the whole-set fallback still honours
            // desiredImageType.
            if (!CommonUtils.areEqual(desiredImageType, spec.imageType)) continue;
            // In sorted order this ends with the largest image under the target and the first
            // image at or above it.
            if (spec.width < desiredWidth) {
                // keep track of the biggest image that is still under the desired width.
                smallestImage = spec;
            } else if (spec.width >= desiredWidth) {
                // keep track of the smallest image that is over the desired width.
                biggestImage = spec;
                break;
            }
        }

        // Integer division: for target 300, width 1400 gives 4 and is accepted, while 1500 gives 5
        // and is rejected. desiredWidth > 0 avoids dividing by zero.
        if (biggestImage != null && desiredWidth > 0 &&
                biggestImage.width / desiredWidth <= 4) {
            // we found an image that is no more than four times larger than desired.  use it.
            return biggestImage;
        }

        // For target 1000, width 400 gives 2 and is accepted, while 300 gives 3 and is rejected.
        // Max with 1 avoids dividing by zero on width 0.
        if (smallestImage != null && desiredWidth / Math.max(smallestImage.width, 1) <= 2) {
            // we found an image that is no more than two times smaller than desired.  /meh/ use it.
            return smallestImage;
        }

        // Otherwise takes any candidate, preferring the larger one.
        if (biggestImage != null) {
            return biggestImage;
        } else if (smallestImage != null) {
            return smallestImage;
        }

        return null;
    }

    public String getOptimalKey(int targetWidth, int targetHeight, String desiredImageType) {
        ImageSpec spec = getOptimalImageSpec(targetWidth, targetHeight, desiredImageType);

        return spec != null ? spec.imageCacheKey : null;
    }

    public URL getOptimalUrl(int targetWidth, int targetHeight, String desiredImageType) {
        String url = getOptimalUrlString(targetWidth, targetHeight, desiredImageType);

        return StringUtils.parseUrl(TAG, url);
    }

    public String getOptimalUrlString(int targetWidth, int targetHeight, String desiredImageType) {
        // Resolved here as well so the {width} placeholder gets real pixels, not -1.
        if (targetWidth == TARGET_WIDTH_SCREEN) {
            // just default to screen width.
            targetWidth = DeviceUtils.getDisplayMetrics().widthPixels;
        }
        ImageSpec spec = getOptimalImageSpec(targetWidth, targetHeight, desiredImageType);

        if (spec != null && spec.url != null) {
            String url = spec.url.toString();
            if (spec.templated) {
                // Locale.US keeps ASCII digits. targetHeight is substituted as passed, even if 0
                // or negative.
                url = url.replace("{width}", String.format(Locale.US, "%d", targetWidth))
                         .replace("{height}", String.format(Locale.US, "%d", targetHeight));
            }

            return url;
        }

        return null;
    }


    public String toJson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
    }
}
