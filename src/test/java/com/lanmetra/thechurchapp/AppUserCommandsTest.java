/*
 * Checks the appUser sign-in and sign-out commands against a server started with the auth setup. A
 * logout receiver is registered on the local broadcast manager first. Then retryAuthAction is
 * linked and its token exchange is awaited through the stored sap_token. Then logOut is linked,
 * and its broadcast, cleared preferences, cleared provider authorization, toast and home intent
 * are checked. Both commands share the default preferences and the root instance's auth manager,
 * so the logout checks only hold once sign-in has stored its tokens.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's account commands: retryAuthAction posts its code to the provider's token endpoint and keeps
 * the token and SAP token it gets; logOut broadcasts the logout with the access token, clears the tokens, says so
 * and goes home.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUserCommandsTest {

    @Test
    public void retryAuthActionSignsInAndLogOutClearsTheTokens() throws Exception {
        ContentServer server = AppHost.start("/auth/setup");
        List<String> logouts = new ArrayList<>();
        // Registered before any command runs so that the logout broadcast is caught. It records
        // only the accessToken extra of each logout intent.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logouts.add(intent.getStringExtra("accessToken"));
            }
        }, new IntentFilter("logout"));

        AppHost.link("{\"handler\":\"appUser\",\"command\":\"retryAuthAction\",\"authProviderId\":\"church\",\"code\":\"c7\"}");
        // Waits on sap_token because the token request body and stored values are read right after
        // this exchange.
        AppHost.waitFor(() -> TheChurchApp.getDefaultPreferences().contains("sap_token"));
        assertEquals("code=c7", server.getRequests().stream().filter(r -> r.path.equals("/auth/token")).findFirst().get().body);
        SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
        assertEquals("sap-c7", prefs.getString("sap_token", null));
        // Traces the code through the exchange: code c7 gives SAP token sap-c7, which the
        // provider's authorization shows as Bearer access-sap-c7.
        assertEquals("Bearer access-sap-c7", ApplicationInstance.getRootInstance().getAuthManager().getProvider("church").getAuthorization());

        AppHost.link("{\"handler\":\"appUser\",\"command\":\"logOut\"}");
        // Exactly one logout carrying the pre-logout token shows that the broadcast read the token
        // before the tokens were cleared.
        assertEquals("[Bearer access-sap-c7]", logouts.toString());
        assertFalse(prefs.contains("sap_token"));
        assertFalse(prefs.contains("AuthProvider_church"));
        assertNull(ApplicationInstance.getRootInstance().getAuthManager().getProvider("church").getAuthorization());
        assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());
        // Takes the next activity intent recorded by the shadow application, which must be
        // MainActivity with the home handler parcelled in.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("home", ((NavigationHandler) home.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL)).getHandlerName());
    }
}
