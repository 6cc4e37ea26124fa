/*
 * Fills a SubtabsHandler's tab list from XML, using Android SAX listeners. The XML is a subtabs
 * element holding tab elements, each with name and handler children and optional url and short_url
 * children. The child listeners store their values in one reused NavigationItem and in the
 * parser's fields. When each tab ends, the parser builds its navigation handler, adds a copy of
 * the item, and resets that state for the next tab.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

public class SubtabsParser implements Parser {
	
	//Fields
	private String					handlerName = null;
	private String					url = null;
	private String					shortUrl = null;
	
	// ------------------------------------------------------------------
	// PUBLIC METHODS
	// ------------------------------------------------------------------
	@Override
	public void parse(String xml, ActionHandler handler) { 
		// The cast throws ClassCastException unless handler is a SubtabsHandler.
		final SubtabsHandler th = (SubtabsHandler) handler;
		final NavigationItem tab = new NavigationItem(false);
		
		RootElement root = new RootElement("subtabs");
		Element tabElem = root.requireChild("tab");
		
		// The tabs are cleared first, so parsing again replaces the list instead of appending to
		// it.
		th.tabs.clear();
		
		tabElem.requireChild("name").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String name) {
				tab.setName(StringUtils.sanitize("SubtabsParser", name));
			}});
		
		tabElem.requireChild("handler").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String name) {
				handlerName = name;
			}});
		
		tabElem.getChild("url").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String url) {
				SubtabsParser.this.url = url;
			}
		});
		
		tabElem.getChild("short_url").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String shortUrl) {
				SubtabsParser.this.shortUrl = shortUrl;
			}
		});
		
		tabElem.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				// url is still null here when the tab has no url child.
				NavigationHandler handler = NavigationHandler.CreateHandler(handlerName, url);
				
				if (shortUrl != null)
					handler.setShortUrl(shortUrl);
				
				tab.setNavigationHandler(handler);
				// A copy is stored because tab is reused for the next element. Adding tab itself
				// would leave every entry pointing to the same object.
				th.tabs.add(tab.copy());
				tab.reuse();
				
				// These are cleared so that a later tab without a url or short_url does not
				// inherit the previous tab's values.
				handlerName = null;
				url = null;
				shortUrl = null;
			}});
			
		try {
			Xml.parse(xml, root.getContentHandler());
    		Log.i("SubtabsParser", "Parsed");
		} catch (Exception e) {
			// Any parse failure, including a missing required name or handler element, is rethrown
			// unchecked. Tabs added before the failure stay in the list.
			throw new RuntimeException(e);
		}
	}

}
