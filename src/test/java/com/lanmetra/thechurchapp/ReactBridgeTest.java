/*
 * Signs in and launches the app to the main screen, then takes the ReactPlatformBridge from the
 * ReactPlatformPackage in the app's ReactNativeHost. It calls the bridge's methods directly with a
 * context resumed on the current activity. The first calls act on MainActivity; dispatchAction
 * then opens a bible screen, which becomes the resumed activity for the remaining getters, setters
 * and navigation calls. Callback results are collected through answer, and the main looper is
 * idled after calls whose effects are checked on the UI.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.auth.AuthActivity;
import com.lanmetra.thechurchapp.handlers.search.SearchActivity;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Consumer;

/**
 * The native module ReactPlatformBridge, made by the app's ReactNativeHost packages and called as the JS
 * side calls it: from the main screen's "Common" component, then from a screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactBridgeTest {

    /**
     * Runs a bridge method with a callback that stores its first argument, idles the main looper
     * so a posted callback can fire, and returns the value, or null if the callback never ran; a
     * callback invoked with no arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Object answer(Consumer<Callback> call) {
        Object[] answer = new Object[1];
        call.accept(args -> answer[0] = args[0]);
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void bridgeMethodsDoWhatTheJsSideAsks() throws Exception {
        AppHost.signIn();
        MainActivity main = AppHost.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        AppHost.waitFor(() -> AppHost.rows(main).size() == 2);
        ReactApplicationContext context = new ReactApplicationContext(main.getApplication());
        // The first module createNativeModules returns is cast to ReactPlatformBridge, so a
        // package that listed another module first would throw ClassCastException.
        ReactPlatformBridge bridge = (ReactPlatformBridge) TheChurchApp.getInstance().getReactNativeHost().getReactInstanceManager()
                .getPackages().stream().filter(ReactPlatformPackage.class::isInstance).findFirst().get().createNativeModules(context).get(0);
        // Resuming the context on main gives the bridge a current activity; it is resumed again on
        // bible once that screen opens, so later calls act there.
        context.onHostResume(main);

        bridge.updateChatTotalUnreadNumber(3);
        bridge.setTabBarVisibility(false, true);
        bridge.toggleAppMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, AppUtil.getSavedChatBadgeNumber());
        assertEquals(View.GONE, main.findViewById(R.id.bottom_tabbar).getVisibility());
        DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        // One second of looper time lets the drawer's open animation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the drawer's slide ends on a frame the host doesn't draw
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        String base = AppHost.start().getBaseUrl();
        // JavaOnlyMap.of takes alternating keys and values, here the handler, its URL and a
        // reading plan id.
        bridge.dispatchAction(JavaOnlyMap.of("handler", "bible", "url", base + "/bible", "reading_plan_id", "plan-7"));
        shadowOf(Looper.getMainLooper()).idle();
        FullscreenFragmentActivity bible = AppHost.next(main, FullscreenFragmentActivity.class);
        context.onHostResume(bible);

        assertEquals("Bearer church-token", answer(bridge::getAccessToken));
        JsonObject headers = JsonParser.parseString((String) answer(bridge::getHeaders)).getAsJsonObject();
        assertEquals("3DD475", headers.get("sap-active-appkey").getAsString());
        assertEquals("session-1", headers.get("sap-session-id").getAsString());
        // The launch count is compared with TheChurchApp's own counter instead of a literal
        // number.
        assertEquals(TheChurchApp.getLaunchCount(), answer(bridge::getAppLaunchCount));
        assertEquals("light", answer(bridge::getTheme));
        assertEquals(56, answer(bridge::getTopBarHeight));
        assertEquals("none", answer(callback -> bridge.getMediaDownloadState("sermon-1", callback)));
        assertFalse(((ReadableMap) answer(bridge::getMediaPlaybackStateInfo)).getBoolean("isPlaying"));

        bridge.setTopBarTitle("Psalm 23");
        bridge.setRefreshToken("sap-token-2");
        bridge.showPopupMessage("Plan saved");
        bridge.logEvent("plan_started", JavaOnlyMap.of("plan", "plan-7"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Psalm 23", ((TextView) bible.findViewById(R.id.actionbar_title).findViewById(R.id.text)).getText().toString());
        assertEquals("sap-token-2", ApplicationInstance.getCurrentInstance().getAppUser().getSapToken());
        assertEquals("Plan saved", ShadowToast.getTextOfLatestToast());
        // Only the newest log line under the TheChurchApp tag is checked, and the message is
        // passed to assertTrue so a failure shows what was logged.
        String logged = ShadowLog.getLogsForTag("TheChurchApp").get(ShadowLog.getLogsForTag("TheChurchApp").size() - 1).msg;
        assertTrue(logged, logged.contains("plan_started") && logged.contains("plan=plan-7") && logged.contains("session_id=session-1"));

        bridge.setStatusBarVisibility(false, false);
        bridge.setNavigationBarVisibility(false, false);
        bridge.promptLogin();
        shadowOf(Looper.getMainLooper()).idle();
        // The window's flags hold several bits, so FLAG_FULLSCREEN is tested with a bitwise AND.
        assertTrue((bible.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(bible.getSupportActionBar().isShowing());
        assertEquals(AuthActivity.class.getName(), shadowOf(bible).getNextStartedActivity().getComponent().getClassName());

        bridge.dispatchLink(AppHost.sap("sap3dd475", "{\"handler\":\"search\",\"url\":\"{{base}}/search\"}"));
        // The started SearchActivity intent is read without idling the looper, so dispatchLink
        // records the start before it returns.
        assertEquals(SearchActivity.class.getName(), shadowOf(bible).getNextStartedActivity().getComponent().getClassName());
        bridge.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // dismiss finishes the bible screen once the looper has run the posted work.
        assertTrue(bible.isFinishing());
    }
}
