package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher shortcuts (job E9): once the structure is loaded its tabs are the launcher's shortcuts; one opens its tab's
 * screen through the deep link path (a link equal to a tab is pushed as a screen, as DeepLinkTest shows).
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    @Test
    public void tabsBecomeShortcutsThatOpenTheirScreen() throws Exception {
        AppHost.start();
        MainActivity main = AppHost.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        // Shortcuts are set only once the structure has loaded. Two rows on the first tab show the
        // load is done before the shortcuts are read.
        AppHost.waitFor(() -> AppHost.rows(main).size() == 2);

        List<ShortcutInfoCompat> shortcuts = ShortcutManagerCompat.getDynamicShortcuts(RuntimeEnvironment.getApplication());
        List<String> labels = new ArrayList<>();
        for (ShortcutInfoCompat shortcut : shortcuts) {
            labels.add(shortcut.getShortLabel().toString());
        }
        // The shortcuts follow the tab order, so index 2 below is Events.
        assertEquals(List.of("Home", "Sermons", "Events"), labels);

        // The shortcut's intent goes to DeepLinkActivity, which passes through SplashActivity to
        // MainActivity before the tab's screen is pushed.
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class, shortcuts.get(2).getIntent()).setup().get();
        MainActivity viaLink = AppHost.next(AppHost.next(link, SplashActivity.class), MainActivity.class);
        // MainActivity starts the screen only after its own load, so the test waits for a started
        // activity before taking it.
        AppHost.waitFor(() -> shadowOf(viaLink).peekNextStartedActivity() != null);
        FragmentHostActivity screen = AppHost.next(viaLink, FragmentHostActivity.class);
        AppHost.waitFor(() -> AppHost.rows(screen).size() == 2);
        assertEquals(List.of("Sunday Service", "Youth Night"), AppHost.rows(screen));
    }
}
