// Stand-in for the Amazon Maps v1 API (com.amazon.geo.maps), not the real SDK: only what the app calls, no map rendering.
package com.amazon.geo.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoomLevel(zoomLevel);
    }

    public void setCenter(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpan(latSpanE6, lonSpanE6);
    }
}
