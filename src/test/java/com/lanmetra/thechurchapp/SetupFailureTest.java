/*
 * Makes the setup endpoint answer HTTP 500, starts the splash screen, follows it to MainActivity
 * and waits for the bottom tab bar to show four items.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A setup feed that fails gives the app's own fallback: four placeholder list tabs, not a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFailureTest {

    @Test
    public void failedSetupShowsThePlaceholderTabs() throws Exception {
        // The failure is set before the splash is built, so the setup request made while the app
        // starts gets the 500.
        AppHost.start().setStatus("/v2/setup/3DD475", 500);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = AppHost.next(splash, MainActivity.class);
        BottomNavigationView tabs = main.findViewById(R.id.bottom_tabbar);
        AppHost.waitFor(() -> tabs.getMenu().size() == 4);

        assertEquals(4, tabs.getMenu().size());
    }
}
