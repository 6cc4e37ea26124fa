/*
 * Starts the server with the auth setup and registers a local receiver for authProviderEvent that
 * records each event's type and success flag. It then opens a list with a single row and taps that
 * row. Once an event arrives, it checks the guest token in the session constants, the SAP token in
 * the default preferences and the church provider's Bearer authorization.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Token injection: a feed row's "dev" handler's tokens become the session's guest token, the user's SAP token and
 * the default provider's Bearer token, and a successful sign-in is broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenInjectionTest {

    @Test
    public void devRowSetsTheTokensItCarries() throws Exception {
        AppHost.start("/auth/setup");
        List<String> events = new ArrayList<>();
        // The receiver is registered before the tap so the sign-in broadcast cannot be missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getSerializableExtra("eventType") + " " + intent.getBooleanExtra("success", false));
            }
        }, new IntentFilter("authProviderEvent"));

        FragmentHostActivity list = AppHost.open("{\"handler\":\"list\",\"url\":\"{{base}}/auth/dev.json\"}", FragmentHostActivity.class);
        ApplicationInstance app = ApplicationInstance.getRootInstance();
        // Also waits for sessionConstants to be present, because the guest token is read from it
        // after the tap.
        AppHost.waitFor(() -> AppHost.rows(list).size() == 1 && app.sessionConstants != null);
        ((RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        AppHost.waitFor(() -> !events.isEmpty());

        assertEquals("guest-9", app.sessionConstants.getGuestToken());
        assertEquals("sap-9", TheChurchApp.getDefaultPreferences().getString("sap_token", null));
        assertEquals("Bearer access-9", app.getAuthManager().getProvider("church").getAuthorization());
        // Comparing the whole list checks that exactly one event arrived, FINISHED with success
        // true.
        assertEquals("[FINISHED true]", events.toString());
    }
}
