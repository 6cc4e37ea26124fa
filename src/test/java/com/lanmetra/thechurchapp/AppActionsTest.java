package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * App actions: rows whose handler is "app" ask for the location, go home for the running app's key, leave
 * set-as-home to container apps, and switch to another app key, which starts as a sub-app on its own setup.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActionsTest {

    @Test
    public void appRowsAskLocationGoHomeAndSwitchApp() throws Exception {
        MainActivity main = AppHost.link("{\"handler\":\"list\",\"url\":\"{{base}}/apps.json\"}");
        FragmentHostActivity apps = AppHost.next(main, FragmentHostActivity.class);
        // The four app rows must be laid out before they can be tapped by position.
        AppHost.waitFor(() -> AppHost.rows(apps).size() == 4);
        RecyclerView rows = apps.findViewById(R.id.recycler_view);
        ShadowActivity shadow = Shadows.shadowOf(apps);

        tap(rows, 2);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(shadow.getLastRequestedPermission().requestedPermissions));
        // Drops whatever the location row started, so the later checks read only their own
        // intents.
        shadow.getNextStartedActivity();

        // Counting server requests shows that the set-as-home row neither starts a screen nor
        // fetches anything.
        int requests = AppHost.server.getRequests().size();
        tap(rows, 3);
        assertNull(shadow.getNextStartedActivity());
        assertEquals(requests, AppHost.server.getRequests().size());

        tap(rows, 1);
        Intent home = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("3DD475", home.getStringExtra("appKey"));

        tap(rows, 0);
        // Peeked, not taken, because AppHost.next below takes it to bring up the sub-app.
        Intent other = shadow.peekNextStartedActivity();
        assertEquals("YOUTH1", other.getStringExtra("appKey"));
        // The mask keeps only the clear-task bit, so any other flags on the intent do not affect
        // the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, other.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        SubAppMainActivity youth = AppHost.next(apps, SubAppMainActivity.class);
        AppHost.waitFor(() -> youth.findViewById(R.id.bottom_tabbar) != null && AppHost.rows(youth).size() == 2);
        BottomNavigationView tabs = youth.findViewById(R.id.bottom_tabbar);
        assertEquals("Youth", String.valueOf(tabs.getMenu().getItem(0).getTitle()));
        // A single Youth tab shows that the sub-app used its own setup, not the main app's.
        assertEquals(1, tabs.getMenu().size());
    }

    /** Taps a row once the list's guard against double taps has passed. */
    private static void tap(RecyclerView rows, int index) throws InterruptedException {
        Thread.sleep(1600);
        rows.getChildAt(index).performClick();
    }
}
