/*
 * Taps the contact row titled Call the Office and checks that the intent opens the dialer with a
 * tel: URI of digits only, without placing the call.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone: a row's phone action dials the feed's number, digits only. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    @Test
    public void phoneRowDialsTheNumber() throws Exception {
        Intent dial = AppHost.tapContactRow("Call the Office");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234567", dial.getDataString());
    }
}
