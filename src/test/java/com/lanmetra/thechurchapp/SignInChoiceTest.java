package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.auth.AuthActivity;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Choosing a sign-in provider: a feed that lets two providers sign in opens the choice screen with a
 * button for each; the web provider's button opens its sign-in page, Google's starts Google sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInChoiceTest {

    @Test
    public void choiceScreenListsBothProvidersAndStartsTheirSignIn() throws Exception {
        ContentServer server = AppHost.start("/auth/setup");
        // The 401 for this feed names provider church and lets both church and google sign in,
        // which gives the choice screen two buttons.
        server.protect("/auth/members.json", "church", "church,google");
        FragmentHostActivity list = AppHost.open("{\"handler\":\"list\",\"url\":\"{{base}}/auth/members.json\"}", FragmentHostActivity.class);
        // The choice screen is started only after the feed's request gets its 401, so the test
        // waits for a started activity.
        AppHost.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);

        AuthActivity choice = AppHost.next(list, AuthActivity.class);
        LinearLayout buttons = choice.findViewById(R.id.button_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            titles.add(buttons.getChildAt(i).getContentDescription().toString());
        }
        // Buttons follow the order of the login provider list, church first and google second.
        assertEquals("[Log in with Grace ID, Log in with Google]", titles.toString());

        buttons.getChildAt(0).performClick();
        BrowserHandler web = shadowOf(choice).getNextStartedActivity().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals("authBrowser", web.getHandlerName());
        assertEquals(server.getBaseUrl() + "/auth/signin?user=ann", web.getContentUri().toString());
        // Starting the web sign-in leaves the choice screen open.
        assertFalse(choice.isFinishing());

        // Google sign-in builds its GoogleApiClient on the screen; the host has no Play services, so connecting
        // fails (SERVICE_INVALID), the provider reports a failed sign-in and the choice screen closes
        buttons.getChildAt(1).performClick();
        // Closing is asynchronous after the failed connect, so the test waits for it.
        AppHost.waitFor(choice::isFinishing);
        assertTrue(choice.isFinishing());
        // A failed Google sign-in closes the screen without starting anything.
        assertNull(shadowOf(choice).getNextStartedActivity());
    }
}
