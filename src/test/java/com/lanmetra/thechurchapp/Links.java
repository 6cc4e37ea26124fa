package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;

/** Opens a handler from the app's start through a sap3dd475://sap/ deep link, as DeepLinkTest does. */
class Links {

    static <T extends Activity> T open(String handlerJson, Class<T> screen) throws Exception {
        String json = handlerJson.replace("{{base}}", AppHost.start().getBaseUrl());
        String encoded = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sap3dd475://sap/" + encoded));
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        MainActivity main = AppHost.next(AppHost.next(deepLink, SplashActivity.class), MainActivity.class);
        AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return AppHost.next(main, screen);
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

    /** The intent the activity started last, or null. */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
