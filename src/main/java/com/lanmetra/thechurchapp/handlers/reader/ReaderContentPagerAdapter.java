/*
 * Backs a ViewPager with one WebView per reader row and loads the row's content URL when its
 * handler is a BrowserContentHandler. The page count and the rows come from
 * ReaderHandler.tableRows, which is read again on every call, so under the PagerAdapter contract
 * notifyDataSetChanged is needed when that list changes. An optional listener hears when the
 * primary page moves to a new row and when the page at the handler's selected index finishes
 * loading; it also receives each WebView's scroll gestures.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.viewpager.widget.PagerAdapter;

import com.lanmetra.thechurchapp.api.ScrollGestureHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.net.URL;

/**
 * Pages through the web content of the reader's posts.
 */
public class ReaderContentPagerAdapter extends PagerAdapter {
    public interface ContentListener extends ScrollGestureHandler.ContentGestureListener {
        void onSelectedItemContentLoaded(TableRow item);
        void onSelectedItemContentPageLoaded();
    }

    private final Activity activity;
    private final ReaderHandler readerHandler;
    private ContentListener itemListener = null;
    /**
     * -1 means no page has been primary yet, so the first setPrimaryItem call always notifies.
     */
    private int primaryPosition = -1;

    public ReaderContentPagerAdapter(Activity activity, ReaderHandler readerHandler) {
        this.activity = activity;
        this.readerHandler = readerHandler;
    }

    /**
     * Set this before pages are built: each page's gesture handler takes the listener current at
     * instantiation, while the load and primary callbacks read the field when they fire.
     */
    public void setItemListener(ContentListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public int getCount() {
        return readerHandler.tableRows != null ? readerHandler.tableRows.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the WebView itself, as returned from instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Only the page at the handler's selected index reports, so preloaded neighbouring
                // pages stay silent when they finish loading.
                if (itemListener != null && position == readerHandler.selectedIndex) {
                    itemListener.onSelectedItemContentPageLoaded();
                }
            }
        });
        new ScrollGestureHandler(activity, webView, itemListener);

        ActionHandler handler = readerHandler.tableRows.get(position).getHandler();
        // Rows whose handler is not a BrowserContentHandler, or whose URL is null, get a blank
        // WebView.
        if (handler instanceof BrowserContentHandler) {
            URL contentUrl = ((BrowserContentHandler) handler).getContentUrl();
            if (contentUrl != null) {
                webView.loadUrl(contentUrl.toString());
            }
        }

        container.addView(webView);
        return webView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        WebView webView = (WebView) object;
        container.removeView(webView);
        // The WebView is destroyed after it leaves the container and must not be reused.
        webView.destroy();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // The pager calls this repeatedly for the same page; comparing with the stored position
        // fires once per change, so positions 2, 2, 3 give two calls.
        if (position != primaryPosition) {
            primaryPosition = position;

            if (itemListener != null) {
                itemListener.onSelectedItemContentLoaded(readerHandler.tableRows.get(position));
            }
        }
    }
}
