/*
 * Registers a browser with the test host, opens an externalBrowser link, and reads the ACTION_VIEW
 * Intent that MainActivity started. Its data must be the link's URL with {{base}} replaced by the
 * content server's base URL.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** External browser: an externalBrowser handler hands its URL to the device's browser. */
@RunWith(RobolectricTestRunner.class)
public class ExternalBrowserTest {

    @Test
    public void externalBrowserHandlerOpensTheUrlInTheDeviceBrowser() throws Exception {
        AppHost.installBrowser();
        MainActivity main = AppHost.link("{\"handler\":\"externalBrowser\",\"url\":\"{{base}}/browser/page.html\"}");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppHost.start().getBaseUrl() + "/browser/page.html", view.getDataString());
    }
}
