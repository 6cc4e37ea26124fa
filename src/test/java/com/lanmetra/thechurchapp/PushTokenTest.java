package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.handlers.inbox.InboxActivity;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PushRegistration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push registration (job E5): a new token goes to the setup's push_token_url with the install id, and the actions of
 * the answer run. Under Robolectric the token request stops at the Play services check (no Play services, no
 * Firebase servers), so the test hands in the token where FirebaseInstanceId's answer would.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Test
    public void newTokenIsSentToThePushTokenUrl() throws Exception {
        ContentServer server = AppHost.start();
        AppHost.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        PushRegistration.sendToken(ApplicationInstance.getCurrentInstance(), "fcm-token-1");
        // The activity started comes from the actions in the push_token_url answer, so seeing it
        // means the token request has completed.
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        ContentServer.Request sent = server.getRequests().stream().filter(r -> r.path.equals("/push-token.json")).findFirst().get();
        assertEquals("GET", sent.method);
        // The token and install id travel as query parameters of a GET, in this order.
        assertEquals("token=fcm-token-1&suiid=" + AppUtil.getUserInstallId(), sent.query);
        // The answer's action opens the inbox.
        assertEquals(InboxActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
