package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiAutomation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests need of the host: the content server's stand-in on stubs/content with the setup URL pointed at it,
 * the playback service bound as Android binds it, a web browser, the main looper run while feeds download, deep
 * links into the app, and started activities brought up as Android would bring them up.
 */
class AppHost {
    /**
     * Shared by every test in the JVM; it is created once and reused.
     */
    static ContentServer server;

    static ContentServer start() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port; the base URL reports the one chosen.
            server = new ContentServer(new File("stubs/content"), 0);
            // {{app_key}} is left for the app to fill with the key it loads.
            System.setProperty("thechurchapp.setup_url", server.getBaseUrl() + "/v2/setup/{{app_key}}");
        }
        // This is redone on every call so that each test's fresh application binds to a running
        // service.
        MediaPlaybackService service = Robolectric.setupService(MediaPlaybackService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class), service.onBind(new Intent()));
        return server;
    }

    /** Starts the stand-in with the app's setups read from another folder of it, e.g. /auth/setup. */
    static ContentServer start(String setups) throws IOException {
        // start() runs first and sets the default URL, which this then overrides. For example,
        // "/auth/setup" gives base + "/auth/setup/{{app_key}}".
        System.setProperty("thechurchapp.setup_url", start().getBaseUrl() + setups + "/{{app_key}}");
        return server;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s. It does not fail on timeout; the caller's
        // asserts do.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more second of looper time runs posts delayed past the moment the condition held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens a handler from the app's start by a sap3dd475://sap/ deep link; {{base}} in it is the stand-in's address. */
    static MainActivity link(String handlerJson) throws Exception {
        // The link passes through DeepLinkActivity and SplashActivity before MainActivity, as on a
        // device.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(sap("sap3dd475", handlerJson)));
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        MainActivity main = next(next(deepLink, SplashActivity.class), MainActivity.class);
        // Returns once the main screen has started the handler's screen, which is left for the
        // caller to take.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    static <T extends Activity> T open(String handlerJson, Class<T> screen) throws Exception {
        return next(link(handlerJson), screen);
    }

    static String sap(String scheme, String handlerJson) throws IOException {
        // start() here makes sure the server exists before its address is read.
        String json = handlerJson.replace("{{base}}", start().getBaseUrl());
        // URL_SAFE and NO_WRAP keep '+', '/' and line breaks out of the link's path.
        return scheme + "://sap/" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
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

    /** Brings up the activity that the given one started last, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with whatever did start, or null, when the expected screen is not next.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + " to start, got " + intent);
        }
        // visible() attaches the window so views get laid out and sized.
        return Robolectric.buildActivity(expected, intent).setup().visible().get();
    }

    /** The texts of the rows the first list on screen shows. */
    static List<String> rows(Activity activity) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Counts only attached children, so rows scrolled off screen are not listed. Rows without
        // row_name, such as headers, are skipped.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.row_name);
            if (name != null) {
                texts.add(name.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Saves the screen as a device shows it: the host draws no frames, so a first shot starts the views' animations
     * (a list's layout animation fades its rows in) and a shot a second later shows them run out.
     */
    static void screenshot(File file) throws IOException {
        // This stays switched on for the rest of the JVM's tests.
        ShadowView.setUseRealViewAnimations(true);
        UiAutomation automation = InstrumentationRegistry.getInstrumentation().getUiAutomation();
        automation.takeScreenshot();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap bitmap = automation.takeScreenshot();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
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
        // Stops at start, without resume; see the note above.
        return Robolectric.buildActivity(expected, intent).create().start().get();
    }

    /** Opens the contact feed's list from the app's start and taps the named row; returns the Intent it started. */
    static Intent tapContactRow(String name) throws Exception {
        FragmentHostActivity list = AppHost.open("{\"handler\":\"list\",\"url\":\"{{base}}/contact.json\"}", FragmentHostActivity.class);
        AppHost.waitFor(() -> AppHost.rows(list).size() == 3);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // The row's position among the named rows is used as its child index.
        rows.getChildAt(AppHost.rows(list).indexOf(name)).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * Signs the user in (the token and SAP token a sign-in leaves in the preferences) on a church whose setup has chat,
     * search and a sign-in provider (stubs/content/v2/react), for the app's next start.
     */
    static void signIn() throws IOException {
        start("/v2/react");
        // commit() writes synchronously, so the tokens are there when the app next starts.
        TheChurchApp.getDefaultPreferences().edit().putString("sap_token", "sap-token-1")
                .putString("AuthProvider_church", "{\"Authorization\":\"Bearer church-token\"}").commit();
    }

    /** Taps a row of the side menu and brings up the screen it opens once the drawer has closed. */
    static FragmentHostActivity tapMenuRow(MainActivity app, int index) {
        DrawerLayout drawer = app.findViewById(R.id.main_drawer_layout);
        // false opens the drawer without animation, so its rows are attached at once.
        drawer.openDrawer(GravityCompat.START, false);
        ((RecyclerView) app.findViewById(R.id.drawer_list)).getChildAt(index).performClick();
        drawer.closeDrawer(GravityCompat.START, false); // the host runs no slide animation, which would end here
        return next(app, FragmentHostActivity.class);
    }
}
