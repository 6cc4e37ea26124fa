// Stand-in for the Amazon Maps v1 API (com.amazon.geo.maps), not the real SDK: only what the app calls, no map rendering.
package com.amazon.geo.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of marked items with one focused item; a tap on an item's marker calls {@link #onTap(int)}.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    public interface OnFocusChangeListener {
        void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
    }

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private Item focus = null;
    private OnFocusChangeListener onFocusChangeListener = null;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected static Drawable boundCenterBottom(Drawable balloon) {
        int width = balloon.getIntrinsicWidth();
        int height = balloon.getIntrinsicHeight();
        balloon.setBounds(-width / 2, -height, width - width / 2, 0);
        return balloon;
    }

    protected abstract Item createItem(int index);

    public abstract int size();

    protected final void populate() {
        items.clear();
        int size = size();
        for (int i = 0; i < size; i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    public void setFocus(Item item) {
        if (item != focus) {
            focus = item;
            if (onFocusChangeListener != null) {
                onFocusChangeListener.onFocusChanged(this, item);
            }
        }
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        this.onFocusChangeListener = listener;
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Point tap = mapView.toPixels(point);
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Drawable marker = item.mMarker != null ? item.mMarker : defaultMarker;
            Point itemPoint = mapView.toPixels(item.getPoint());
            // Hit testing is done inline against the marker bounds. Unlike the Maps v1
            // ItemizedOverlay, this stub offers no overridable hitTest step.
            if (marker != null && marker.getBounds().contains(tap.x - itemPoint.x, tap.y - itemPoint.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
