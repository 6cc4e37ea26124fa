/*
 * Tests the settings screen; both cases reach SettingsActivity by a deep link and wait for its
 * five rows. The first builds the activity through an ActivityController so it can pause it, turns
 * on the last row's switch, and checks that leaving posts only that change to the content server.
 * The second taps the master row and checks that a later row still holds a single control after
 * the list is rebound.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.handlers.settings.SettingsActivity;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Settings: the settings screen shows its rows (the master switch first), and a switch turned on is
 * uploaded when the screen is left; the master switch rebinds the rows, each keeping one switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsShowRowsAndUploadASwitchChangeOnLeaving() throws Exception {
        MainActivity main = AppHost.link("{\"handler\":\"settings\",\"url\":\"{{base}}/settings.json\"}");
        // Building from the intent that MainActivity started keeps the controller, which the test
        // needs to drive the pause itself.
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible();
        SettingsActivity settings = controller.get();
        AppHost.waitFor(() -> AppHost.rows(settings).size() == 5);
        assertEquals(List.of("On", "Church", "Notifications", "Announcements", "Events"), AppHost.rows(settings));

        ((RecyclerView) settings.findViewById(R.id.recycler_view)).getChildAt(4).performClick();
        // Pausing stands for leaving the screen, which is when the changed switch is uploaded.
        controller.pause();
        List<ContentServer.Request> requests = AppHost.server.getRequests();
        // Polls the last recorded request until it is the save path, since the upload does not
        // arrive at once.
        AppHost.waitFor(() -> requests.get(requests.size() - 1).path.equals("/settings-saved.json"));
        ContentServer.Request upload = requests.get(requests.size() - 1);
        assertEquals("POST", upload.method);
        // The body carries only the changed row: the events channel, its default false and its new
        // value true.
        assertEquals("{\"settings\":[{\"featureType\":\"notificationsChannel\",\"sapid\":\"events\",\"defaultValue\":false,\"value\":true}]}", upload.body);
    }

    @Test
    public void masterSwitchRebindsEachRowWithOneSwitch() throws Exception {
        MainActivity main = AppHost.link("{\"handler\":\"settings\",\"url\":\"{{base}}/settings.json\"}");
        SettingsActivity settings = AppHost.next(main, SettingsActivity.class);
        AppHost.waitFor(() -> AppHost.rows(settings).size() == 5);
        RecyclerView list = settings.findViewById(R.id.recycler_view);

        list.getChildAt(0).performClick();
        // Waits for the relayout after the master switch before looking at row 4, whose control
        // container must then hold exactly one child.
        AppHost.waitFor(() -> !list.isLayoutRequested());
        assertEquals(1, ((ViewGroup) list.getChildAt(4).findViewById(R.id.setting_control_container)).getChildCount());
    }
}
