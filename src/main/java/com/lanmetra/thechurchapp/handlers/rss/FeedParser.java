/*
 * Turns feed XML text into FeedItem objects that are appended to an RssHandler's messages list.
 * The text is routed to the RSS path if it contains "<rss", otherwise to the Atom path if it
 * contains "<feed", and otherwise nothing happens. Each path builds an android.sax element tree
 * and attaches listeners that write element text into one shared FeedItem. At the end of each item
 * or entry, a copy is added to the list and the shared item is cleared. Parse errors are printed
 * and swallowed, so any items added before the failure stay in the list.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

import org.xml.sax.Attributes;

public class FeedParser implements Parser {

	@Override
	public void parse(String xml, final ActionHandler actionHandler) {
		// The "<rss" check comes first, so text containing both markers is parsed as RSS.
		if (xml.contains("<rss")) {
			// RSS
			parseRss(xml, actionHandler);
		}
		else if (xml.contains("<feed")) {
			// Atom
			parseAtom(xml, actionHandler);
		}		
	}

	/**
	 * Parses RSS into {@link FeedItem} objects and passes to an {@link ActionHandler}
	 * 
	 * @param xml RSS XML to parse
	 * @param handler An {@link ActionHandler} that will build and house the FeedItems
	 */	
	private void parseRss(String xml, ActionHandler handler) {
		// The handler must actually be an RssHandler, or this cast throws a ClassCastException.
		final RssHandler rssHandler = (RssHandler) handler;
		// A single mutable item is filled by the child listeners and reused for every item
		// element.
		final FeedItem item =  new FeedItem();
		
		// Only the path rss/channel/item is listened to, using names without a namespace. Elements
		// elsewhere in the document are ignored.
		RootElement root = new RootElement("rss");
		Element channel = root.getChild("channel");
		Element postItem = channel.getChild("item");

		// Only the channel's own title reaches this listener, because item titles sit one level
		// deeper. An empty title leaves the handler's title unchanged.
		channel.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (StringUtils.isNotEmpty(body)) {
					rssHandler.title = body;
				}				
			}
		});

		postItem.setEndElementListener(new EndElementListener(){
			public void end() {
				// The item is copied before it is cleared. Adding the shared instance itself would
				// leave every list entry pointing at one object, and clear would then empty them
				// all.
				rssHandler.messages.add(item.copy());
				item.clear();
			}
		});
		postItem.getChild("title").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.setTitle(body);
			}
		});
		postItem.getChild("link").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.setLink(body);
			}
		});
		postItem.getChild("description").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.setDescription(body);
			}
		});
		postItem.getChild("content").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.setContent(body);
			}
		});
		// The encoded element is matched by its namespace URI, so it is found whatever prefix the
		// feed uses.
		postItem.getChild("http://purl.org/rss/1.0/modules/content/", "encoded").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.setEncodedContent(body);
			}
		});
		postItem.getChild("http://purl.org/dc/elements/1.1/", "creator").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.setAuthor(body);
			}
		});
		postItem.getChild("pubDate").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.setDate(body);
			}
		});

		try {
			// Items are added one by one as each item element ends. The success log line runs only
			// if the whole document parses.
			Xml.parse(xml, root.getContentHandler());
			Log.i(getParserName(), "RSS parsed");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses ATOM into {@link FeedItem} objects and passes to an {@link ActionHandler}
	 * 
	 * @param xml ATOM XML to parse
	 * @param handler An {@link ActionHandler} that will build and house the FeedItems
	 */	
	private void parseAtom(String xml, ActionHandler handler) {
		
		final RssHandler rss = (RssHandler) handler;
		final FeedItem msg =  new FeedItem();
		
		// Every Atom element is matched within this namespace, so a feed element without the Atom
		// namespace matches nothing.
		String rssNamespace = "http://www.w3.org/2005/Atom";
		RootElement root = new RootElement(rssNamespace, "feed");
		Element postItem = root.getChild(rssNamespace, "entry");

		postItem.setEndElementListener(new EndElementListener(){
			public void end() {
				rss.messages.add(msg.copy());
				msg.clear();
			}
		});
		postItem.getChild(rssNamespace, "title").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				msg.setTitle(body);
			}
		});
		// href is taken only when rel is absent or equals "alternate". Other relations such as
		// "self" are skipped, and if an entry has several alternate links, the last one wins.
		postItem.getChild(rssNamespace, "link").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				if (attributes != null) {
					if (attributes.getIndex("rel") < 0 || 
							"alternate".equals(attributes.getValue("rel"))) {
						// rel attribute is absent (meaning alternate) or alternate
						if (attributes.getIndex("href") >= 0) {
							msg.setLink(attributes.getValue("href"));
						}
					}					
				}
			}
		});
		// An element's end fires after its start, so non-empty link text overrides the href. An
		// empty link element keeps the href.
		postItem.getChild(rssNamespace, "link").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				if (body != null && !"".equals(body)) {
					msg.setLink(body);
				}
			}
		});
		postItem.getChild(rssNamespace, "description").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				msg.setDescription(body);
			}
		});
		postItem.getChild(rssNamespace, "content").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				msg.setContent(body);
			}
		});
		postItem.getChild("http://purl.org/rss/1.0/modules/content/", "encoded").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				msg.setEncodedContent(body);
			}
		});
		postItem.getChild("http://purl.org/dc/elements/1.1/", "creator").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				msg.setAuthor(body);
			}
		});
		// Both dc:creator and author/name set the author, so whichever element ends later in the
		// entry wins.
		postItem.getChild(rssNamespace, "author").getChild(rssNamespace, "name").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				msg.setAuthor(body);
			}
		});
		postItem.getChild(rssNamespace, "published").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				msg.setDate(body);
			}
		});
		// Either published or pubDate can supply the date, and the value from the element that
		// ends later is kept if it parses.
		postItem.getChild(rssNamespace, "pubDate").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				msg.setDate(body);
			}
		});

		try {
			Xml.parse(xml, root.getContentHandler());
			Log.i(getParserName(), "ATOM parsed");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * This name is used as the log tag for the parse messages.
	 */
	public String getParserName() {
		return "RssParser";
	}
}
