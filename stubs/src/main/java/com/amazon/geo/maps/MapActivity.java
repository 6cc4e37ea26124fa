// Stand-in for the Amazon Maps v1 API (com.amazon.geo.maps), not the real SDK: only what the app calls, no map rendering.
package com.amazon.geo.maps;

import android.app.Activity;

/**
 * Base activity for screens that show a MapView.
 */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
