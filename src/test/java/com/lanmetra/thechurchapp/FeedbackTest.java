/*
 * Opens a feedback link that has no URL and checks that MainActivity starts an ACTION_VIEW Intent
 * on the form address. The data must contain the app key string that also appears in the resource
 * package name.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Feedback: a feedback handler opens the feedback form, with the app's debug info, in the device's browser. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void feedbackHandlerOpensTheFormWithDebugInfo() throws Exception {
        AppHost.installBrowser();
        MainActivity main = AppHost.link("{\"handler\":\"feedback\"}");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Both assertions pass the full URL as their message, so a failure shows the whole
        // address.
        assertTrue(view.getDataString(), view.getDataString().startsWith("https://forms.example/forms/feedback/def/field139="));
        assertTrue(view.getDataString(), view.getDataString().contains("3DD475"));
    }
}
