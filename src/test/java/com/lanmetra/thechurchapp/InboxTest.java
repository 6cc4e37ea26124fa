/*
 * Exercises the inbox screen against the content server. Paging posts JSON bodies to the same feed
 * path, a refresh goes back to page 1 and replaces the rows, and a row tap opens a detail
 * InboxActivity. The server's request log is shared across steps, so each request check reads the
 * last entry right after the wait that produced it. A second test points the handler at a feed
 * with no messages and reads the error text.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.inbox.InboxActivity;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Inbox: the inbox lists its messages, Show more posts the next page's request body and appends its rows,
 * a message opens its detail, and a page without messages shows the empty state.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    /**
     * Reads a TextView's text by id; a view of another type throws ClassCastException, and a
     * missing view throws NullPointerException.
     */
    private static String text(InboxActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void inboxPagesAndOpensAMessage() throws Exception {
        InboxActivity inbox = AppHost.open("{\"handler\":\"inbox\",\"url\":\"{{base}}/inbox.json\"}", InboxActivity.class);
        // Rows appear only after the feed has loaded, so the count is awaited before the titles
        // are compared.
        AppHost.waitFor(() -> AppHost.rows(inbox).size() == 2);
        assertEquals(List.of("Choir practice moved", "Welcome to Grace Church"), AppHost.rows(inbox));

        inbox.findViewById(R.id.show_more_button).performClick();
        AppHost.waitFor(() -> AppHost.rows(inbox).size() == 3);
        assertEquals("Easter photos are up", AppHost.rows(inbox).get(2));
        List<ContentServer.Request> requests = AppHost.server.getRequests();
        // The last logged request is the Show more call, because the wait above ended once its row
        // had arrived.
        ContentServer.Request more = requests.get(requests.size() - 1);
        assertEquals("/inbox.json", more.path);
        // The page number travels in a JSON body, not in the query string, and the path stays
        // /inbox.json.
        assertEquals("{\"items\":{\"page\":2}}", more.body);
        assertEquals("application/json", more.headers.get("Content-type").get(0));

        // The request count is recorded first so the wait below can tell the refresh request apart
        // from earlier ones.
        int sent = requests.size();
        ((HandlerListFragment) inbox.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        // The wait needs both a new request and the row count back at two, which shows the refresh
        // replaced the three paged rows instead of appending to them.
        AppHost.waitFor(() -> requests.size() > sent && AppHost.rows(inbox).size() == 2);
        // After a refresh the requested page is back to 1.
        assertEquals("{\"items\":{\"page\":1}}", requests.get(requests.size() - 1).body);
        assertEquals(List.of("Choir practice moved", "Welcome to Grace Church"), AppHost.rows(inbox));

        ((RecyclerView) inbox.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // The detail is a separate InboxActivity started from the list, so its views are read from
        // that new screen.
        InboxActivity detail = AppHost.next(inbox, InboxActivity.class);
        AppHost.waitFor(() -> detail.findViewById(R.id.inbox_detail_text) != null);
        assertEquals("Choir practice moved", text(detail, R.id.inbox_detail_text));
        assertEquals("Music Ministry", text(detail, R.id.inbox_detail_channel));
        assertTrue(text(detail, R.id.inbox_detail_more_information).contains("Practice is on Thursday"));
        assertEquals("See events", text(detail, R.id.inbox_detail_button));
    }

    @Test
    public void emptyInboxShowsTheEmptyState() throws Exception {
        InboxActivity inbox = AppHost.open("{\"handler\":\"inbox\",\"url\":\"{{base}}/empty.json\"}", InboxActivity.class);
        // With no messages the list is replaced by the error text view, which appears only after
        // the feed has loaded.
        AppHost.waitFor(() -> inbox.findViewById(R.id.error_text) != null);
        assertEquals("No messages", text(inbox, R.id.error_text));
    }
}
