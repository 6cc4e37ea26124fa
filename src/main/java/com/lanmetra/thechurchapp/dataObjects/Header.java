/*
 * Holds header items together with a display style and a tint colour, both read through Gson.
 * After parsing, onParseComplete asks the first item's content handler to load fresh content,
 * writes that content into the first item, and starts listening for local auth broadcasts. Copies
 * of the first two items are kept so that a load error or a failed sign-in can restore them. A
 * successful sign-in reloads the content. destroy unregisters the receiver that onParseComplete
 * registered.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider.AuthEventType;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ItemContentHandler;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Header extends ItemList<HeaderItem> {
    /**
     * Gson maps the lowercase JSON names to BANNER, FEATURED and ICON. NONE has no serialized name
     * and is what getStyle reports for an empty header.
     */
    public static enum HeaderStyle {
        NONE,
        @SerializedName("banner") BANNER,
        @SerializedName("featured") FEATURED,
        @SerializedName("icon") ICON
    }

    @Expose
    public String title = null;

    /**
     * Read from the JSON key "color" rather than from the field name.
     */
    @Expose
    @SerializedName("color")
    public String tintColorHex;
    @Expose private Header.HeaderStyle style = HeaderStyle.BANNER;
    /**
     * Backups of the first two items. They are non-null only between a content load and the next
     * reset.
     */
    private ArrayList<HeaderItem> defaultItems = null;

    /**
     * a Broadcast Receiver for auth provider events
     */
    private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Auth broadcasts are forwarded to onReceiveAuthEvent, which subclasses can override.
            onReceiveAuthEvent(intent);
        }
    };


    /**
     * reset the content in the first items back to its original state
     */
    private void resetItemContent() {
        if (defaultItems != null) {
            // Removes as many leading items as there are backups, then puts the backups back at
            // the front. For example, with 5 items and 2 backups, items 0 and 1 are replaced and
            // items 2 to 4 stay.
            items.subList(0, Math.min(defaultItems.size(), items.size())).clear();
            items.addAll(0, defaultItems);
            // Discarding the backups makes the next loadItemContent take fresh copies.
            defaultItems.clear();
            defaultItems = null;
        }
    }

    /**
     * add an item to the list at a specific index
     */
    public void addItem(HeaderItem item, int index) {
        this.init();
        // An index past the end is clamped so the item is appended. For example, with 3 items,
        // index 7 becomes 3.
        index = Math.min(items.size(), index);
        items.add(index, item);
    }

    /**
     * destroy the header and unsubscribe from auth events
     */
    public void destroy() {
        unregisterAuthReceiver();
    }

    /**
     * @param size - target width
     * @return the image urls of the items, or null if there are no items
     */
    public List<URL> getImageUrls(int size) {
        // Returns null when there are no items. When items exist but none has an image URL, it
        // returns an empty list instead.
        if (items == null || items.isEmpty()) return null;

        ArrayList<URL> urls = new ArrayList<URL>();
        URL url;

        for (HeaderItem headerItem : this.items) {
            url = headerItem.getImageUrl(size);
            if (url != null) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Get the Header style for this list of items
     */
    public Header.HeaderStyle getStyle() {
        // The stored style is reported only when there are items, so an empty header always reads
        // as NONE.
        HeaderStyle style = HeaderStyle.NONE;
        if (items != null && !items.isEmpty()) {
            style = this.style;
        }

        return style;
    }

    public void loadItemContent() {
        if (items == null || items.isEmpty()) return;
        // Backups are taken only once. Repeated loads then keep the original first two items
        // rather than copies of content that was already loaded.
        if (defaultItems == null) {
            defaultItems = new ArrayList<HeaderItem>(); // back up the first 2 items
            if (items.size() > 0) {
                defaultItems.add(items.get(0).copy());
            }
            if (items.size() > 1) {
                defaultItems.add(items.get(1).copy());
            }
        }

        HeaderItem item = items.get(0);
        if (item == null) return;
        ContentHandler handler;
        if (item != null) {
            handler = item.getFirstContentHandler();
        } else {
            handler = null;
        }

        final WeakReference<Header> weakThis = new WeakReference<Header>(this);

        // Only an ItemContentHandler can write loaded content back into an item. Any other handler
        // type leaves the header unchanged.
        if (handler == null || !com.lanmetra.thechurchapp.handlers.common.ItemContentHandler.class.isAssignableFrom(handler.getClass()))
            return;
        com.lanmetra.thechurchapp.handlers.common.ItemContentHandler itemHandler = (com.lanmetra.thechurchapp.handlers.common.ItemContentHandler) handler;
        itemHandler.setOnContentLoadedListener(loadedHandler -> {
            // content is loaded, now overwrite the first item with it
            Header header = null;
            if (weakThis != null) {
                // The listener holds the header only weakly, so a pending load does not keep a
                // discarded header alive; if the header is gone, the result is ignored.
                header = weakThis.get();
            }
            if (header == null) return;
            if (loadedHandler.errors != null) {
                // on error, revert to the default items.
                header.resetItemContent();
            } else if (loadedHandler instanceof com.lanmetra.thechurchapp.handlers.common.ItemContentHandler && header.items.get(0) != null) {
                // The first item is taken out, filled in place by overwrite, and put back at index
                // 0.
                HeaderItem originalItem = header.items.remove(0);
                com.lanmetra.thechurchapp.handlers.common.ItemContentHandler loadedItemHandler = (com.lanmetra.thechurchapp.handlers.common.ItemContentHandler) loadedHandler;
                loadedItemHandler.overwrite(originalItem);

                header.items.add(0, originalItem);
            }
        });

        // override previous data when refreshed.
        itemHandler.dataState = ActionHandler.DataState.NOT_LOADED;
        itemHandler.loadData();
    }

    public void onParseComplete() {
        // The content load starts before the receiver is registered, and destroy is the
        // counterpart that unregisters it.
        this.loadItemContent();
        this.registerAuthReceiver();
    }

    /**
     * handles receiving an Auth event from the AuthProvider, which is used to reload data after authentication
     */
    protected AuthEventType onReceiveAuthEvent(Intent intent) {
        AuthEventType eventType = (AuthEventType) intent.getSerializableExtra("eventType");
        // Only FINISHED events are acted on. On success the content reloads; on failure the
        // backups are restored if they differ from the current list.
        if (eventType == AuthEventType.FINISHED) {
            boolean success = intent.getBooleanExtra("success", false);
            if (success)
                this.loadItemContent();
            else {
                if (defaultItems != null && !defaultItems.equals(this.items)) {
                    this.resetItemContent();
                }
            }
        }
        return eventType;
    }

    /**
     * register to listen for AuthEvents
     */
    protected void registerAuthReceiver() {
        // Uses the application context and the "authProviderEvent" action, whose intents carry the
        // "eventType" and "success" extras that onReceiveAuthEvent reads.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(
                AUTH_PROVIDER_RECEIVER,
                new IntentFilter("authProviderEvent"));
    }

    /**
     * Set the Header style
     */
    public void setStyle(Header.HeaderStyle style){
        this.style = style;
    }

    /**
     * stop listening for AuthEvents
     */
    protected void unregisterAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(AUTH_PROVIDER_RECEIVER);
    }
}
