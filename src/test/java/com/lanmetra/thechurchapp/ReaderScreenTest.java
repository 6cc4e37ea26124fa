/*
 * Drives the reader handler under Robolectric: a deep link to a reader feed opens a list screen,
 * the test waits for its two post titles, then taps the second row. It then checks that the post
 * screen's pager holds both posts, shows the tapped one and titles it in the action bar.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanmetra.thechurchapp.handlers.reader.ReaderPostActivity;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The article reader: a reader link lists the posts; a tap opens ReaderPostActivity with the post's content pager.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreenTest {

    @Test
    public void readerListsPostsAndTapOpensThePostPager() throws Exception {
        MainActivity main = AppHost.link("{\"handler\":\"reader\",\"url\":\"{{base}}/reader.json\"}");
        FragmentHostActivity list = AppHost.next(main, FragmentHostActivity.class);
        // Polls until both rows are there before comparing titles, since comparing at once could
        // see a list that is still empty.
        AppHost.waitFor(() -> AppHost.rows(list).size() == 2);
        assertEquals(List.of("Easter Plans", "New Roof"), AppHost.rows(list));

        RecyclerView rows = list.findViewById(R.id.recycler_view);
        rows.getChildAt(1).performClick();
        ReaderPostActivity post = AppHost.next(list, ReaderPostActivity.class);
        ViewPager pager = post.findViewById(R.id.viewPager);
        AppHost.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);

        assertEquals(2, pager.getAdapter().getCount());
        // Index 1 matches the second row tapped above, so the pager opens on that post rather than
        // on the first one.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("New Roof", ((TextView) post.findViewById(R.id.actionbar_title).findViewById(R.id.text)).getText().toString());
    }
}
