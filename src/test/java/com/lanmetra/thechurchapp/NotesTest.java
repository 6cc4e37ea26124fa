package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Notes (job S27): a note opens its editor page; the page's note://callback shows the formatting bar and marks the
 * note edited, 5 s later the title and markdown the page reports (its JS does not run here) are PUT to the note's
 * URL; the overflow Delete, once confirmed, sends the note's DELETE.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Test
    public void editsAreUploadedAndDeleteSendsItsDelete() throws Exception {
        ContentServer server = AppHost.start();
        String url = "/notes/n1.json";
        BrowserActivity note = AppHost.next(AppHost.link("{\"handler\":\"note\",\"url\":\"{{base}}" + url + "\"}"), BrowserActivity.class);
        WebView webView = note.findViewById(R.id.browser_webview);
        AppHost.waitFor(() -> (server.getBaseUrl() + "/notes/editor.html").equals(shadowOf(webView).getLastLoadedUrl()));

        String callback = "{\"richFormattingEnabled\":true,\"callbackItems\":[{\"setting\":{\"featureType\":\"strong\",\"value\":true}}]}";
        String encoded = Base64.encodeToString(callback.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "note://callback/" + encoded));
        assertEquals(View.VISIBLE, note.findViewById(R.id.richTextToolbar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("markdownEditor.getMarkdown()"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"title\":\"Sunday\",\"markdown\":\"**Grace**\"}");
        AppHost.waitFor(() -> last(server).method.equals("PUT"));
        assertEquals(url, last(server).path);
        assertEquals("{\"title\":\"Sunday\",\"markdown\":\"**Grace**\"}", last(server).body);

        ((Toolbar) note.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.menuitem_delete, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> last(server).method.equals("DELETE"));
        assertEquals(url, last(server).path);
        assertTrue(note.isFinishing());
    }

    private static ContentServer.Request last(ContentServer server) {
        return server.getRequests().get(server.getRequests().size() - 1);
    }
}
