/*
 * Holds showcase content (body, images, navigation items, display options), gets it from a JSON
 * feed or from fields already set, and then resolves a single image before reporting completion.
 * loadData either goes straight to the image step or defers to the base loader. The feed result
 * comes back through FeedLoaded, which parses it and then starts the image step.
 * pendingResourceCount ties the cached, downloaded, failed and no-image paths to one
 * onParseCompleted call. The active handler is also stored on the root application instance while
 * loading.
 */
package com.lanmetra.widgets.showcase;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BitmapUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.cache.LocalCache;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class ShowcaseContentHandler extends ContentHandler {

    /**
     * Image width in pixels for DEFAULT style, read from a dimension resource when the class
     * loads, so the app instance must already exist.
     */
    private static final int CONTENT_IMAGE_WIDTH_DEFAULT = (int) (TheChurchApp.getInstance().getResources().getDimension(R.dimen.showcase_image_size));

    /**
     * Chosen by getStyle from how many navigation items are present.
     */
    public enum ContentStyle {
        DEFAULT,
        PROMPT
    }

    /**
     * Image width in pixels for PROMPT style.
     */
    private static final int CONTENT_IMAGE_WIDTH_PROMPT = (int) (TheChurchApp.getInstance().getResources().getDimension(R.dimen.showcase_image_size_prompt));

    //------------------
    // Showcase Content
    //------------------

    @Expose
    public String body = null;

    @Expose
    public ImageSet images = null;

    @Expose
    public ArrayList<NavigationItem> items = null;

    @Expose
    public DisplayOptions displayOptions = null;

    //---------
    // Internal
    //---------

    public Bitmap bitmap = null;
    /**
     * Counts unfinished resource loads; the image step adds one and each completion path subtracts
     * one.
     */
    private int pendingResourceCount = 0;

    private void downloadPendingResources() {

        // With no images the counter drops from 0 to -1, which still passes the <= 0 check, so
        // parsing completes at once.
        if (images == null) {
            // No images.
            onPendingResourceCompleted();
            return;
        }
        // Raised before any completion path runs so that the matching decrement returns it to
        // zero.
        pendingResourceCount++;

        ContentStyle contentStyle = getStyle();
        // For example, three items select PROMPT and therefore the prompt width.
        int size = (contentStyle == ContentStyle.PROMPT) ? CONTENT_IMAGE_WIDTH_PROMPT : CONTENT_IMAGE_WIDTH_DEFAULT;
        // A non-null key means a cached variant for this size exists and no download is needed.
        String key = images.getOptimalKey(size, 0, null);
        if (key != null) {
            // Already in cache.
            bitmap = LocalCache.getCachedBitmap(key, size);
            onPendingResourceCompleted();
        } else {
            // Retrieve the bitmap from the web.
            URL im = images.getOptimalUrl(size, 0, null);
            if (im != null) {

                // Filled by ImageLoader; only the first bitmap is used.
                final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
                ImageLoader.loadBitmaps(bitmaps, im.toString(), false, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onImageLoaded(ImageView imageView, boolean inCache) {

                        if (bitmaps.size() > 0) {
                            Bitmap rawBmp = bitmaps.get(0);
                            // If the list is empty, bitmap keeps its earlier value.
                            bitmap = BitmapUtils.Processor.process(rawBmp);
                        }

                        onPendingResourceCompleted();
                    }

                    @Override
                    public void onImageLoadFailed(ImageView imageView) {
                        // A failed download still completes the parse, leaving bitmap unchanged.
                        onPendingResourceCompleted();
                    }
                });

            } else {
                // No image to download.
                onPendingResourceCompleted();
            }
        }
    }

    private boolean hasContent() {
        // Only title, body or images count as content; items or displayOptions alone do not.
        return (title != null || body != null || images != null);
    }

    private void onPendingResourceCompleted() {
        // One resource is done; parsing completes once none are pending.
        pendingResourceCount--;
        // Uses <= rather than == because the no-image path decrements from zero.
        if (pendingResourceCount <= 0) {
            // Done parsing.

            onParseCompleted();
        }
    }

    @Override
    public void FeedLoaded(String result, int id, Map<String, String> headers, boolean isFromCache) {
        // Both a thrown exception and a false parse result go to FeedLoadError.
        boolean success = false;
        Exception ex = null;
        try {
            success = parseJson(result);
        } catch (Exception e) {
            ex = e;
        }

        // Check for result errors.
        if (success) {
            // Completion is reported only after the image step finishes.
            downloadPendingResources();
        } else {
            // Ensures FeedLoadError always receives an exception even when parseJson just returned
            // false.
            if (ex == null) ex = new Exception();

            FeedLoadError(ex);
        }
    }

    // Content style.
    public ContentStyle getStyle() {
        // Two or more items give PROMPT; one item, no items or a null list give DEFAULT.
        return (items != null && items.size() > 1) ? ContentStyle.PROMPT : ContentStyle.DEFAULT;
    }

    @Override
    public boolean loadData() {
        // Fails when there is neither a feed to fetch nor content to show.
        if (feedUri == null && !hasContent()) return false;

        // Keep a strong reference to this handler.
        ApplicationInstance.getRootInstance().activeShowcaseHandler = this;

        // Content set directly skips fetching and goes straight to the image step.
        if (feedUri == null && hasContent()) {
            // Content has already been retrieved.
            downloadPendingResources();
            return true;
        }

        // When a feedUri exists, the base loader handles it even if content is also present.
        return super.loadData();
    }

}
