/*
 * Builds the detail screen for a single Location: a non-interactive map pinned on the place, a
 * header with title, address and a directions button, then one row per field item. createView runs
 * setupMap, bindInfoSection and addFieldItemViews in that order on a freshly inflated layout. The
 * same instance listens for clicks on the directions button and on rows whose FieldItem has a
 * navigation handler.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.TypefaceTextView;
import com.lanmetra.widgets.tcaMapView.CameraPosition;
import com.lanmetra.widgets.tcaMapView.TCAMapController;

import java.util.Arrays;
import java.util.List;

public class LocationDetailController extends TCAMapController implements View.OnClickListener {

	private Location location;
    private Context context;

    public LocationDetailController(Location location, Context context) {
        super(context);
        this.location = location;
        this.context = context;
    }

    /**
     * Adds a "Location" row with the multi-line display address, selectable so it can be copied.
     * It does nothing when there is no location or no address. It is called first, so it appears
     * above every field item row.
     */
    private void addAddressItem(View infoSection) {
		if (this.location == null) { return; }

        String address = this.location.getDisplayAddress();
        if (address == null) { return ; }

		ViewGroup container = (ViewGroup)infoSection.findViewById(R.id.itemsContainer);
		ViewGroup detailItem = (ViewGroup) ViewUtils.inflate(R.layout.detail_item, null, this.context);
		
		ViewUtils.setText(detailItem, com.lanmetra.thechurchapp.resources.R.id.title, "Location", false);
		
		TypefaceTextView textView = (TypefaceTextView) detailItem.findViewById(R.id.subtitle);
		if (textView != null) {
			textView.setText(address);
			textView.setTextIsSelectable(true);
		}
		
		container.addView(detailItem);
	}
	
	/**
	 * Each FieldItem becomes a detail_item row. A row without a subtitle centres its title. A row
	 * with a navigation handler keeps the item as its tag for onClick and gets an opaque blue
	 * subtitle. Browser and phone rows are also held to one line, fading horizontally.
	 */
	private void addFieldItemViews(View infoSection) {
        addAddressItem(infoSection);

        ViewGroup container = (ViewGroup)infoSection.findViewById(R.id.itemsContainer);

        List<FieldItem> items = location.getItems();
        if (items != null){
            for (FieldItem item : items) {
                View detailItem = ViewUtils.inflate(R.layout.detail_item, null, this.context);

                ViewUtils.setText(detailItem, com.lanmetra.thechurchapp.resources.R.id.title, item.getName(), false);
                ViewUtils.setText(detailItem, R.id.subtitle, item.subtitle, false);

                if (StringUtils.isEmpty(item.subtitle)) {
                    ViewUtils.centerView(detailItem, com.lanmetra.thechurchapp.resources.R.id.title);
                }

                NavigationHandler navigationHandler = item.getNavigationHandler();

                if (navigationHandler != null){
                    detailItem.setTag(item);
                    detailItem.setClickable(true);
                    detailItem.setOnClickListener(this);

                    TypefaceTextView textView = (TypefaceTextView) detailItem.findViewById(R.id.subtitle);
                    textView.setTextColor(0xFF1D8DFE);

                    if (navigationHandler instanceof ExternalBrowserHandler
                            || navigationHandler instanceof InternalBrowserHandler
                            || navigationHandler instanceof PhoneHandler) {

                        textView.setSingleLine(true);
                        textView.setFadingEdge(TypefaceTextView.FadingEdge.HORIZONTAL);
                    }
                }

                container.addView(detailItem);
            }
        }


	}

	private void bindInfoSection(View infoSection) {
		View view = infoSection.findViewById(R.id.infoContainer);

        ViewUtils.setText(view, com.lanmetra.thechurchapp.resources.R.id.title, this.location.title, true);
		ViewUtils.setText(view, R.id.address, this.location.getCompleteAddress(), true);

		view.findViewById(R.id.directions).setOnClickListener(this);
	}

	/**
	 * The camera sits .001 north and .0075 west of the pin rather than on it, at zoom 14.
	 */
	private void setupMap(View contentView) {
		// Camera is offset by .001 and .0075 from the location's lat/lng
		CameraPosition cameraPosition = new CameraPosition();
		cameraPosition.latitude = this.location.getLatitude() + .001;
		cameraPosition.longitude = this.location.getLongitude() - .0075;
		cameraPosition.zoom = 14.0f;

		attachMapView(cameraPosition);

        // mapView is used only after attachMapView, so that call must come first.
        mapView.setEnabled(false);
        mapView.setLocationPins(Arrays.asList(this.location));

        int orientation = this.context.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 9/16f forces float division (0.5625); 9/16 in integers would be 0.
            mapView.setHeightRatio(9/16f); // Portrait
        } else {
            mapView.setWidthRatio(0.7f); // Landscape
        }

        ViewGroup mapContainer = (ViewGroup) contentView.findViewById(R.id.mapContainer);
        // Index 0 places the map beneath any views already in mapContainer.
        mapContainer.addView(mapView, 0);

	}

    @Override
    public View createView() {
        View view = ViewUtils.inflate(R.layout.location_detail, null, this.context);

        setupMap(view);
        bindInfoSection(view);
        addFieldItemViews(view);
        return view;
    }

    @Override
	public void onClick(View view) {

		FieldItem item;
		NavigationHandler navigationHandler;

		int viewId = view.getId();
		switch (viewId) {
		case R.id.directions:
			Intent i = new Intent(Intent.ACTION_VIEW, this.location.getGoogleMapsUri());
			this.context.startActivity(i);
			break;

		// Only rows given a click listener in addFieldItemViews reach this case with a FieldItem
		// tag. The null checks cover a row whose tag or handler is missing.
		case R.id.detailItem:
			item = (FieldItem) view.getTag();
			navigationHandler = null;
			
			if (item != null) {
				navigationHandler = item.getNavigationHandler();
			}
			
			if (navigationHandler != null) {
				navigationHandler.navigate(this.context);
			}
			
			break;
		}
	}

    @Override
    public void onLoadSucceeded() {}

}
