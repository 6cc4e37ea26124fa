/*
 * Builds a map screen of locations. Once loading succeeds it sorts the handler's locations by
 * distance, fills a list in a right-side drawer and puts one pin per location on the map. A tap on
 * a pin (onPinSelected) and a click on a list row (onClick) both go through selectLocation.
 * selectLocation binds the chosen location into the popup and keeps its pin clear of the popup.
 * The adapter's selectedPosition holds the current selection, and onLocationUpdated re-sorts the
 * list and finds the selected location again by identity. createView must run before
 * onLoadSucceeded, because both use rootView and mapView.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.LocationHelper;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.appMenu.AppMenuController;
import com.lanmetra.widgets.tcaMapView.MapContainer;
import com.lanmetra.widgets.tcaMapView.TCAMapController;

import java.util.ArrayList;
import java.util.List;

import com.lanmetra.util.glide.GlideRequests;

public class LocationsMapController extends TCAMapController implements View.OnClickListener, LocationHelper.LocationCallback, MapContainer.SelectionListener {

    private LocationsHandler handler;
    private LocationsAdapter adapter;

    public LocationsMapController(GlideRequests requestManager, LocationsHandler handler, Context context) {
        super(context);
        this.handler = handler;
        // Location updates are registered here and removed only in onDestroy, so they can arrive
        // before the adapter exists; onLocationUpdated guards against that with its null checks.
        LocationHelper.getInstance().addLocationCallback(this);
    }


    /**
     * Wires the right-edge drawer so the app menu drawer stays locked while this drawer is open,
     * and unlocked when it closes.
     */
    private void setupDrawer() {

        final DrawerLayout drawer = (DrawerLayout) rootView.findViewById(R.id.drawer);
        final View menuButton = rootView.findViewById(R.id.drawerMenuButton);

        if(drawer != null && menuButton != null) {
            int scrimColor = ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.table_drawer_scrim);
            drawer.setScrimColor(scrimColor);
            drawer.setDrawerShadow(R.drawable.shadow_drawermenu_left, Gravity.RIGHT);
            drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    AppMenuController.setDrawerLocked(context, true);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    AppMenuController.setDrawerLocked(context, false);
                }
            });

            // The listener fires only on open and close transitions, so a drawer that is already
            // open (for example, in a restored view) needs the lock applied here directly.
            if(drawer.isDrawerOpen(Gravity.RIGHT)) {
                AppMenuController.setDrawerLocked(context, true);
            }

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawer.openDrawer(Gravity.RIGHT);
                }
            });
        }

        // Reveals the menu button whether or not the drawer and button were found above.
        ViewUtils.setVisibilityAnimated(menuButton, true, context);

    }

    /**
     * Collects the map areas the popup does not cover, and keepPinInBounds keeps the selected pin
     * inside them. A portrait 1080x1920 map with the popup bottom at 400 gives one rect
     * (0,400)-(1080,1920). A landscape 1920x1080 map with the popup's right edge at 800 also adds
     * (800,0)-(1920,1080).
     */
    private void updateExclusionRects(int index) {
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        View detailView = rootView.findViewById(R.id.locationPopup);

        // The area below the popup, and the area to its right
        // if we are in landscape orientation.
        ArrayList<Rect> rects = new ArrayList<>();
        rects.add(new Rect(0, detailView.getBottom(), width, height));
        if(width > height) {
            rects.add(new Rect(detailView.getRight(), 0, width, height));
        }

        mapView.keepPinInBounds(index, rects);
    }

    /**
     * A negative index means deselect: the popup is hidden and its click listener removed. The
     * index is stored as selectedPosition in both cases.
     */
    public void selectLocation(int index) {
        adapter.selectedPosition = index;
        View popup = rootView.findViewById(R.id.locationPopup);
        if(index >= 0) {
            Location location =  handler.getLocations().get(index);
            // Hides the popup before rebinding, so the new content is laid out before the animated
            // reveal.
            popup.setVisibility(View.INVISIBLE);
            adapter.bindItemView(index, popup, location);
            // The index is kept as the tag so the click listener opens whichever location the
            // popup currently shows; onLocationUpdated rewrites it after re-sorting.
            popup.setTag(index);
            popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tagIndex = (Integer) view.getTag();
                    handler.navigateToLocationDetail(tagIndex, context);
                }
            });
            popup.requestLayout();
            ViewUtils.setVisibilityAnimated(popup, true, context);
            // Refreshes the list so its rows reflect the new selectedPosition.
            adapter.notifyDataSetChanged();
            updateExclusionRects(index);
        }
        else {
            popup.setOnClickListener(null);
            // Runs the hide animation only when the popup is not already invisible, so repeated
            // deselects do not animate again.
            if(popup.getVisibility() != View.INVISIBLE) {
                ViewUtils.setVisibilityAnimated(popup, false, context);
            }
        }

    }

    @Override
    public void search(String query) {
    }

    @Override
    public void onPinSelected(int index) {
        selectLocation(index);
    }


    @Override
    public String getIdentifier() {
        return "handler_locations";
    }

    @Override
    public void onLoadSucceeded() {
        Log.d("LocationsMapController", "Initializing map content");
        List<Location> locations = handler.getLocations();
        // A null or empty list is handled as a failed load.
        if(locations == null || locations.size() <= 0) {
            this.onLoadFailed();
        }
        else {

            // Hide the loading spinner.
            ViewUtils.setVisibilityAnimated(rootView.findViewById(R.id.loading_spinner), false, context);

            // Make the popup background slightly translucent.
            View popup = rootView.findViewById(R.id.locationPopup);
            if(popup != null) {
                // An alpha of 240 out of 255 is only slightly see-through.
                popup.getBackground().setAlpha(240);
            }

            RecyclerView rv = this.getRecyclerView();

            // Sort the locations based on their distance from us.
            handler.sortLocations();

            // Set up the recycler view.
            adapter = new LocationsAdapter(context, this, R.layout.location_item, locations);
            rv.setLayoutManager(new LinearLayoutManager(context));
            rv.setAdapter(adapter);

            // Set up the drawer menu.
            this.setupDrawer();

            // Add the list of pins to the map.
            mapView.setLocationPins(locations);
            // retainedOptions comes from the superclass; when it is null, the map is zoomed to fit
            // all the pins.
            if(this.retainedOptions == null) {
                // We haven't restored any position from a previous instance; zoom to fit the pins.
                mapView.zoomToBounds();
            }

        }
    }

    @Override
    public void onLocationUpdated(android.location.Location location) {
        // Remember the selected location so it can be reselected after sorting.
        Location selected = null;
        // selectedPosition may be -1 or beyond a list that has changed size, so it is
        // range-checked before it is used.
        if(adapter != null && adapter.selectedPosition >= 0 && adapter.selectedPosition < handler.getLocations().size()) {
            selected = handler.getLocations().get(adapter.selectedPosition);
        }
        // Sort the locations based on their distance from us.
        handler.sortLocations();
        // A null adapter means the content has not loaded or the view was destroyed; only the sort
        // happens then.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
            mapView.setLocationPins(handler.getLocations());
            if(selected != null) {
                // indexOf uses Location equality; if the old selection is no longer present this
                // gives -1.
                int index = handler.getLocations().indexOf(selected);
                adapter.selectedPosition = index;
                rootView.findViewById(R.id.locationPopup).setTag(index);
                mapView.selectPin(index);
            }
        }
    }

    @Override
    public View createView() {

        rootView = ViewUtils.inflate(R.layout.locations_map, null, context);

        showDefaultMap();
        mapView.setClickable(true);
        mapView.setOnSelectionChangedListener(this);

        // Add the map view underneath all other view elements.
        ViewGroup rootContainer = (ViewGroup) rootView.findViewById(R.id.contentContainer);
        // Index 0 puts the map under the popup, drawer and other children, so they draw on top of
        // it.
        rootContainer.addView(mapView, 0);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these makes later location updates skip all UI work until the view is created
        // again.
        adapter = null;
        rootView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in the constructor.
        LocationHelper.getInstance().removeLocationCallback(this);
    }

    @Override
    public void onClick(View view) {
        // On click, select the corresponding index.
        Location location = (Location) view.getTag();
        int index = handler.getLocations().indexOf(location);
        selectLocation(index);
        // This path did not come from a pin tap, so the map pin is selected here to stay in step
        // with the list.
        mapView.selectPin(index);

        // Close the menu after the user clicks a selection.
        DrawerLayout drawer = (DrawerLayout) rootView.findViewById(R.id.drawer);
        if(drawer != null) {
            drawer.closeDrawer(Gravity.RIGHT);
        }
    }

    public RecyclerView getRecyclerView(){
        return (RecyclerView) rootView.findViewById(R.id.recycler_view);
    }

}
