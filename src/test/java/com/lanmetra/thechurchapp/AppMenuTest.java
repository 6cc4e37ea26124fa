/*
 * Drives the side menu end to end. A link with the app handler and an app key opens MainActivity,
 * and the drawer list is read back through names. The first drawer child is then tapped to open
 * the profile screen, and a menu row is opened through AppHost.tapMenuRow. The header and profile
 * checks rely on the drawer having filled first, so each step waits on a condition before it
 * asserts.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Side app menu: the menu feed of the setup's cache manifest fills the drawer; its icon header opens the
 * user-profile ("me") handler and a tapped row opens its screen once the drawer has closed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {

    @Test
    public void menuFeedRowsAndProfileOpenTheirScreens() throws Exception {
        MainActivity app = AppHost.link("{\"handler\":\"app\",\"appkey\":\"MENU1\"}");
        RecyclerView menu = app.findViewById(R.id.drawer_list);
        // Waits for three named rows before comparing the list. Names skips children without a
        // row_name view, so the header at child 0 is not counted.
        AppHost.waitFor(() -> names(menu).size() == 3);
        assertEquals(List.of("Ministries", "Events", "Saved Events"), names(menu));
        TextView header = menu.getChildAt(0).findViewById(R.id.header_title);
        // The header title is awaited on its own because its text can lag behind the rows.
        AppHost.waitFor(() -> "Me".contentEquals(header.getText()));
        assertEquals("Me", header.getText().toString());

        menu.getChildAt(0).performClick();
        FragmentHostActivity me = AppHost.next(app, FragmentHostActivity.class);
        AppHost.waitFor(() -> AppHost.rows(me).size() == 3);
        assertEquals("Email the Office", AppHost.rows(me).get(0));

        FragmentHostActivity events = AppHost.tapMenuRow(app, 2);
        AppHost.waitFor(() -> AppHost.rows(events).size() == 2);
        assertEquals(List.of("Sunday Service", "Youth Night"), AppHost.rows(events));
    }

    /**
     * Collects row_name texts from the attached children only, in layout order. Children without
     * that view, such as the header, are left out, and rows that are not laid out are never seen.
     */
    private static List<String> names(RecyclerView menu) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView name = menu.getChildAt(i).findViewById(R.id.row_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
