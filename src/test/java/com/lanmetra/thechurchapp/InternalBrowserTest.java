/*
 * Opens the internal browser through a link and inspects the WebView's shadow for the URL and
 * extra headers it was loaded with. Each further link form is passed straight to the browser's own
 * WebViewClient by follow, which returns the Intent the activity started, and handler unwraps the
 * NavigationHandler parcel from those Intents. The forms covered are app-scheme handler links,
 * mailto, tel, a second phone form and a PDF URL.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The internal browser: it loads the stand-in's page with the session headers, and the link forms the
 * page may use start the Intent or handler the code names.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalBrowserTest {

    @Test
    public void loadsThePageWithSessionHeadersAndInterceptsLinkForms() throws Exception {
        String base = AppHost.start().getBaseUrl();
        BrowserActivity browser = AppHost.nextStarted(AppHost.link("{\"handler\":\"internalBrowser\",\"url\":\"{{base}}/browser/page.html\"}"), BrowserActivity.class);
        WebView webView = browser.findViewById(R.id.browser_webview);
        assertEquals(base + "/browser/page.html", shadowOf(webView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        // The session headers are sent with the WebView load as additional HTTP headers.
        assertEquals("3DD475", headers.get("sap-active-appkey"));
        assertEquals("session-1", headers.get("sap-session-id"));

        String list = "{\"handler\":\"list\",\"url\":\"{{base}}/events.json\"}";
        // Links built by AppHost.sap for two different schemes both open the list handler in
        // FragmentHostActivity.
        assertEquals(FragmentHostActivity.class.getName(), follow(browser, webView, AppHost.sap("lanmetra", list)).getComponent().getClassName());
        assertEquals(FragmentHostActivity.class.getName(), follow(browser, webView, AppHost.sap("sap3dd475", list)).getComponent().getClassName());
        // In a handler link, the link parameter holds the target: internalBrowser opens another
        // BrowserActivity whose handler feed URI is that URL.
        Intent other = follow(browser, webView, "lanmetra://internalBrowser?link=" + base + "/browser/other.html");
        assertEquals(BrowserActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(base + "/browser/other.html", handler(other).getFeedUri().toString());
        // Query parameters after link, such as k=v, are passed on as string extras of the started
        // Intent, while link itself becomes the feed URI.
        Intent events = follow(browser, webView, "lanmetra://list?link=" + base + "/events.json&k=v");
        assertEquals(base + "/events.json", handler(events).getFeedUri().toString());
        assertEquals("v", events.getStringExtra("k"));

        // A mailto link becomes a SEND Intent with the recipient in EXTRA_EMAIL and the subject
        // query parameter in EXTRA_SUBJECT.
        Intent mail = follow(browser, webView, "mailto:office@church.example?subject=Hello&body=See%20you");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"office@church.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // A tel link becomes a DIAL Intent that keeps the tel: URI as its data.
        Intent tel = follow(browser, webView, "tel:5551234");
        assertEquals(Intent.ACTION_DIAL, tel.getAction());
        assertEquals("tel:5551234", tel.getDataString());
        // The other scheme's phone form, which takes a number parameter, gives the same tel: data
        // as a plain tel link.
        assertEquals("tel:5551234", follow(browser, webView, "subsplash://phone?number=5551234").getDataString());

        // A plain URL to a PDF file is routed to a PDFHandler instead of being loaded in the page.
        Intent pdf = follow(browser, webView, base + "/pdf/bulletin.pdf");
        assertTrue(handler(pdf) instanceof PDFHandler);
        assertEquals(base + "/pdf/bulletin.pdf", handler(pdf).getFeedUri().toString());
    }

    /** Asks the browser's own WebViewClient to handle the link and returns the Intent it started. */
    private static Intent follow(BrowserActivity browser, WebView webView, String url) {
        // shouldOverrideUrlLoading must return true, meaning the client took the URL itself; the
        // URL is the assertion message.
        assertTrue(url, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        Intent intent = shadowOf(browser).getNextStartedActivity();
        // getNextStartedActivity removes the Intent it returns, so each call to follow sees only
        // the Intent that its own URL started.
        assertTrue(url, intent != null);
        return intent;
    }

    /**
     * Reads the NavigationHandler parcel the app puts in handler Intents, or null when that extra
     * is absent.
     */
    private static NavigationHandler handler(Intent intent) {
        return intent.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
    }
}
