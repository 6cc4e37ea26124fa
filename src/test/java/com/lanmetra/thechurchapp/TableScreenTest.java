/*
 * Covers the list and grid handlers on JSON and XML feeds. Each case goes through open, which
 * deep-links from the app's start to a handler and returns the FragmentHostActivity that follows,
 * and the list helper returns that screen's RecyclerView. The cases check row titles, the grid's
 * span count, the header views and which handler a row tap starts. They also check that an empty
 * feed still reaches the content state with no items.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.widgets.FeaturedView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The list/grid screen: JSON and XML table feeds with a header and rows, in the plain row and grid styles;
 * a row tap opens the row's handler; a feed without items shows an empty list.
 */
@RunWith(RobolectricTestRunner.class)
public class TableScreenTest {

    /** Opens the handler by a deep link from the app's start and returns its screen. */
    static FragmentHostActivity open(String handler, String path) throws Exception {
        // The feed URL is made absolute from the content server's base, so a path such as
        // /media.json becomes that base followed by /media.json.
        MainActivity main = AppHost.link("{\"handler\":\"" + handler + "\",\"url\":\"" + AppHost.start().getBaseUrl() + path + "\"}");
        return AppHost.next(main, FragmentHostActivity.class);
    }

    private static RecyclerView list(FragmentHostActivity screen) {
        return screen.findViewById(R.id.recycler_view);
    }

    @Test
    public void jsonRowsWithFeaturedHeaderOpenTheTappedRowsHandler() throws Exception {
        FragmentHostActivity screen = open("list", "/media.json");
        AppHost.waitFor(() -> AppHost.rows(screen).size() == 2);

        assertEquals(List.of("Series A", "Series B"), AppHost.rows(screen));
        // A span count of 1 means the list style lays out one row per line even though its layout
        // manager is a GridLayoutManager.
        assertEquals(1, ((GridLayoutManager) list(screen).getLayoutManager()).getSpanCount());
        // Child 0 is the featured header, so the rows start at child 1; the header's own children
        // carry the featured items' content descriptions.
        FeaturedView header = (FeaturedView) list(screen).getChildAt(0);
        assertEquals(List.of("Easter", "Kids"), List.of(String.valueOf(header.getChildAt(0).getContentDescription()),
                String.valueOf(header.getChildAt(1).getContentDescription())));

        // Child 1 is the first row, Series A, and its handler opens a screen with the two event
        // rows.
        list(screen).getChildAt(1).performClick();
        FragmentHostActivity next = AppHost.next(screen, FragmentHostActivity.class);
        AppHost.waitFor(() -> AppHost.rows(next).size() == 2);
        assertEquals(List.of("Sunday Service", "Youth Night"), AppHost.rows(next));
    }

    @Test
    public void xmlGridWithBannerAndHiddenTitlesOpensTheTappedRowsHandler() throws Exception {
        FragmentHostActivity screen = open("grid", "/groups.xml");
        // Child 0 is the banner image, so the first group cell is child 1.
        AppHost.waitFor(() -> list(screen).getChildCount() == 3);

        assertEquals(2, ((GridLayoutManager) list(screen).getLayoutManager()).getSpanCount());
        assertTrue(list(screen).getChildAt(0) instanceof ImageView);
        View men = list(screen).getChildAt(1);
        assertEquals("Men", men.getContentDescription());
        // The grid hides row titles, so the cell is identified by its content description instead.
        assertEquals(View.GONE, men.findViewById(R.id.row_name).getVisibility());

        men.performClick();
        // Reads the handler parcel from the started intent without building the next screen, which
        // is enough to check the tapped row's handler name and feed.
        NavigationHandler opened = shadowOf(screen).getNextStartedActivity().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals("list", opened.getHandlerName());
        assertEquals(AppHost.server.getBaseUrl() + "/events.json", opened.getFeedSource());
    }

    @Test
    public void feedWithoutItemsShowsAnEmptyList() throws Exception {
        FragmentHostActivity screen = open("list", "/empty.json");
        HandlerFragment fragment = screen.navigationHandler.getFragment();
        // The wait is on the content state rather than on rows, because an empty feed never
        // produces rows to wait for.
        AppHost.waitFor(() -> fragment.getViewState() == HandlerFragment.VIEW_STATE_CONTENT);

        assertEquals(HandlerFragment.VIEW_STATE_CONTENT, fragment.getViewState());
        assertEquals(0, list(screen).getAdapter().getItemCount());
    }
}
