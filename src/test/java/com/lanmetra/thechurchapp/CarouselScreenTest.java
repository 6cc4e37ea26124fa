/*
 * Opens a carousel link from MainActivity and checks the full-screen pager, the thumbnail strip
 * and the description under the photo. The first description is awaited before the pages and
 * thumbnails are counted. Tapping the second thumbnail must move the pager to item 1 and show that
 * photo's description.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The photo carousel: a carousel link opens the pager with a thumbnail per photo; each photo's content
 * (XML or JSON) gives the description shown under it.
 */
@RunWith(RobolectricTestRunner.class)
public class CarouselScreenTest {

    @Test
    public void carouselPagesThroughPhotosWithTheirDescriptions() throws Exception {
        MainActivity main = AppHost.link("{\"handler\":\"carousel\",\"url\":\"{{base}}/carousel.json\"}");
        FullscreenFragmentActivity carousel = AppHost.next(main, FullscreenFragmentActivity.class);
        ViewPager pager = carousel.findViewById(R.id.large_carousel);
        TextView description = carousel.findViewById(R.id.description);
        // Waits for any description text before counting, since the description is filled once the
        // first photo's content has loaded.
        AppHost.waitFor(() -> description.getText().length() > 0);

        assertEquals(2, pager.getAdapter().getCount());
        ViewGroup thumbnails = carousel.findViewById(R.id.small_carousel);
        assertEquals(2, thumbnails.getChildCount());
        assertEquals("The choir at Easter", description.getText().toString());

        ((ViewGroup) thumbnails.getChildAt(1)).getChildAt(0).performClick();
        // The description changes after the tap, so the test waits on the new text. The click goes
        // to the first child inside the second thumbnail's container.
        AppHost.waitFor(() -> description.getText().toString().contains("picnic"));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("The summer picnic", description.getText().toString());
    }
}
