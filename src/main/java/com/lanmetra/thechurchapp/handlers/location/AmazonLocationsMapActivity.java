/*
 * Builds the map view once from the navigation handler, which must be a LocationsHandler: a detail
 * controller for its selected location, or a map of all its locations.
 */
package com.lanmetra.thechurchapp.handlers.location;

import com.lanmetra.thechurchapp.handlers.common.HandlerActivity;

import com.lanmetra.util.glide.GlideApp;

public class AmazonLocationsMapActivity extends HandlerActivity {

    protected LocationsHandler locationsHandler = null;

    @Override
    protected void initHandler() {
        // Skips rebuilding when a view already exists, so repeated init calls keep the first one.
        if (this.mapView == null) {
            locationsHandler = (LocationsHandler) this.navigationHandler;
            if (locationsHandler.showLocationDetail) {
                this.mapView = new LocationDetailController(locationsHandler.getSelectedItem(), this);
            } else {
                this.mapView = new LocationsMapController(GlideApp.with(this), locationsHandler, this);
            }
        }
    }

}
