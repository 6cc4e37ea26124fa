/*
 * Fragment that hosts a TCAMapController and passes its lifecycle calls on. Subclasses set
 * mapController in initializeMapController. createMapControllerView then builds the controller's
 * view and calls its onCreate, returning null when no controller was set.
 */
package com.lanmetra.widgets.tcaMapView;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class TCAMapFragment extends HandlerFragment {

    protected TCAMapController mapController;

    public TCAMapFragment() {}

    @SuppressLint("ValidFragment")
    public TCAMapFragment(NavigationHandler handler) {
        super(handler);
    }

    protected void initializeMapController() {}

    protected View createMapControllerView(Bundle savedInstanceState) {
        initializeMapController();
        View rootView = null;
        if (mapController != null) {
            rootView = mapController.createView();
            // The controller's onCreate receives null, not savedInstanceState.
            mapController.onCreate(null);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Teardown calls reach the controller before super, while pause, resume and save calls run
        // after super.
        if (mapController != null) {
            mapController.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (mapController != null) {
            mapController.onDestroyView();
        }
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapController != null) {
            mapController.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapController != null) {
            mapController.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapController != null) {
            mapController.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapController != null) {
            mapController.onSaveInstanceState(outState);
        }
    }
}
