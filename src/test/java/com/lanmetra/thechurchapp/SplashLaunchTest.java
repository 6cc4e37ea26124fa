package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's start: SplashActivity, then MainActivity with the structure feed's tabs, on the content server's stand-in.
 * Also the README's start command: prints what it reached and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashLaunchTest {
    static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ContentServer(new File("stubs/content"), 0);
        System.setProperty("thechurchapp.setup_url", server.getBaseUrl() + "/v2/setup/{{app_key}}");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the device would while the feeds download. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsTheStructureTabsAndTheFirstTabsRows() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_tabbar);
        waitFor(() -> tabs.getMenu().size() == 3 && rows(main).size() == 2);

        List<String> names = new ArrayList<>();
        Menu menu = tabs.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            names.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        System.out.println("reached " + main.getClass().getName() + ", title " + main.getTitle() + ", tabs " + names
                + ", first tab rows " + rows(main));
        screenshot(main, new File("target/screens/main.png"));

        assertEquals(List.of("Home", "Sermons", "Events"), names);
        assertEquals(List.of("Welcome", "Give"), rows(main));
    }

    static List<String> rows(Activity activity) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.row_name);
                if (name != null) {
                    texts.add(name.getText().toString());
                }
            }
        }
        return texts;
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
