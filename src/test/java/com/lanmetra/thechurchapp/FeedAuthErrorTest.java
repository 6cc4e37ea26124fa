package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.lanmetra.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A feed's 401 for a token the server no longer accepts (the per-feed auth handling of ActionHandler): the
 * provider's token is marked invalid, the user's SAP token is exchanged again at the token endpoint without a
 * sign-in screen, and the feed is reloaded with the new Authorization header.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAuthErrorTest {

    @Test
    public void invalidTokenIsRefreshedWithTheSapTokenAndTheFeedReloaded() throws Exception {
        // Seed a SAP token and a provider token the server will refuse, so the first request goes
        // out with "Bearer old".
        TheChurchApp.getDefaultPreferences().edit().putString("sap_token", "sap-bob")
                .putString("AuthProvider_church", "{\"Authorization\":\"Bearer old\",\"access_token\":\"old\",\"token_type\":\"Bearer\"}").commit();
        ContentServer server = AppHost.start("/auth/setup");
        // Protect the feed for the church provider so that the old token gets a 401.
        server.protect("/auth/members.json", "church", "church");
        FragmentHostActivity list = AppHost.open("{\"handler\":\"list\",\"url\":\"{{base}}/auth/members.json\",\"authProviderId\":\"church\"}", FragmentHostActivity.class);
        AppHost.waitFor(() -> AppHost.rows(list).size() == 1);

        // Keep only the calls after setup, as "path header+body". The expected order is old token,
        // then the token exchange, then the reload with the new token.
        List<String> calls = server.getRequests().stream().filter(r -> r.path.startsWith("/auth/") && !r.path.startsWith("/auth/setup"))
                .map(r -> r.path + " " + r.headers.getOrDefault("Authorization", List.of("")).get(0) + r.body).collect(Collectors.toList());
        assertEquals(List.of("/auth/members.json Bearer old", "/auth/token sap_token=sap-bob", "/auth/members.json Bearer access-sap-bob"), calls);
        assertEquals("[Members directory]", AppHost.rows(list).toString());
        // No activity was started, so the token was refreshed without a sign-in screen.
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
