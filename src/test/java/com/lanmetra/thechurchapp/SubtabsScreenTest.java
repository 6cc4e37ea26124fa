/*
 * Opens the subtabs handler on an XML feed and on a JSON feed through TableScreenTest.open. For
 * each one it checks the first tab's rows, selects the second tab and checks its rows, then reads
 * back the tab names in order.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import com.google.android.material.tabs.TabLayout;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Sub-tabs: an XML or JSON feed lists the tabs; each tab loads and shows its own feed when selected.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtabsScreenTest {

    /**
     * Waits for the rows to equal the expected list rather than for a count: every expected list
     * here has two entries, so a count check could pass while the previous tab's rows are still
     * shown.
     */
    private static void assertTabsAndTheirRows(FragmentHostActivity screen, List<String> firstRows, List<String> secondRows) throws Exception {
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        AppHost.waitFor(() -> AppHost.rows(screen).equals(firstRows));
        assertEquals(firstRows, AppHost.rows(screen));

        tabs.getTabAt(1).select();
        AppHost.waitFor(() -> AppHost.rows(screen).equals(secondRows));
        assertEquals(secondRows, AppHost.rows(screen));
    }

    /**
     * Reads each tab's text in tab order; String.valueOf turns a tab without text into "null"
     * instead of throwing.
     */
    private static List<String> tabNames(FragmentHostActivity screen) {
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return names;
    }

    @Test
    public void xmlTabsEachShowTheirOwnFeed() throws Exception {
        // The XML tabs are Events then Sermons, so the first rows are the event titles and the
        // second rows are the sermon titles.
        FragmentHostActivity screen = TableScreenTest.open("subtabs", "/ministries.xml");
        assertTabsAndTheirRows(screen, List.of("Sunday Service", "Youth Night"), List.of("Faith and Works", "The Good Shepherd"));
        assertEquals(List.of("Events", "Sermons"), tabNames(screen));
    }

    @Test
    public void jsonTabsEachShowTheirOwnFeed() throws Exception {
        FragmentHostActivity screen = TableScreenTest.open("subtabs", "/ministries.json");
        assertTabsAndTheirRows(screen, List.of("Welcome", "Give"), List.of("Sunday Service", "Youth Night"));
        assertEquals(List.of("Home", "Events"), tabNames(screen));
    }
}
