package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * App utility (job E6), started itself (this build is not the utility build): it loads the built-in app, an empty
 * code reaches a sub-app main screen that loads no app (ApiClient.loadApp refuses it), and a typed code is
 * upper-cased and its app is loaded as a sub-app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilityTest {

    @Test
    public void typedCodeLoadsThatAppAndAnEmptyCodeLoadsNone() throws Exception {
        ContentServer server = AppHost.start();
        AppUtilityActivity utility = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
        // Launching the utility loads the built-in app: one setup request.
        AppHost.waitFor(() -> setups(server) == 1);

        // The code field is still empty here.
        utility.findViewById(R.id.utility_submit).performClick();
        AppHost.next(utility, SubAppMainActivity.class);
        // No second setup request should come, so this wait runs to its roughly 5 s limit.
        AppHost.waitFor(() -> setups(server) > 1);
        assertEquals(1, setups(server));

        ((EditText) utility.findViewById(R.id.utility_input)).setText("youth1");
        utility.findViewById(R.id.utility_submit).performClick();
        SubAppMainActivity youth = AppHost.next(utility, SubAppMainActivity.class);
        AppHost.waitFor(() -> youth.findViewById(R.id.bottom_tabbar) != null);
        BottomNavigationView tabs = youth.findViewById(R.id.bottom_tabbar);
        assertEquals("Youth", String.valueOf(tabs.getMenu().getItem(0).getTitle()));
        // The last setup request is the sub-app's.
        assertEquals("/v2/setup/YOUTH1", server.getRequests().stream().filter(r -> r.path.startsWith("/v2/setup/")).reduce((a, b) -> b).get().path);
    }

    private static long setups(ContentServer server) {
        // Counts only setup requests, not feeds or images.
        return server.getRequests().stream().filter(r -> r.path.startsWith("/v2/setup/")).count();
    }
}
