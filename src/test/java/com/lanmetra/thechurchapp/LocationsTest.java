/*
 * Grants fine location, feeds a fixed GPS fix to the shadow LocationManager, and opens a locations
 * link whose list must come back in the expected order. The detail helper clicks a list row,
 * clicks the detail's directions, Website and Phone controls, and reads each started Intent from
 * the activity shadow in turn. It returns the detail screen, so the test can follow the Chapels
 * field to a second locations feed, which is checked the same way.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Locations: with no map provider the nearby list shows the locations sorted by distance from the device's
 * location; a row opens its detail (address), whose directions, website and phone start the Intents the code builds;
 * a detail field opens another locations feed. JSON and XML feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    /**
     * Collects the title text of each RecyclerView row currently laid out, or an empty list while
     * the list view does not exist yet, so the waits can poll it before the feed loads.
     */
    private static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns the detail row whose title text equals title; a child without a title view makes the
     * lookup throw NullPointerException.
     */
    private static View field(Activity screen, String title) {
        ViewGroup items = screen.findViewById(R.id.itemsContainer);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (title.equals(((TextView) items.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                return items.getChildAt(i);
            }
        }
        // Failing with the field name makes a missing row plain in the test report.
        throw new AssertionError("no field " + title);
    }

    /**
     * Opens the list entry at row and checks its detail: the address text, a directions Intent
     * from the device fix to that address, a VIEW Intent on website and a DIAL Intent on phone.
     */
    private static FragmentHostActivity detail(FragmentHostActivity list, int row, String address, String website, String phone) throws InterruptedException {
        list.<RecyclerView>findViewById(R.id.recycler_view).getChildAt(row).performClick();
        FragmentHostActivity detail = AppHost.next(list, FragmentHostActivity.class);
        AppHost.waitFor(() -> detail.findViewById(R.id.directions) != null);
        assertEquals(address, ((TextView) detail.findViewById(R.id.address)).getText().toString());

        detail.findViewById(R.id.directions).performClick();
        // saddr is the simulated fix written with six decimals (40.7128 gives "40.712800"), and
        // daddr must equal the displayed address.
        Uri directions = shadowOf(detail).getNextStartedActivity().getData();
        assertEquals("maps.google.com", directions.getHost());
        assertEquals("40.712800,-74.006000", directions.getQueryParameter("saddr"));
        assertEquals(address, directions.getQueryParameter("daddr"));

        // Each click is followed at once by getNextStartedActivity, which removes that Intent, so
        // clicks and reads must stay in this order.
        field(detail, "Website").performClick();
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(website, browser.getDataString());

        field(detail, "Phone").performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(phone, dial.getDataString());
        return detail;
    }

    @Test
    public void nearbyListIsSortedByDistanceAndDetailStartsDirectionsWebsiteAndPhone() throws Exception {
        // Permission, an enabled GPS provider and the simulated fix are all set before the screen
        // opens, so the list has a location to measure distances from.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7128);
        here.setLongitude(-74.006);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);

        AppHost.installBrowser();

        String base = AppHost.start().getBaseUrl();
        MainActivity main = AppHost.link("{\"handler\":\"locations\",\"url\":\"" + base + "/locations.json\"}");
        FragmentHostActivity json = AppHost.next(main, FragmentHostActivity.class);
        AppHost.waitFor(() -> titles(json).size() == 2);
        assertEquals(List.of("Downtown Campus", "North Campus"), titles(json));

        // Downtown Campus is row 0 because it sorts first by distance from the fix; its detail is
        // kept for the Chapels field below.
        FragmentHostActivity downtown = detail(json, 0, "5 Main Street Springfield", base + "/downtown", "tel:5550102030");
        field(downtown, "Chapels").performClick();
        FragmentHostActivity xml = AppHost.next(downtown, FragmentHostActivity.class);
        AppHost.waitFor(() -> titles(xml).size() == 2);
        assertEquals(List.of("Harbor Chapel", "Hill Chapel"), titles(xml));
        detail(xml, 0, "2 Pier Street Springfield", base + "/harbor", "tel:5550104050");
    }
}
