package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Notes: a note opens its editor page; the page's note://callback shows the formatting bar and marks the
 * note edited, 5 s later the title and markdown the page reports (its JS does not run here) are PUT to the note's
 * URL; the overflow Delete, once confirmed, sends the note's DELETE. A list of notes selects notes by long presses and
 * deletes them from its action mode.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Test
    public void editsAreUploadedAndDeleteSendsItsDelete() throws Exception {
        ContentServer server = AppHost.start();
        String url = "/notes/n1.json";
        BrowserActivity note = AppHost.next(AppHost.link("{\"handler\":\"note\",\"url\":\"{{base}}" + url + "\"}"), BrowserActivity.class);
        WebView webView = note.findViewById(R.id.browser_webview);
        // The note's URL is a JSON file, but the WebView loads editor.html from the same server;
        // waiting for that URL makes sure the page is set before the callback is sent.
        AppHost.waitFor(() -> (server.getBaseUrl() + "/notes/editor.html").equals(shadowOf(webView).getLastLoadedUrl()));

        String callback = "{\"richFormattingEnabled\":true,\"callbackItems\":[{\"setting\":{\"featureType\":\"strong\",\"value\":true}}]}";
        String encoded = Base64.encodeToString(callback.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        // Calling the WebViewClient directly imitates the page navigating to the callback URL;
        // true means the app handled it instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "note://callback/" + encoded));
        assertEquals(View.VISIBLE, note.findViewById(R.id.richTextToolbar).getVisibility());
        // Advancing the main looper five seconds lets the delayed save run; before that no
        // getMarkdown script has been evaluated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("markdownEditor.getMarkdown()"));
        // The editor's JS does not run here, so the test answers the evaluation itself with the
        // title and markdown that the app then uploads.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"title\":\"Sunday\",\"markdown\":\"**Grace**\"}");
        // The upload is not done by the time the answer returns, so the test polls until the
        // newest request is a PUT.
        AppHost.waitFor(() -> last(server).method.equals("PUT"));
        assertEquals(url, last(server).path);
        assertEquals("{\"title\":\"Sunday\",\"markdown\":\"**Grace**\"}", last(server).body);

        ((Toolbar) note.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.menuitem_delete, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> last(server).method.equals("DELETE"));
        assertEquals(url, last(server).path);
        assertTrue(note.isFinishing());
    }

    /** A list of notes: a tap opens the editor, long presses select notes and the action mode's Delete deletes them. */
    @Test
    public void noteListSelectsAndDeletesNotes() throws Exception {
        ContentServer server = AppHost.start();
        FragmentHostActivity list = AppHost.open("{\"handler\":\"list\",\"url\":\"{{base}}/notes/list.json\"}", FragmentHostActivity.class);
        // The list feed yields three rows: the first is tapped to open the editor, and the other
        // two are selected.
        AppHost.waitFor(() -> AppHost.rows(list).size() == 3);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        rows.getChildAt(0).performClick();
        assertEquals(BrowserActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Long presses toggle selection: rows 1 and 2 give "2 Selected", a second press on row 2
        // drops it to "1 Selected", and a third press selects it again, so rows 1 and 2 are
        // selected for delete.
        rows.getChildAt(1).performLongClick();
        rows.getChildAt(2).performLongClick();
        ViewGroup bar = list.findViewById(R.id.action_mode_bar);
        assertEquals("2 Selected", ((TextView) bar.findViewById(R.id.text)).getText().toString());
        rows.getChildAt(2).performLongClick();
        assertEquals("1 Selected", ((TextView) bar.findViewById(R.id.text)).getText().toString());
        rows.getChildAt(2).performLongClick();
        // Counting the requests first lets deletedPaths ignore the list load and anything else
        // sent before the delete.
        int before = server.getRequests().size();
        // The action mode bar holds its Delete item in an ActionMenuView child, so the bar's
        // children are searched for that view.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(R.id.menuitem_delete, 0);
            }
        }
        AppHost.waitFor(() -> deletedPaths(server, before).size() == 2);
        // The two DELETEs may arrive in either order, so deletedPaths sorts them before the
        // comparison.
        assertEquals(List.of("/notes/n2.json", "/notes/n3.json"), deletedPaths(server, before));
        assertEquals(List.of("Sunday"), AppHost.rows(list));
        assertEquals("2 notes deleted", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Copies the request log, keeps the entries from index from onward, filters them to DELETEs
     * and returns their paths sorted; a from past the log's end throws IndexOutOfBoundsException.
     */
    private static List<String> deletedPaths(ContentServer server, int from) {
        List<ContentServer.Request> requests = new ArrayList<>(server.getRequests());
        return requests.subList(from, requests.size()).stream()
                .filter(request -> request.method.equals("DELETE")).map(request -> request.path).sorted().collect(Collectors.toList());
    }

    /**
     * Returns the newest logged request; on an empty log the index is -1 and get throws
     * IndexOutOfBoundsException.
     */
    private static ContentServer.Request last(ContentServer server) {
        return server.getRequests().get(server.getRequests().size() - 1);
    }
}
