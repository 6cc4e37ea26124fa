/*
 * Drives the event detail screen from a link: the first event loads, its rendered text is checked,
 * and the Add to calendar and map controls are clicked so the Intents they start can be read back
 * from the activity shadow. The row labelled Next then opens a second event on a new
 * FragmentHostActivity, which goes through the same addToCalendar checks. Each screen loads
 * asynchronously, so every step first waits for a view to exist before reading it.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

/**
 * Event detail: an eventDetail link shows the event's title, times and place; Add to calendar and the
 * map row (its Directions form: no map provider under Robolectric) start the calendar and maps Intents; a button row
 * opens the next event. JSON and XML feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailTest {

    /**
     * Flattens a view tree into text by a depth-first walk: each TextView adds its text followed
     * by '|', each ViewGroup adds its children in order, and any other view adds nothing. For
     * example, a row whose TextViews read "Next" and "X" gives "Next|X|", which is the form the
     * Next-row search below matches.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof test in the loop condition ends the loop at once for a plain View, so no
        // cast to ViewGroup is tried on it.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * Checks the shown title, then clicks Add to calendar and checks the started Intent: an insert
     * on the calendar Events URI with the same title, begin and end times equal to the ISO
     * instants in epoch milliseconds, and a location beginning with place. A missing time extra
     * reads as 0, so it fails the comparison instead of throwing.
     */
    private void addToCalendar(FragmentHostActivity screen, String title, String start, String end, String place) {
        assertEquals(title, ((TextView) screen.findViewById(R.id.title)).getText().toString());
        screen.findViewById(R.id.calendar).performClick();
        Intent calendar = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(Events.CONTENT_URI, calendar.getData());
        assertEquals(title, calendar.getStringExtra(Events.TITLE));
        assertEquals(Instant.parse(start).toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Instant.parse(end).toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // Only a prefix is compared, so the location may carry further text after place.
        assertTrue(calendar.getStringExtra(Events.EVENT_LOCATION).startsWith(place));
    }

    @Test
    public void eventShowsTimesAndPlaceAndGoesToCalendarMapAndNextEvent() throws Exception {
        MainActivity main = AppHost.link("{\"handler\":\"eventDetail\",\"url\":\"{{base}}/event.json\"}");
        FragmentHostActivity json = AppHost.next(main, FragmentHostActivity.class);
        // The feed loads in the background, so the container is null until the event has been
        // rendered.
        AppHost.waitFor(() -> json.findViewById(R.id.itemsContainer) != null);

        String items = texts(json.findViewById(R.id.itemsContainer));
        // The flattened text is the assertion message, so a failure shows everything that was
        // rendered.
        assertTrue(items, items.contains("April 20, 2025") && items.contains("Riverside Park\n100 River Road\nSpringfield"));
        addToCalendar(json, "Easter Picnic", "2025-04-20T12:00:00Z", "2025-04-20T15:00:00Z", "Riverside Park\n100 River Road");

        // The map control must start a VIEW Intent on the maps host whose q parameter starts with
        // the street address, not with the place name.
        json.findViewById(R.id.mapClickView).performClick();
        Intent map = shadowOf(json).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("maps.google.com", map.getData().getHost());
        assertTrue(map.getData().getQueryParameter("q").startsWith("100 River Road"));

        // Scans every child of the container for the row whose text starts with the Next label; if
        // several match, the last one is kept.
        View next = null;
        ViewGroup container = json.findViewById(R.id.itemsContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (texts(container.getChildAt(i)).startsWith("Next|")) {
                next = container.getChildAt(i);
            }
        }
        next.performClick();
        // The next event opens in a new FragmentHostActivity started from the first, so the
        // following wait and checks read that new screen.
        FragmentHostActivity xml = AppHost.next(json, FragmentHostActivity.class);
        AppHost.waitFor(() -> xml.findViewById(R.id.calendar) != null);
        addToCalendar(xml, "Prayer Breakfast", "2025-05-03T08:00:00Z", "2025-05-03T09:30:00Z", "Fellowship Hall\n12 Church Street");
    }
}
