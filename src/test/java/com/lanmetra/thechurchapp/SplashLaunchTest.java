package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (job E1): SplashActivity, then MainActivity with the structure feed's tabs, each tab loading its
 * own feed from the content server's stand-in. Also the README's start command: prints what it reached and saves a
 * screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashLaunchTest {

    @Test
    public void launchShowsTheStructureTabsAndTheFirstTabsRows() throws Exception {
        AppHost.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = AppHost.next(splash, MainActivity.class);
        BottomNavigationView tabs = main.findViewById(R.id.bottom_tabbar);
        // Tabs come from the structure feed and rows from the first tab's own feed. They load
        // separately, so the test waits for both.
        AppHost.waitFor(() -> tabs.getMenu().size() == 3 && AppHost.rows(main).size() == 2);

        List<String> names = new ArrayList<>();
        Menu menu = tabs.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            names.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        String title = ((android.widget.TextView) main.findViewById(R.id.actionbar_title).findViewById(R.id.text)).getText().toString();
        // The report and screenshot come before the asserts, so a wrong launch still shows what it
        // reached.
        System.out.println("reached " + main.getClass().getName() + ", title " + title + ", tabs " + names
                + ", first tab rows " + AppHost.rows(main));
        AppHost.screenshot(new File("target/screens/main.png"));

        assertEquals(List.of("Home", "Sermons", "Events"), names);
        assertEquals(List.of("Welcome", "Give"), AppHost.rows(main));
        // The title shows in the custom action bar view. The toolbar's own title stays empty, as
        // the next line checks.
        assertEquals("Home", title);
        assertTrue(TextUtils.isEmpty(((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle())); // no default title beside it
    }
}
