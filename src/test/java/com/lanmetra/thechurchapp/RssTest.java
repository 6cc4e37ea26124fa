/*
 * Tests the rss handler end to end under Robolectric. It opens an RSS feed, waits for its two
 * rows, and checks their titles and an empty summary. It then taps the first row and inspects both
 * the browser intent and the HTML its WebView loads. Finally it opens an Atom feed and checks its
 * single title. The titles helper reads whatever rows the RecyclerView currently has attached, so
 * the waits poll it until the feed has been loaded and bound.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * RSS and Atom lists: an rss handler lists the feed's items; a tap opens the article's HTML in the
 * internal browser.
 */
@RunWith(RobolectricTestRunner.class)
public class RssTest {

    @Test
    public void rssAndAtomFeedsListTheirItemsAndATapOpensTheArticle() throws Exception {
        FragmentHostActivity rss = AppHost.open("{\"handler\":\"rss\",\"url\":\"{{base}}/rss/news.xml\"}", FragmentHostActivity.class);
        // Rows appear asynchronously, so poll until both are bound before asserting their order.
        AppHost.waitFor(() -> titles(rss).size() == 2);
        assertEquals(List.of("Potluck Sunday", "Choir Practice"), titles(rss));
        RecyclerView list = rss.findViewById(R.id.recycler_view);
        TextView choirSummary = list.getChildAt(1).findViewById(R.id.item_summary);
        assertEquals("an item without a description shows none, not the item before's", "", choirSummary.getText().toString());

        list.getChildAt(0).performClick();
        // Peeking reads the intent without consuming it, leaving it queued for the nextStarted
        // call below.
        Intent article = shadowOf(rss).peekNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("Potluck Sunday", article.getStringExtra("title"));
        assertTrue(article.getStringExtra("content").contains("Bring a dish to share."));

        BrowserActivity browser = AppHost.nextStarted(rss, BrowserActivity.class);
        String loaded = shadowOf((WebView) browser.findViewById(R.id.browser_webview)).getLastLoadedUrl();
        // The URL has the form data:text/html...,payload, so everything after the first comma is
        // Base64-decoded to recover the page HTML.
        String html = new String(Base64.decode(loaded.substring(loaded.indexOf(",") + 1), Base64.DEFAULT));
        assertTrue(loaded.startsWith("data:text/html"));
        assertTrue(html.contains("tcaPostHeader") && html.contains("Potluck Sunday") && html.contains("Bring a dish to share."));

        FragmentHostActivity atom = AppHost.open("{\"handler\":\"rss\",\"url\":\"{{base}}/rss/blog.xml\"}", FragmentHostActivity.class);
        AppHost.waitFor(() -> titles(atom).size() == 1);
        assertEquals(List.of("Grace Notes"), titles(atom));
    }

    private static List<String> titles(FragmentHostActivity activity) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The null check returns an empty list while the list is not yet inflated, so waitFor
        // keeps polling instead of throwing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            // Rows lacking an item_title view are skipped rather than counted.
            if (title != null) {
                texts.add(title.getText().toString());
            }
        }
        return texts;
    }
}
