// Stand-in for the Amazon Maps v1 API (com.amazon.geo.maps), not the real SDK: only what the app calls, no map rendering.
package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera (center, zoom) of a map with a linear projection and hands taps to its overlays; draws nothing.
 */
public class MapView extends ViewGroup {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final int TILE_SIZE = 256;

    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = MIN_ZOOM;
    private boolean satellite = false;
    private boolean builtInZoomControls = false;
    private int pendingLatSpanE6 = 0;
    private int pendingLonSpanE6 = 0;
    private float downX;
    private float downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    /**
     * This stub only stores the flag and draws nothing, so no imagery changes, unlike the real map
     * view.
     */
    public void setSatellite(boolean on) {
        this.satellite = on;
    }

    public void setBuiltInZoomControls(boolean on) {
        this.builtInZoomControls = on;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getLatitudeSpan() {
        return (int) Math.round(getHeight() * getDegreesPerPixel(zoomLevel) * 1E6);
    }

    public int getLongitudeSpan() {
        return (int) Math.round(getWidth() * getDegreesPerPixel(zoomLevel) * 1E6);
    }

    /**
     * The same degrees per pixel hold on both axes and at every latitude, which is a linear
     * projection. The real map uses Mercator, so pixel positions and latitude spans away from the
     * equator differ from the real view.
     */
    private static double getDegreesPerPixel(int zoom) {
        return 360.0 / (TILE_SIZE * Math.pow(2, zoom));
    }

    int setZoomLevel(int zoom) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        invalidate();
        return zoomLevel;
    }

    void setMapCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (getWidth() == 0 || getHeight() == 0) {
            pendingLatSpanE6 = latSpanE6;
            pendingLonSpanE6 = lonSpanE6;
            return;
        }

        int zoom = MAX_ZOOM;
        while (zoom > MIN_ZOOM && (getHeight() * getDegreesPerPixel(zoom) * 1E6 < latSpanE6 || getWidth() * getDegreesPerPixel(zoom) * 1E6 < lonSpanE6)) {
            zoom--;
        }
        setZoomLevel(zoom);
    }

    Point toPixels(GeoPoint point) {
        double microDegreesPerPixel = getDegreesPerPixel(zoomLevel) * 1E6;
        int x = getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - center.getLongitudeE6()) / microDegreesPerPixel);
        int y = getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - center.getLatitudeE6()) / microDegreesPerPixel);
        return new Point(x, y);
    }

    private GeoPoint fromPixels(float x, float y) {
        double microDegreesPerPixel = getDegreesPerPixel(zoomLevel) * 1E6;
        int latitudeE6 = center.getLatitudeE6() + (int) Math.round((getHeight() / 2f - y) * microDegreesPerPixel);
        int longitudeE6 = center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2f) * microDegreesPerPixel);
        return new GeoPoint(latitudeE6, longitudeE6);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (pendingLatSpanE6 != 0 || pendingLonSpanE6 != 0) {
            int latSpanE6 = pendingLatSpanE6;
            int lonSpanE6 = pendingLonSpanE6;
            pendingLatSpanE6 = 0;
            pendingLonSpanE6 = 0;
            zoomToSpan(latSpanE6, lonSpanE6);
        }
    }

    /**
     * This is empty, so child views are never positioned, whereas the real MapView lays out its
     * children by their map-anchored layout params.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    GeoPoint point = fromPixels(event.getX(), event.getY());
                    for (int i = overlays.size() - 1; i >= 0; i--) {
                        if (overlays.get(i).onTap(point, this)) {
                            break;
                        }
                    }
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }
}
