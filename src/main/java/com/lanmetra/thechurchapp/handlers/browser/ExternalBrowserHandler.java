/*
 * Browser handler whose constructor sets the external style and whose content URI is the feed URI,
 * so it opens through an ACTION_VIEW intent.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;

public class ExternalBrowserHandler extends BrowserHandler
{
	private static final String TAG = "ExternalBrowserHandler";

	public ExternalBrowserHandler() {
        type = HandlerType.ExternalBrowser;
        style = BrowserStyle.External;
    }

    @Override
	public Uri getContentUri() {
		return getFeedUri();
	}

}
