/*
 * Reaches the debug screen from MainActivity with five down-up touch pairs on the side menu's
 * badge. It then rebuilds the screen's list as title,subtitle lines, each ended by a carriage
 * return. Copy must put that same string on the clipboard, and Email must carry it as its text, so
 * the list, the clip and the mail body are all compared against one value. The mail's recipient
 * and subject are checked too.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Debug screen (job E7): five quick taps on the side menu's badge open it; it lists the session's values, Copy puts
 * them on the clipboard and Email starts a chooser for a mail to support with them.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {

    @Test
    public void listsSessionValuesCopiesAndEmailsThem() throws Exception {
        AppHost.start();
        MainActivity main = AppHost.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        AppHost.waitFor(() -> AppHost.rows(main).size() == 2);
        View badge = main.findViewById(R.id.app_menu_badge_container);
        // Each pass sends ACTION_DOWN then ACTION_UP with zero timestamps, so the five taps arrive
        // as one quick burst.
        for (int i = 0; i < 5; i++) {
            badge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            badge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        DebugActivity debug = AppHost.next(main, DebugActivity.class);

        ViewGroup content = debug.findViewById(R.id.debugContent);
        // Joins rows as title, comma, subtitle and a carriage return, for example
        // sap-session-id,session-1 followed by \r. The copied and emailed text must match this
        // format exactly.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < content.getChildCount(); i++) {
            rows.append(((TextView) content.getChildAt(i).findViewById(R.id.title)).getText()).append(',')
                    .append(((TextView) content.getChildAt(i).findViewById(R.id.subtitle)).getText()).append('\r');
        }
        // The joined text is the failure message, so a miss prints every row.
        assertTrue(rows.toString(), rows.toString().contains("sap-session-id,session-1\r") && rows.toString().contains("sap-active-appkey,3DD475\r"));

        debug.findViewById(R.id.debugCopy).performClick();
        // Copy goes through ClipboardActivity, and the clip is read from the application's
        // clipboard service once that activity has started.
        AppHost.next(debug, ClipboardActivity.class);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(rows.toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        debug.findViewById(R.id.debugEmail).performClick();
        // The started intent is a chooser, and the send intent is taken from its EXTRA_INTENT.
        Intent email = shadowOf(debug).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@company.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("App Debug Menu", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(rows.toString(), email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
