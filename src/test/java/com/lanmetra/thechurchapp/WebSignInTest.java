package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.auth.AuthActivity;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Web sign-in and the per-feed 401 handling: a feed behind a provider answers 401 with the provider's
 * headers, the app opens the provider's sign-in page, the page redirects with a sap_token, the code posts it to the
 * token endpoint, stores the token and reloads the feed with the Authorization header.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSignInTest {

    @Test
    public void unauthorisedFeedSignsInOnTheWebAndReloadsWithTheToken() throws Exception {
        ContentServer server = AppHost.start("/auth/setup");
        // Only church may sign in here, so its web sign-in page is loaded directly.
        server.protect("/auth/members.json", "church", "church");
        FragmentHostActivity list = AppHost.open("{\"handler\":\"list\",\"url\":\"{{base}}/auth/members.json\"}", FragmentHostActivity.class);
        // The sign-in screen is started only after the feed's request gets its 401.
        AppHost.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);

        AuthActivity signIn = AppHost.nextStarted(list, AuthActivity.class);
        WebView webView = signIn.findViewById(R.id.browser_webview);
        String page = shadowOf(webView).getLastLoadedUrl();
        assertEquals(server.getBaseUrl() + "/auth/signin?user=ann", page);
        // the host has no web engine: follow the page's redirect as the WebView would and report where it finished
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.getResponseCode();
        // HttpURLConnection follows the 302, so getURL() is the final page: user ann ends at
        // /auth/done?sap_token=sap-ann.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, connection.getURL().toString());
        AppHost.waitFor(() -> AppHost.rows(list).size() == 1);

        List<ContentServer.Request> requests = server.getRequests();
        // The token POST carries the sap_token from that redirect, sap-ann.
        ContentServer.Request post = requests.stream().filter(r -> r.path.equals("/auth/token")).findFirst().get();
        assertEquals("sap_token=sap-ann", post.body);
        // The last request is the reload. It must carry the Bearer token issued for sap-ann,
        // access-sap-ann.
        ContentServer.Request reload = requests.get(requests.size() - 1);
        assertEquals("/auth/members.json", reload.path);
        assertEquals("Bearer access-sap-ann", reload.headers.get("Authorization").get(0));
        // The token travels only in the header, never in the reloaded URL.
        assertEquals(null, reload.query);
        assertEquals("[Members directory]", AppHost.rows(list).toString());
        assertEquals("sap-ann", TheChurchApp.getDefaultPreferences().getString("sap_token", null));
        // The stored provider entry holds the same Bearer value the reload sent.
        assertTrue(TheChurchApp.getDefaultPreferences().getString("AuthProvider_church", "").contains("Bearer access-sap-ann"));
        assertTrue(signIn.isFinishing());
    }
}
