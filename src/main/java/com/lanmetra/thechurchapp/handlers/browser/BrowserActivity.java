package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Internal browser activity, hosts the BrowserFragment of a BrowserHandler.
 */
public class BrowserActivity extends FragmentHostActivity {
}
