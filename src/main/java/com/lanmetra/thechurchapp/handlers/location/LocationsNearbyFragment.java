/*
 * List fragment showing the handler's locations in the order the handler sorts them, and
 * re-sorting when a new device location arrives. initializeContent sorts the list, reuses or
 * rebuilds the adapter, attaches it, then requests a location update. The location callback shares
 * the adapter field with the rest of the fragment, and onDestroy clears that field. Tapping a row
 * stores its index on the handler and lets the handler navigate.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.LocationHelper;

public class LocationsNearbyFragment extends HandlerListFragment {

    @SuppressLint("ValidFragment")
    public LocationsNearbyFragment(NavigationHandler handler) {
        super(handler);
    }

    private static final String TAG = "LocationsNearbyFragment";

    /** @code LocationsAdapter for this Fragment */
    private LocationsAdapter adapter;

    public LocationsNearbyFragment() {
        super();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.locations_nearby;
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.location_item;
    }

    @Override
    public void initializeContent() {
        final LocationsHandler locationsHandler = (LocationsHandler)this.handler;

        locationsHandler.sortLocations();

        // After a configuration change the old adapter is dropped so a new one is built against
        // the current activity.
        if (DeviceUtils.hasConfigurationChanged(getActivity())) {
            this.adapter = null;
        }

        // Otherwise the existing adapter is refilled in place with the freshly sorted list.
        if (this.adapter != null) {
            this.adapter.setItems(locationsHandler.getLocations());
        } else {
            this.adapter = new LocationsAdapter(getActivity(), this, getRowLayoutResourceId(), locationsHandler.getLocations());
        }

        setRecyclerViewAdapter(this.adapter);

        LocationHelper.getInstance().getLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onLocationError(String s) {

            }

            @Override
            public String getIdentifier() {
                return "handler_locations";
            }

            @Override
            public void onLocationUpdated(android.location.Location location) {
                locationsHandler.sortLocations();
                adapter.notifyDataSetChanged();
            }
        });

        showContent();

    }

    @Override
    public void onClick(View view) {

        if (!canClickItem(view)) { return; }

        Location location = (Location)view.getTag();

        LocationsHandler locationsHandler = (LocationsHandler)this.handler;

        // Records the position in the handler's list for the next screen; indexOf returns -1 if
        // the tagged location is not in the list.
        locationsHandler.selectedIndex = locationsHandler.getLocations().indexOf(location);
        locationsHandler.navigate(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.adapter = null;
    }

}
