/*
 * Holds a list of Location objects and a selected index, and picks the screen that shows them.
 * getFragment uses the showLocationDetail flag and the map provider to return a cached detail, map
 * or nearby fragment. navigate and navigateToLocationDetail set that flag only for the length of
 * one navigation call and then restore it. The selected index, the flag and the list are written
 * to and read from a Parcel in the same order.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.util.LocationHelper;

import java.util.ArrayList;
import java.util.Collections;

public class LocationsHandler extends FragmentCompatNavigationHandler {

	public static final String TAG = "LocationsHandler";

	@Expose
	private ArrayList<Location> locations;

	@Expose
	public int selectedIndex;

    private HandlerFragment fragment;
	private LocationDetailFragment detailFragment;

	/**
	 * Only used internally to differentiate the Nearby view from the Detail view.
	 */
	public boolean showLocationDetail;

	public LocationsHandler() {
		super();
		this.type = HandlerType.Locations;
		this.locations = new ArrayList<Location>();
		this.selectedIndex = -1;
		this.showLocationDetail = false;
	}

	public void addLocation(Location location) {
		this.locations.add(location);
	}
	
	@Override
	public void clearData() {
		super.clearData();
		this.locations = new ArrayList<Location>();
	}

    @Override
    public HandlerFragment getFragment() {

        // The detail view takes priority over the map or nearby fragment while the flag is set.
        if (this.showLocationDetail) {

            if (this.detailFragment == null) {
                this.detailFragment = new LocationDetailFragment(this);
            }

            return this.detailFragment;
        }

        // The fragment is built once and cached, so the map provider is checked only on the first
        // call after resetFragment.
        if (this.fragment == null) {

            if (LocationHelper.getMapProvider() == LocationHelper.MapProvider.GOOGLE) {
                this.fragment = new LocationsMapFragment(this);
            } else {
                this.fragment = new LocationsNearbyFragment(this);
            }

        }

        return this.fragment;
    }
	
	public ArrayList<Location> getLocations() {
		return this.locations;
	}

	@Override
	public Parser getParser() {
		return new LocationsParser();
	}
	
	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	public Location getSelectedItem() {
		// With the default of -1 this returns null rather than reading the list.
		if (this.selectedIndex < 0) {
			return null;
		} else {
			return this.locations.get(this.selectedIndex);
		}
	}

    @Override
    public Class<?> getTargetActivityClass() {

        // Only the AMAZON provider gets its own activity, and every other provider uses the base
        // class target.
        switch (LocationHelper.getMapProvider()) {
            case AMAZON:
                return AmazonLocationsMapActivity.class;
            default:
                return super.getTargetActivityClass();
        }

    }

	/**
	 * When LocationHelper.getMapProvider() returns MapProvider.NONE and a location is selected, the detail view is
	 * shown instead, using the LocationDetailController, which is the same controller used when displaying
	 * already-navigated detail.
	 * 
	 * This means only one location will show at a time.
	 */
	@Override
	public void navigate(Context context, int flags, int requestCode) {
		boolean oldShowLocationDetail = this.showLocationDetail;

		// If there is no data or no selection, the flag stays as it was.
		if (hasData() && LocationHelper.getMapProvider() == LocationHelper.MapProvider.NONE) {
			if (this.selectedIndex >= 0) {
				this.showLocationDetail = true;
			}
		}

		super.navigate(context, flags, requestCode);
		
		// Restoring the saved value means later getFragment calls are not left showing the detail
		// view.
		this.showLocationDetail = oldShowLocationDetail;
	}
	
	/**
	 * Navigates to the detail view of the location at the given index.
	 * 
	 * @param index the index of the Location to navigate to
	 * @param context the activity you are navigating from
	 */
	public void navigateToLocationDetail(int index, Context context) {
		// Out-of-range indexes do nothing; with three locations, an index of 3 is ignored.
		if (index >= 0  && index < this.locations.size()) {
			this.showLocationDetail = true;
			this.selectedIndex = index;
			navigate(context);
			this.showLocationDetail = false;
		}
		
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// These reads must follow the same order as writeToParcel: index, flag byte, then the
		// list.
		this.selectedIndex = in.readInt();
		this.showLocationDetail = in.readByte() > 0;
		in.readTypedList(this.locations, Location.CREATOR);
	}

    @Override
    public void resetFragment() {
        // Clearing both caches makes the next getFragment call build new fragments.
        this.fragment = null;
        this.detailFragment = null;
    }
	
	public void sortLocations() {
        // Uses the natural ordering of Location.
        Collections.sort(this.locations);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(this.selectedIndex);
		dest.writeByte((byte) (this.showLocationDetail ? 1 : 0));
		dest.writeTypedList(this.locations);		
	}

}
