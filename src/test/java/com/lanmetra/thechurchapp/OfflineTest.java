/*
 * Simulates loss and return of the network by replacing Robolectric's active NetworkInfo and
 * calling each registered network callback, then checks how the app reacts. The first test opens
 * the app from a MENU1 link and goes offline. It then opens a cached menu entry and checks that
 * the server's request count does not change. The second test starts a note upload, stops the
 * server while offline so the upload fails, then starts a new server on the same port and goes
 * online to see the queued PUT arrive there.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.List;

/**
 * Offline: when the network is lost the connection bar shows Offline, and a screen whose feed is an asset
 * of the setup's cache manifest is served from the local cache without asking the server; back online the bar goes.
 * A note edit that cannot reach the server stays queued and is sent when the network comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Test
    public void offlineBarAndCachedAsset() throws Exception {
        MainActivity app = AppHost.link("{\"handler\":\"app\",\"appkey\":\"MENU1\"}");
        RecyclerView menu = app.findViewById(R.id.drawer_list);
        // Four drawer rows means the menu feed has loaded; row 3, tapped below, opens the screen
        // served from the cache.
        AppHost.waitFor(() -> menu.getChildCount() == 4);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        setConnected(cm, false);
        TextView bar = app.findViewById(R.id.connection_bar);
        assertEquals("Offline", bar.getText().toString());
        assertTrue(bar.isShown());

        // The request count taken before the tap proves the saved screen was shown without any new
        // server request.
        int requests = AppHost.server.getRequests().size();
        FragmentHostActivity saved = AppHost.tapMenuRow(app, 3);
        AppHost.waitFor(() -> AppHost.rows(saved).size() == 1);
        assertEquals(List.of("Easter Service"), AppHost.rows(saved));
        assertEquals(requests, AppHost.server.getRequests().size());

        setConnected(cm, true);
        assertFalse(bar.isShown());
    }

    @Test
    public void uploadQueuedOfflineIsSentBackOnline() throws Exception {
        ContentServer server = AppHost.start();
        BrowserActivity note = AppHost.next(AppHost.link("{\"handler\":\"note\",\"url\":\"{{base}}/notes/n1.json\"}"), BrowserActivity.class);
        WebView webView = note.findViewById(R.id.browser_webview);
        AppHost.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);

        String callback = Base64.encodeToString("{\"callbackItems\":[{\"setting\":{\"featureType\":\"strong\",\"value\":true}}]}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "note://callback/" + callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ConnectivityManager cm = (ConnectivityManager) note.getSystemService(Context.CONNECTIVITY_SERVICE);
        setConnected(cm, false);
        server.stop(); // the host's connections work offline; a stopped server makes the upload fail as offline
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"title\":\"Sunday\",\"markdown\":\"**Grace**\"}");
        // Any log under the AsyncDataUploader tag is taken as the sign that the upload attempt has
        // run and failed before the network returns.
        AppHost.waitFor(() -> !ShadowLog.getLogsForTag("AsyncDataUploader").isEmpty());

        // The new server reuses the old port, so the queued upload, built on the old base URL,
        // reaches it; AppHost.server is reassigned as well, so later AppHost lookups use it.
        ContentServer back = AppHost.server = new ContentServer(new File("stubs/content"), URI.create(server.getBaseUrl()).getPort());
        setConnected(cm, true);
        // Once back online the queue is sent in the background, so the test polls for the first
        // PUT.
        AppHost.waitFor(() -> back.getRequests().stream().anyMatch(r -> r.method.equals("PUT")));
        ContentServer.Request upload = back.getRequests().stream().filter(r -> r.method.equals("PUT")).findFirst().get();
        assertEquals("/notes/n1.json", upload.path);
        assertEquals("{\"title\":\"Sunday\",\"markdown\":\"**Grace**\"}", upload.body);
    }

    /** Turns the host's network on or off, as the system reports it to the app. */
    private static void setConnected(ConnectivityManager cm, boolean connected) {
        // Reports a Wi-Fi network marked available, switching only its state between CONNECTED and
        // DISCONNECTED.
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        // Setting the NetworkInfo alone notifies no listener, so each callback the app registered
        // is called by hand with onAvailable or onLost.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (connected) {
                callback.onAvailable(cm.getActiveNetwork());
            } else {
                callback.onLost(cm.getActiveNetwork());
            }
        }
        // Three seconds of main-looper time let posted UI updates, such as the connection bar's,
        // run before the caller checks them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
