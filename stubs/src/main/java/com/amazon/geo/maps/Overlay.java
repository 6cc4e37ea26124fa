// Stand-in for the Amazon Maps v1 API (com.amazon.geo.maps), not the real SDK: only what the app calls, no map rendering.
package com.amazon.geo.maps;

/**
 * Something shown over a MapView that can react to taps.
 */
public abstract class Overlay {
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
