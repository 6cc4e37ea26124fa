/*
 * Shows a Google map set up from a CameraPosition and keeps one marker per Location, so the
 * container can select pins, move the camera and read where pins sit on screen. The constructor
 * passes the starting camera and map type to the MapView. Once the GoogleMap arrives, it applies
 * the gesture setting and sends marker taps (as the marker's index) and map taps (as -1) through
 * selectPin and then to the selection listener. setLocationPins builds the markers in the order of
 * the locations list, so a marker's tag, its place in markers and its location's index always
 * match. Camera moves wait on getMapAsync, while getRetainedMapViewOptions and getPinPoint return
 * null until the map is ready.
 */
package com.lanmetra.widgets.tcaMapView;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.StateSet;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Maps implementation of the map provider view.
 */
public class GoogleMapView extends MapView implements MapContainer.MapProviderView {

    /**
     * Set only in the constructor's map callback and null until then; isReady,
     * getRetainedMapViewOptions and getPinPoint all check it.
     */
    private GoogleMap map = null;
    private CameraPosition options;
    /**
     * Holds the list last passed to setLocationPins, whose indexes match the marker tags and the
     * positions in markers.
     */
    private List<Location> locations = null;
    private final List<Marker> markers = new ArrayList<>();
    /**
     * A value of -1 means no pin is selected.
     */
    private int selectedIndex = -1;
    private MapContainer.SelectionListener selectionListener = null;

    GoogleMapView(Context context, CameraPosition options) {
        super(context, toMapOptions(options));
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        setFocusable(false);
        this.options = options;

        getMapAsync(googleMap -> {
            map = googleMap;
            // Turns all gestures on or off together, so a map that is not interactive ignores
            // touch pans and zooms.
            map.getUiSettings().setAllGesturesEnabled(this.options.interactive);
            map.setOnMarkerClickListener(marker -> {
                // The tag is the marker's index in locations, set when the pins are added.
                int index = (Integer) marker.getTag();
                selectPin(index);
                notifySelection(index);
                // Returning true consumes the click, so the map neither centers on the marker nor
                // opens its info window.
                return true;
            });
            map.setOnMapClickListener(latLng -> {
                selectPin(-1);
                notifySelection(-1);
            });
        });
    }

    private static GoogleMapOptions toMapOptions(CameraPosition options) {
        return new GoogleMapOptions()
                .camera(com.google.android.gms.maps.model.CameraPosition.fromLatLngZoom(new LatLng(options.latitude, options.longitude), options.zoom))
                .mapType(options.satellite ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
    }

    private LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    private BitmapDescriptor toIcon(Location location, boolean selected) {
        // A location's own pin is used if it has one; otherwise the shared pinDrawable from the
        // options is used.
        Drawable drawable = location.getMapPin() != null ? location.getMapPin() : options.pinDrawable;
        // The focused state picks the drawable's selected look, and WILD_CARD picks its default
        // look. One drawable may be shared by many pins, so its state is set just before each
        // bitmap is drawn from it.
        drawable.setState(selected ? new int[] {android.R.attr.state_focused} : StateSet.WILD_CARD);
        return BitmapDescriptorFactory.fromBitmap(BitmapUtils.Companion.drawableToBitmap(drawable, -1, -1, false));
    }

    private void setPinSelected(int index, boolean selected) {
        // An index out of range changes nothing. This covers -1 and any index sent before the
        // async callback has built the markers.
        if (index >= 0 && index < markers.size()) {
            markers.get(index).setIcon(toIcon(locations.get(index), selected));
        }
    }

    private void notifySelection(int index) {
        if (selectionListener != null) {
            selectionListener.onPinSelected(index);
        }
    }

    @Override
    public CameraPosition getRetainedMapViewOptions() {
        if (map == null) {
            return null;
        }
        com.google.android.gms.maps.model.CameraPosition camera = map.getCameraPosition();
        CameraPosition retained = new CameraPosition();
        retained.latitude = camera.target.latitude;
        retained.longitude = camera.target.longitude;
        retained.zoom = camera.zoom;
        retained.satellite = options.satellite;
        retained.pinDrawable = options.pinDrawable;
        retained.interactive = options.interactive;
        return retained;
    }

    @Override
    public void setLocationPins(List<Location> locations) {
        this.locations = locations;
        // The old selection is dropped because the markers are rebuilt with unselected icons.
        this.selectedIndex = -1;
        getMapAsync(googleMap -> {
            // Clearing removes every marker from the map, so pins from an earlier call do not
            // remain.
            googleMap.clear();
            markers.clear();
            for (int i = 0; i < locations.size(); i++) {
                Location loc = locations.get(i);
                Marker marker = googleMap.addMarker(new MarkerOptions().position(toLatLng(loc))
                        .title(loc.title).snippet(loc.getAddressLine(1)).icon(toIcon(loc, false)));
                marker.setTag(i);
                markers.add(marker);
            }
        });
    }

    @Override
    public void setOnSelectionChangedListener(MapContainer.SelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public boolean isReady() {
        return map != null;
    }

    @Override
    public void selectPin(int index) {
        // The old pin is reset before the new one is highlighted, so selecting the same index
        // again leaves it highlighted. For example, selectPin(-1) resets the current pin, skips -1
        // and stores -1.
        setPinSelected(selectedIndex, false);
        setPinSelected(index, true);
        selectedIndex = index;
    }

    @Override
    public void panBy(int xDiff, int yDiff) {
        // The camera scrolls by screen pixels, with animation.
        getMapAsync(googleMap -> googleMap.animateCamera(CameraUpdateFactory.scrollBy(xDiff, yDiff)));
    }

    @Override
    public void setCenter(double latitude, double longitude, float googleZoom) {
        // The camera jumps to the new center and zoom without animation.
        getMapAsync(googleMap -> googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), googleZoom)));
    }

    @Override
    public void zoomToBounds(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        LatLngBounds bounds = new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));
        // A padding of 0 lets the bounds reach the edges of the view.
        getMapAsync(googleMap -> googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0)));
    }

    @Override
    public Point getPinPoint(int index) {
        Point point = null;
        // The result is null before the map is ready or for an index outside locations. Otherwise
        // it is a pixel position within this view, taken from the current projection.
        if (map != null && index >= 0 && index < locations.size()) {
            point = map.getProjection().toScreenLocation(toLatLng(locations.get(index)));
        }
        return point;
    }
}
