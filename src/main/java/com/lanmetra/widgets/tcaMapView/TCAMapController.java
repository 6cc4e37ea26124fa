/*
 * Abstract base for screens that show a map. It owns the MapContainer, creates it from camera
 * options in attachMapView, and forwards lifecycle calls to it. Subclasses supply the view through
 * createView and handle finished loads in onLoadSucceeded. Options saved in onDestroyView replace
 * those passed to the next attachMapView, so a recreated view resumes the old camera.
 */
package com.lanmetra.widgets.tcaMapView;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.api.LoadStateListener;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.glide.GlideRequests;

public abstract class TCAMapController implements LoadStateListener  {

    protected Context context = null;
    protected GlideRequests glideRequests = null;
    protected MapContainer mapView = null;
    protected CameraPosition retainedOptions = null;
    protected View rootView = null;

    public TCAMapController(Context context) {
        this.context = context;
    }

    public abstract View createView();

    public void showDefaultMap() {
        CameraPosition options = new CameraPosition();
        // Only latitude and longitude are set; the rest keep CameraPosition's defaults.
        options.latitude = 40.5;
        options.longitude = -95.5;

        Log.d("TCAMapController", "initializeMapView with default params");
        attachMapView(options);
    }

    public void attachMapView(CameraPosition options) {

        // Options retained from a destroyed view take precedence over the argument.
        if (retainedOptions != null) {
            options = retainedOptions;
        }

        if (this.mapView == null) {

            this.mapView = new MapContainer(this.context, options);
            this.mapView.setId(R.id.map);
        } else {
            ViewGroup oldContainer = (ViewGroup)this.mapView.getParent();
            if (oldContainer != null) {
                oldContainer.removeView(this.mapView);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }

    }

    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    public void onDestroyView() {
        if (mapView != null) {
            // Captured before onDestroy. mapView is then dropped, so the next attachMapView builds
            // a new container with these options.
            retainedOptions = mapView.getRetainedMapViewOptions();
            mapView.onDestroy();
        }
        mapView = null;
    }

    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setGlideRequests(GlideRequests glideRequests) { this.glideRequests = glideRequests; }

    public void search(String query) {
    }

    @Override
    public void onLoadFailed() {

    }

    @Override
    public abstract void onLoadSucceeded();
}
