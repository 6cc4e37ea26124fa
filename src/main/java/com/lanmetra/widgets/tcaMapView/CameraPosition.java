package com.lanmetra.widgets.tcaMapView;

import android.graphics.drawable.Drawable;

/**
 * Options for a map view: center, zoom, map type, pin drawable and interactivity.
 */
public class CameraPosition {
    public double latitude;
    public double longitude;
    public float zoom;
    public boolean satellite = false;
    public Drawable pinDrawable = null;
    public boolean interactive = true;
}
