/*
 * Encodes a list handler's JSON as URL-safe Base64, puts it in the link path and starts
 * DeepLinkActivity with it. It follows the chain DeepLinkActivity, SplashActivity, MainActivity
 * and FragmentHostActivity. The final screen must list the events feed's two rows.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A deep link (job E2): sap3dd475://sap/<base64 handler JSON> sent to DeepLinkActivity opens that handler's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void sapLinkOpensTheHandlersScreen() throws Exception {
        String handler = "{\"handler\":\"list\",\"url\":\"" + AppHost.start().getBaseUrl() + "/events.json\"}";
        // URL_SAFE keeps plus and slash characters out of the path segment, and NO_WRAP keeps the
        // encoding on one line.
        String encoded = Base64.encodeToString(handler.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sap3dd475://sap/" + encoded));

        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        SplashActivity splash = AppHost.next(deepLink, SplashActivity.class);
        MainActivity main = AppHost.next(splash, MainActivity.class);
        // MainActivity starts the handler's screen later, so the test waits until a started
        // activity is queued before taking it.
        AppHost.waitFor(() -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);

        FragmentHostActivity screen = AppHost.next(main, FragmentHostActivity.class);
        AppHost.waitFor(() -> AppHost.rows(screen).size() == 2);
        assertEquals(List.of("Sunday Service", "Youth Night"), AppHost.rows(screen));
    }
}
