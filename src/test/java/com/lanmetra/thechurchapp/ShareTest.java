/*
 * Taps the contact row titled Share the Church and checks that the intent it returns is a chooser
 * wrapping a plain-text ACTION_SEND.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Share: a row's defaultShare action starts a "Share via" chooser of the feed's body and URL. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void shareRowStartsTheShareChooser() throws Exception {
        Intent chooser = AppHost.tapContactRow("Share the Church");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the feed's body, one space, then the page URL made absolute from the
        // content server's base URL.
        assertEquals("Join us this Sunday! " + AppHost.start().getBaseUrl() + "/browser/page.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
