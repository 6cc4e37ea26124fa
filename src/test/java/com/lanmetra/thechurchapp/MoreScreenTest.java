/*
 * Opens the more handler on an XML feed, waits for its description to load, then checks the page
 * text, the action bar title and both button grids in order. It then registers a browser for the
 * Give URL so the click's VIEW intent can resolve, and clicks the first pre button to read the
 * started intent. Finally it clicks the second pre button and follows it into an events list whose
 * rows are checked.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The "More" info page: an XML feed gives the title, description and the buttons before and after it, with
 * the Give link added first; a button opens its handler (Give opens the device's browser).
 */
@RunWith(RobolectricTestRunner.class)
public class MoreScreenTest {

    /**
     * Collects the labels of the grid's children in child order. Each child is cast to Button, so
     * any other view type in the grid throws ClassCastException, and an empty grid gives an empty
     * list.
     */
    private static List<String> buttons(FragmentHostActivity screen, int gridId) {
        List<String> names = new ArrayList<>();
        ViewGroup grid = screen.findViewById(gridId);
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((Button) grid.getChildAt(i)).getText().toString());
        }
        return names;
    }

    @Test
    public void xmlPageShowsItsTextAndButtonsAndAButtonOpensItsHandler() throws Exception {
        FragmentHostActivity screen = TableScreenTest.open("more", "/about.xml");
        TextView description = screen.findViewById(R.id.more_description);
        // The feed loads asynchronously, so the assertions wait until the description holds any
        // text.
        AppHost.waitFor(() -> description.getText().length() > 0);

        assertEquals("We meet every Sunday.", description.getText().toString());
        assertEquals("About Us", ((TextView) screen.findViewById(R.id.actionbar_title).findViewById(R.id.text)).getText().toString());
        // Give comes first in the pre grid, ahead of the feed's own Events button, so child 0
        // below is Give and child 1 is Events.
        assertEquals(List.of("Give", "Events"), buttons(screen, R.id.more_pre_buttons));
        assertEquals(List.of("Sermons"), buttons(screen, R.id.more_post_buttons));

        // Robolectric's package manager resolves no activity for a VIEW intent unless one is
        // registered, so a browser entry is added for exactly the Give URL before the click.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(AppHost.server.getBaseUrl() + "/give")), browser);
        ((ViewGroup) screen.findViewById(R.id.more_pre_buttons)).getChildAt(0).performClick();
        // getNextStartedActivity pops the recorded intent, so it can be read only once.
        Intent give = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, give.getAction());
        assertEquals(AppHost.server.getBaseUrl() + "/give", give.getDataString());

        ((ViewGroup) screen.findViewById(R.id.more_pre_buttons)).getChildAt(1).performClick();
        // The Events button starts another FragmentHostActivity, which is then polled until its
        // two rows have loaded.
        FragmentHostActivity events = AppHost.next(screen, FragmentHostActivity.class);
        AppHost.waitFor(() -> AppHost.rows(events).size() == 2);
        assertEquals(List.of("Sunday Service", "Youth Night"), AppHost.rows(events));
    }
}
