/*
 * Shows location pins on an Amazon map and implements the provider interface that the map
 * container drives. Coordinates come in as degrees and become integer microdegrees for GeoPoint:
 * degrees times 1,000,000, truncated, so 40.5 becomes 40500000. Zoom levels come in on the Google
 * scale and are remapped by toZoomLevel. setLocationPins stores the list and builds a PinOverlay
 * that reads it. selectPin, getPinPoint and taps all index into that same list, so setLocationPins
 * must run before selectPin. Taps report the pin index, or -1 for empty map, to the registered
 * selection listener.
 */
package com.lanmetra.widgets.tcaMapView;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.Overlay;
import com.amazon.geo.maps.OverlayItem;
import com.lanmetra.thechurchapp.handlers.location.Location;

import java.util.List;

@SuppressWarnings("ALL")
public class AmazonMapView extends MapView implements MapContainer.MapProviderView {

    /**
     * Default marker for pins that have none of their own; taken from the options and handed to
     * each new PinOverlay.
     */
    private Drawable pinDrawable;
    /**
     * Kept so onResume can reapply the satellite setting; null when built without options.
     */
    private CameraPosition options;
    /**
     * Shared with PinOverlay, which reads its item count and items from it; setLocationPins
     * replaces the reference.
     */
    private List<Location> locations = null;
    private MapContainer.SelectionListener selectionListener = null;

    AmazonMapView(Context context, CameraPosition options) {
        super(context, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        setFocusable(false);
        setBuiltInZoomControls(false);

        // With null options, the camera, satellite mode and default pin keep the map view's
        // defaults.
        if (options != null) {
            int zoom = toZoomLevel(options.zoom);
            MapController controller = this.getController();
            controller.setZoom(zoom);
            controller.setCenter(new GeoPoint((int) (options.latitude * 1000000), (int) (options.longitude * 1000000)));
            this.setSatellite(options.satellite);
            this.pinDrawable = options.pinDrawable;
        }
        this.options = options;
    }

    private GeoPoint toGeoPoint(Location location) {
        return new GeoPoint((int)(location.getLatitude() * 1000000), (int)(location.getLongitude() * 1000000));
    }

    /**
     * Truncates and caps at 21: Google zoom 12 gives 11 + 4 = 15, zoom 10 gives about 13.17 and so
     * 13, and zoom 24 gives 26, which is capped to 21.
     */
    private int toZoomLevel(float googleZoom) {
        return (int)Math.min(googleZoom * 11.0f / 12.0f + 4.f, 21);
    }

    private void notifySelection(int index) {
        if (selectionListener != null) {
            selectionListener.onPinSelected(index);
        }
    }

    // MapProviderView implementation

    @Override
    public CameraPosition getRetainedMapViewOptions() {
        // Always null, so the controller retains no camera state for this provider.
        return null;
    }

    @Override
    public void onResume() {
        if (options != null) {
            this.setSatellite(options.satellite);
        }
        this.requestLayout();
    }

    private PinOverlay pinOverlay = null;
    @Override
    public void setLocationPins(List<Location> locations) {
        this.locations = locations;
        // Clearing the overlay list below drops the previous PinOverlay, along with any other
        // overlay on the map.
        this.pinOverlay = new PinOverlay();
        // populate() makes the overlay read size() and createItem() against the list just stored,
        // so locations must be assigned first.
        this.pinOverlay.loadItems();
        List<Overlay> mapOverlays = this.getOverlays();
        mapOverlays.clear();
        mapOverlays.add(this.pinOverlay);
        this.invalidate();
    }

    @Override
    public void setOnSelectionChangedListener(MapContainer.SelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void selectPin(int index) {
        this.pinOverlay.setFocusedIndex(index);
        this.invalidate();
    }

    @Override
    public void panBy(int xDiff, int yDiff) {
        // Screen y grows downward, so a positive yDiff lowers the center latitude and a positive
        // xDiff raises the longitude. Example: a 1,000,000 microdegree span over 500 px is 2000
        // per pixel, so yDiff 10 moves the center 20000 south.
        double latSpanPerPixel = (double) this.getLatitudeSpan() / this.getHeight();
        double lonSpanPerPixel = (double) this.getLongitudeSpan() / this.getWidth();

        GeoPoint currentCenter = this.getMapCenter();
        GeoPoint newCenter = new GeoPoint(
                currentCenter.getLatitudeE6() - (int) (yDiff * latSpanPerPixel),
                currentCenter.getLongitudeE6() + (int) (xDiff * lonSpanPerPixel));
        this.getController().animateTo(newCenter);
    }

    @Override
    public void setCenter(double latitude, double longitude, float googleZoom) {
        MapController controller = this.getController();
        controller.setZoom(this.toZoomLevel(googleZoom));
        controller.setCenter(new GeoPoint((int) (latitude * 1000000), (int) (longitude * 1000000)));
        this.invalidate();
    }

    @Override
    public void zoomToBounds(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        MapController controller = this.getController();

        // bottomLeft holds the midpoint of the bounds, and zoomToSpan then fits the full spans.
        // Example: latitudes 40.0 to 40.2 center on 40100000 with a span of 200000.
        GeoPoint bottomLeft = new GeoPoint((int)((minLatitude  + maxLatitude) * 1000000 / 2),
                (int)((minLongitude + maxLongitude) * 1000000 / 2));
        controller.animateTo(bottomLeft);
        int latSpan = (int)((maxLatitude - minLatitude) * 1000000);
        int lonSpan = (int)((maxLongitude - minLongitude) * 1000000);
        controller.zoomToSpan(latSpan, lonSpan);
        AmazonMapView.this.invalidate();
    }

    @Override
    public Point getPinPoint(int index) {
        Point point = null;
        // Returns null for an out-of-range index or before layout, which also keeps the divisions
        // below off a zero width or height.
        if (index >= 0 && index < locations.size() && getWidth() > 0 && getHeight() > 0) {
            Location loc = locations.get(index);
            GeoPoint currentCenter = this.getMapCenter();
            // Measures the pin's distance from the visible top edge and left edge, then converts
            // it to pixels linearly. Example: center 40000000 with span 1000000 puts the top at
            // 40500000; a pin at 40.25 is 250000 below it, which at 2000 per pixel gives y = 125.
            int topLat = currentCenter.getLatitudeE6() + this.getLatitudeSpan() / 2;
            int leftLon = currentCenter.getLongitudeE6() - this.getLongitudeSpan() / 2;
            int topDistance = topLat - (int)(loc.getLatitude() * 1000000);
            int leftDistance = (int)(loc.getLongitude() * 1000000) - leftLon;
            double latSpanPerPixel = (double) this.getLatitudeSpan() / this.getHeight();
            double lonSpanPerPixel = (double) this.getLongitudeSpan() / this.getWidth();
            point = new Point((int) (leftDistance / lonSpanPerPixel), (int) (topDistance / latSpanPerPixel));
        }
        return point;
    }

    /**
     * focusedIndex holds the selection this overlay keeps shown. tapped records, during a single
     * map tap, whether an item was hit.
     */
    private class PinOverlay extends ItemizedOverlay<OverlayItem> implements ItemizedOverlay.OnFocusChangeListener {

        private boolean tapped = false;
        private int focusedIndex = -1;

        public PinOverlay() {
            // boundCenterBottom anchors each marker's bottom middle on its coordinate.
            super(boundCenterBottom(AmazonMapView.this.pinDrawable));
            setOnFocusChangeListener(this);
        }

        public void loadItems() {
            this.populate();
        }

        /**
         * focusedIndex is stored before setFocus, because the resulting onFocusChanged reads it to
         * decide whether to restore focus.
         */
        public void setFocusedIndex(int index) {
            focusedIndex = index;
            if (index < 0) {
               setFocus(null);
            } else {
                setFocus(getItem(index));
            }
        }

        @Override
        protected OverlayItem createItem(int index) {
            if (AmazonMapView.this.locations == null) { return null; }
            Location loc = AmazonMapView.this.locations.get(index);
            GeoPoint point = toGeoPoint(loc);
            OverlayItem item = new OverlayItem(point, loc.title, loc.getAddressLine(1));
            Drawable marker = loc.getMapPin();
            if (marker != null) {
                item.setMarker(boundCenterBottom(marker));
            }
            return item;
        }

        public void onFocusChanged(ItemizedOverlay overlay, OverlayItem item) {
            // If focus is cleared while a pin is still selected, focus is put back on that pin.
            // After setFocusedIndex(-1) the index is already -1, so that clearing sticks.
            if (item == null && focusedIndex >= 0) {
                setFocusedIndex(focusedIndex);
            }
        }

        @Override
        protected boolean onTap(int index) {
            Location location = locations.get(index);
            this.setFocusedIndex(index);
            AmazonMapView.this.notifySelection(index);
            tapped = true;
            return true;
        }

        @Override
        public int size() {
            return locations != null ? locations.size() : 0;
        }

        @Override
        public boolean onTap(GeoPoint geoPoint, MapView mapView) {
            // tapped is reset before the superclass runs, since it calls onTap(int) only when an
            // item is hit. If tapped is still false afterward, the tap was on empty map, so the
            // selection is cleared and -1 is reported.
            tapped = false;
            boolean superTap = super.onTap(geoPoint, mapView);
            if (!tapped) {
                this.setFocusedIndex(-1);
                AmazonMapView.this.notifySelection(-1);
            }
            return superTap;
        }

    }
}
