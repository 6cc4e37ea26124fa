/*
 * Serves the ministries feed with status 500 so that the list handler shows the error page. It
 * then clears the status and presses Retry on the same screen. That screen must then show the
 * feed's two rows and hide the error button.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Error screen: a handler whose feed fails shows the error page, and its Retry button loads the feed again.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {

    @Test
    public void failedFeedShowsErrorAndRetryReloads() throws Exception {
        ContentServer server = AppHost.start();
        server.setStatus("/ministries.json", 500);
        FragmentHostActivity screen = AppHost.open("{\"handler\":\"list\",\"url\":\"{{base}}/ministries.json\"}", FragmentHostActivity.class);
        // Checks the button for null before isShown, since the error views may not exist yet when
        // the failed load is still in progress.
        AppHost.waitFor(() -> screen.findViewById(R.id.error_button) != null && screen.findViewById(R.id.error_button).isShown());
        assertEquals(screen.getString(R.string.error_default_title), ((TextView) screen.findViewById(R.id.error_title)).getText().toString());

        // The status is cleared before the click so that the retried load gets a normal response.
        server.clearStatus("/ministries.json");
        screen.findViewById(R.id.error_button).performClick();
        AppHost.waitFor(() -> AppHost.rows(screen).size() == 2);
        assertEquals(List.of("Home", "Events"), AppHost.rows(screen));
        assertFalse(screen.findViewById(R.id.error_button).isShown());
    }
}
