/*
 * Runs JavaScript in a WebView and hands each result string, tagged with an interface name, back
 * to a result listener. The listener supplies its interface names once, at construction. Scripts
 * evaluated under one of those names are wrapped in JSON.parse before running. After release the
 * listener is dropped, so results that arrive later are ignored.
 */
package com.lanmetra.thechurchapp.api;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanmetra.util.CommonUtils;

public class JsBridge
{
	public interface JsResultListener
	{
		void onResult(String value, String forInterfaceName);
		String[] getInterfaceNames();
	}

	private JsResultListener listener = null;
	private String[] interfaceNames = null;
	private WebView webView = null;

	public JsBridge(WebView webView, JsResultListener listener)
	{
		this.webView = webView;
		this.listener = listener;
		// Names are fetched only when both the view and the listener exist, and only once, so
		// names the listener adds later are never matched.
		if (this.webView != null && this.listener != null) {
			interfaceNames = this.listener.getInterfaceNames();
		}
	}

	private int indexOfInterface(String interfaceName) {
		if (interfaceNames == null)
			return -1;
		for (int i = 0; i < interfaceNames.length; i++) {
			if (CommonUtils.areEqual(interfaceNames[i], interfaceName))
				return i;
		}
		return -1;
	}
	public void release()
	{
		if (listener != null && webView != null) {
			for (int i = 0; i < interfaceNames.length; i++) {
				webView.removeJavascriptInterface(interfaceNames[i]);
			}
		}
		listener = null;
		webView = null;
	}

	public void evaluate(String js, final String interfaceName)
	{
		if (webView == null || js == null)
			return;
		int interfaceIndex = indexOfInterface(interfaceName);
		// A known name wraps the script, so "data" becomes "JSON.parse(data)". An unknown or null
		// name runs the script unchanged.
		String jsWrapper = interfaceIndex != -1 ? String.format("JSON.parse(%s)", js) : js;
		webView.evaluateJavascript(jsWrapper, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				// Release nulls the listener, so a result arriving after release is dropped.
				if (listener != null) {
					listener.onResult(value, interfaceName);
				}
			}
		});
	}

}
