/*
 * Base parcelable content handler that picks a concrete handler class from a handler name by
 * substring match, then stores the name and feed URI on it. Unparceling reads the handler name and
 * URL first to rebuild the right subclass, and then that subclass reads its own fields. A
 * registered listener is told when parsing completes.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteContentHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselContentHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

public class ContentHandler extends ActionHandler implements Parcelable {
	public static final String CAROUSEL = "carousel";
	public static final String SHOWCASE = "showcase";
	public static final String NOTE = "note";
	public static final String BROWSER = "browser";
	public static final String ITEM = "item";
	
	@Expose
	public String title;

	/**
	 * Called from onParseCompleted after the superclass step; holds one listener, replaced by each
	 * set call.
	 */
	private OnContentLoadedListener contentListener = null;
	
	public ContentHandler() {
		super();
	}
	
	@Override
	protected void onParseCompleted() {
		super.onParseCompleted();
		if(contentListener != null)
			contentListener.onContentLoaded(this);
	}
	
	public void setOnContentLoadedListener(OnContentLoadedListener listener) {
		contentListener = listener;
	}
	
	public static ContentHandler CreateHandler(JsonObject itemObj) {
		String handler = StringUtils.getJsonString(itemObj, "handler");
		String urlStr = StringUtils.getJsonString(itemObj, "url");		
		
		// A missing "url" key gives a null Uri, and CreateHandler then returns null.
		return CreateHandler(handler, (urlStr != null) ? Uri.parse(urlStr) : null);			
	}
	
	public static ContentHandler CreateHandler(String handler, Uri url) {
		// Both a name and a URL are required; if either is null, no handler is created.
		if(handler == null || url == null)
			return null;
		
		ContentHandler handlerItem = null;
		
		// Order matters because matching is by substring: a name containing both "browser" and
		// "item" becomes a browser handler.
		if(handler.contains(BROWSER)) {
			handlerItem = new BrowserContentHandler();
		}
		
		else if(handler.contains(CAROUSEL)) {			
			handlerItem = new CarouselContentHandler();
		}
		
		else if(handler.contains(ITEM)) {
			handlerItem = new ItemContentHandler();
		}
		
		else if(handler.contains(NOTE)) {
			handlerItem = new NoteContentHandler();
		}
		
		else if(handler.contains(SHOWCASE)) {
			handlerItem = new ShowcaseContentHandler();
		}
		
		// A name matching none of the five keywords yields null.
		if(handlerItem == null)
			return null;	
		
		// The trimmed name is stored, although the matching above used the untrimmed string.
		handlerItem.handlerName = handler.trim();
		handlerItem.feedUri = url;
		
		return handlerItem;
	}

	public static ContentHandler createParceledHandler(Parcel in) {
		String handler = in.readString();
		String url = in.readString();
		ContentHandler handlerItem = CreateHandler(handler, (url != null) ? Uri.parse(url) : null);		
		
		// Relies on CreateHandler recognizing the name and getting a URL; the subclass then reads
		// its own fields from the rest of the parcel.
		handlerItem.readFromParcel(in);
		return handlerItem;
	}
	
	public static class ContentHandlerCreator implements Parcelable.Creator<ContentHandler> {		

		@Override
		public ContentHandler createFromParcel(Parcel source) {
			return createParceledHandler(source);
		}

		@Override
		public ContentHandler[] newArray(int size) {
			return new ContentHandler[size];			
		}		
	}
	
	public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandlerCreator();
	
	public interface OnContentLoadedListener {
		public void onContentLoaded(ContentHandler handler);
	}
}
