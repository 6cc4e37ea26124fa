/*
 * A map fragment that shows locations through a LocationsMapController, relying on TCAMapFragment
 * for view creation and loading. The controller is created once per fragment. Later calls to
 * initializeMapController rebind it to the current activity and a fresh Glide request manager.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.widgets.tcaMapView.TCAMapFragment;

import com.lanmetra.util.glide.GlideApp;

public class LocationsMapFragment extends TCAMapFragment {

    private static final String TAG = "LocationsMapFragment";

    /**
     * The empty constructor is required so Android can recreate the fragment, which then has no
     * handler.
     */
    public LocationsMapFragment() {
    }

    @SuppressLint("ValidFragment")
    public LocationsMapFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = createMapControllerView(savedInstanceState);

        return view;
    }

    @Override
    public void initializeContent() {
        // handler must be a LocationsHandler; the cast throws otherwise.
        setTitle(((LocationsHandler)handler).getTitle());

        mapController.onLoadSucceeded();

        showContent();
    }

    @Override
    protected void initializeMapController() {

        // Without a handler no controller is created.
        if (this.handler != null) {

            if (this.mapController == null) {
                this.mapController = new LocationsMapController(GlideApp.with(this),
                        (LocationsHandler)handler, getActivity());
            } else {
                this.mapController.setContext(getActivity());
                this.mapController.setGlideRequests(GlideApp.with(this));
            }
        }
    }
}
