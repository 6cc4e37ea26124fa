package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;

/**
 * The photo carousel (job S3): a carousel link opens the pager with a thumbnail per photo; each photo's content
 * (XML or JSON) gives the description shown under it.
 */
@RunWith(RobolectricTestRunner.class)
public class CarouselScreenTest {

    @Test
    public void carouselPagesThroughPhotosWithTheirDescriptions() throws Exception {
        String handler = "{\"handler\":\"carousel\",\"url\":\"" + AppHost.start().getBaseUrl() + "/carousel.json\"}";
        String encoded = Base64.encodeToString(handler.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("sap3dd475://sap/" + encoded))).setup().get();
        MainActivity main = AppHost.next(AppHost.next(deepLink, SplashActivity.class), MainActivity.class);
        AppHost.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        FullscreenFragmentActivity carousel = AppHost.next(main, FullscreenFragmentActivity.class);
        ViewPager pager = carousel.findViewById(R.id.large_carousel);
        TextView description = carousel.findViewById(R.id.description);
        AppHost.waitFor(() -> description.getText().length() > 0);

        assertEquals(2, pager.getAdapter().getCount());
        ViewGroup thumbnails = carousel.findViewById(R.id.small_carousel);
        assertEquals(2, thumbnails.getChildCount());
        assertEquals("The choir at Easter", description.getText().toString());

        ((ViewGroup) thumbnails.getChildAt(1)).getChildAt(0).performClick();
        AppHost.waitFor(() -> description.getText().toString().contains("picnic"));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("The summer picnic", description.getText().toString());
    }
}
