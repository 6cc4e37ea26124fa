/*
 * Map fragment that shows only the handler's selected location, keeping the parent map fragment's
 * lifecycle but swapping in a detail controller.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class LocationDetailFragment extends LocationsMapFragment {

    public LocationDetailFragment() {
    }

    @SuppressLint("ValidFragment")
    public LocationDetailFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    protected void initializeMapController() {
        // Creates the controller only once, and only when a handler was supplied; that handler
        // must be a LocationsHandler.
        if (this.mapController == null && this.handler != null) {
            LocationsHandler handler = (LocationsHandler)this.handler;
            Location location = handler.getSelectedItem();

            mapController = new LocationDetailController(location, getActivity());
        }
    }

}
