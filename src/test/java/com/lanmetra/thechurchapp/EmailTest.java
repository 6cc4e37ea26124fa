/*
 * Taps the contact row Email the Office through AppHost.tapContactRow and unwraps the chooser it
 * starts to check the send intent's address, subject and body.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Email: a row's email action starts an ACTION_SEND chooser with the feed's address, subject and body. */
@RunWith(RobolectricTestRunner.class)
public class EmailTest {

    @Test
    public void emailRowStartsTheSendChooser() throws Exception {
        Intent chooser = AppHost.tapContactRow("Email the Office");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The ACTION_SEND intent is carried inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"office@church.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Prayer request", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Please pray for my family.", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
