/*
 * Sets up a browser handler with the internal browser style, whose content address is simply its
 * feed address.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;

public class InternalBrowserHandler extends BrowserHandler
{
	private static final String TAG = "InternalBrowserHandler";

	public InternalBrowserHandler() {
        type = HandlerType.InternalBrowser;
        style = BrowserStyle.Internal;
    }

    @Override
	public Uri getContentUri() {
		return getFeedUri();
	}

}
