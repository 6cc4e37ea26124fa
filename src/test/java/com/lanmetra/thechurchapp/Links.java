package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.s_3DD475.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;

/** Opens a handler from the app's start through a sap3dd475://sap/ deep link, as DeepLinkTest does. */
class Links {

    static <T extends Activity> T open(String handlerJson, Class<T> screen) throws Exception {
        return AppHost.next(link(handlerJson), screen);
    }

    /** The main activity once it has started the linked handler's screen. */
    static MainActivity link(String handlerJson) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(sap("sap3dd475", handlerJson)));
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        MainActivity main = AppHost.next(AppHost.next(deepLink, SplashActivity.class), MainActivity.class);
        AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    /**
     * Brings up the activity the given one started last, created and started but not resumed: a resumed browser
     * asks its WebView for the page's pageshow script, which the WebView shadow keeps as its last URL.
     */
    static <T extends Activity> T nextStarted(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).create().start().get();
    }

    /** Opens the contact feed's list from the app's start and taps the named row; returns the Intent it started. */
    static Intent tapContactRow(String name) throws Exception {
        FragmentHostActivity list = open("{\"handler\":\"list\",\"url\":\"{{base}}/contact.json\"}", FragmentHostActivity.class);
        AppHost.waitFor(() -> AppHost.rows(list).size() == 3);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        rows.getChildAt(AppHost.rows(list).indexOf(name)).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    /** Installs a web browser on the host device, which Robolectric's has none of. */
    static void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, filter);
    }

    static String sap(String scheme, String handlerJson) throws Exception {
        String json = handlerJson.replace("{{base}}", AppHost.start().getBaseUrl());
        return scheme + "://sap/" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
