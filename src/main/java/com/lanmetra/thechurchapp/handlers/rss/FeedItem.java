/*
 * Holds one feed entry's fields and builds display strings from them. Text setters trim their
 * input, while setLink parses its value to a Uri without trimming. setDate tries a shared static
 * list of date formats in order and keeps the first result that parses. The reading methods choose
 * among description, content and encoded content in different priority orders, and buildHtml fills
 * an HTML asset template with the results. compareTo puts the newest items first, and equals and
 * hashCode look only at date, description, link and title.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.lanmetra.util.AssetUtil;
import com.lanmetra.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FeedItem implements Comparable<FeedItem> {

	/**
	 * Items are ordered newest first, and items with no date sort after dated ones. A null
	 * argument compares as smaller than this item.
	 */
	@Override
	public int compareTo(FeedItem temp) {
    	if (temp == null) {
    		return 1; 
    	}
    	if (temp.date == null) {
    		return this.date == null ? 0 : -1;
    	}
    	if (this.date == null) {
    		return 1;
    	}
    	// The arguments are reversed to give descending order. For example, if this item is dated
    	// March 2 and temp is dated March 1, the call returns a positive value from temp's side.
    	// This item therefore sorts before temp.
    	int returnValue = temp.date.compareTo(this.date);
    	
    	return returnValue;
	}
	
	public String getAuthor() {
		return author != null ? author : "";
	}
	
	/**
	 * Full body text prefers encoded content, then plain content, then description. The result can
	 * be null if description was never set.
	 */
	public String getBodyText() {
		if (StringUtils.hasText(encodedContent)) {
			return encodedContent;
		}
		
		if (StringUtils.hasText(content)) {
			return content;
		}
		
		return description;
	}
	
	public String buildHtml() {
		String template;
		String postTitle = "<h1 class=\"tcaPostHeader\"><a class=\"tcaPostHeaderUrl\" href=\"" + getLink() + "\">" + getTitle() + "</a></h1>\n";
		String author = "<div class=\"tcaPostAuthor\">" + getAuthor() + "</div>\n";
		String date = "<div class=\"tcaPostDate\">" + getFormattedDate() + "</div>\n";
		
		template = AssetUtil.readAsset("templates/rss_item.html");
		
		if (template != null) {
			// Percent signs are escaped last, after every placeholder is filled. The placeholders
			// themselves contain percent signs, and this step also escapes percent signs that come
			// from the inserted title and body.
			template = template.replace("<%TITLE%>", getTitle())
					.replace("<%POSTTITLE%>", postTitle)
					.replace("<%AUTHOR%>", author)
					.replace("<%DATE%>", date)
					.replace("<%CONTENT%>", getBodyText() != null ? getBodyText() : "")
					.replace("%", "&#37;");
		}
		else {
			Log.e("FeedItem", "rss_item.html could not be opened.");
			// Without the template, the bare body text is returned, with no header, author or date
			// markup.
			template = getBodyText();
		}
		
		return template;
	}
	
	public Date getDate() {
		return date;
	}
	
	/**
	 * Short display text uses the opposite priority to getBodyText, with description first.
	 */
	public String getDisplayText() {
		if (StringUtils.hasText(description)) {
			return description;
		}
		
		if (StringUtils.hasText(encodedContent)) {
			return encodedContent;
		}
		
		return content;
	}
	
	public String getFormattedDate() {
		if (date != null) {
			return longDateFormat.format(date);
		}
		
		return null;
	}
	
	public Uri getLink() {
		return link;
	}
	
	public String getLinkKey() {
		// When no link was set, the title serves as the key instead.
		return link == null ? title : link.toString();
	}
	
	public String getSummary() {
		String summary = "";
		String text = getDisplayText();
		if (StringUtils.hasText(text)) {
			// Html.fromHtml strips the markup so that only visible text is kept.
			summary = Html.fromHtml(text).toString();
			// The text is cut to its first 250 characters before runs of whitespace are collapsed
			// to single spaces. A 400-character text therefore becomes 250 characters, or fewer
			// once the whitespace is collapsed.
			text = summary.substring(0, summary.length() > 250 ? 250 : summary.length()).replaceAll("\\s+", " ").replaceAll("\t", "");
			if (text != null) {
				summary = text;
			}
		}
		
		return summary;
	}
	
	public String getTitle() {
		return title != null ? title : "";
	}
	
	public void setAuthor(String value) {
		author = value.trim();
	}
	
	public void setContent(String value) {
		content = value.trim();
	}
	
	public void setEncodedContent(String value) {
		encodedContent = value.trim();
	}
	
	public void setDate(String value) {
		// The formats are tried in array order, and the first one that parses wins. If none match,
		// the date keeps its previous value.
		for(SimpleDateFormat format : dateFormats) {
			try {
				date = format.parse(value.trim());
				return;
			}
			catch(ParseException e) {
				Log.d("FeedItem", String.format("Date: %s does not match format: %s", value, format.toPattern()));
			}
		}
	}
	
	public void setDescription(String value) {
		description = value.trim();
	}
	
	public void setLink(String value) {
		link = Uri.parse(value);
	}
	
	public void setTitle(String value) {
		title = value.trim();
	}
	
	@Override
	public String toString() {
		return "Title: " + title + "\nDate: " + getDate() + "\nLink: " + link + "\nDescription: " + description;
	}	
	

	public void clear() {
		date = null;
		title = null;
		description = null;
		link = null;
		content = null;
		encodedContent = null;
		author = null;
	}

	/**
	 * Only references are copied, so the copy and the original share the same Date and Uri
	 * objects.
	 */
	public FeedItem copy() {
	    FeedItem item = new FeedItem();
	    item.title = title;
	    item.link = link;
	    item.description = description;
	    item.content = content;
	    item.encodedContent = encodedContent;
	    item.author = author;
	    item.date = date;
		return item;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (FeedItem.class != o.getClass())
			return false;

		final FeedItem other = (FeedItem) o;

		if (date == null) {
			if (other.date != null) {
				return false;
			}
		} else if (!date.equals(other.date)) {
			return false;
		}

		if (description == null) {
			if (other.description != null) {
				return false;
			}
		} else if (!description.equals(other.description)) {
			return false;
		}

		if (link == null) {
			if (other.link != null) {
				return false;
			}
		} else if (!link.equals(other.link)) {
			return false;
		}

		if (title == null) {
			if (other.title != null) {
				return false;
			}
		} else if (!title.equals(other.title)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((link == null) ? 0 : link.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());

		return result;
	}

	
	/**
	 * The date stays null until a date string matches one of the formats.
	 */
	private Date date;
	private String title;
	private String description;
	private Uri link;
	private String content;
	private String encodedContent;
	private String author;
	static SimpleDateFormat rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	static SimpleDateFormat longDateFormat = new SimpleDateFormat("MMMM dd, yyyy");
	/**
	 * Order matters because setDate stops at the first format that matches. The first three
	 * formats use the device's default locale and style. rfc822Format is fixed to Locale.US, so
	 * English day and month names parse on any device. longDateFormat serves both as the display
	 * format and as the last fallback for parsing.
	 */
	static SimpleDateFormat[] dateFormats = { (SimpleDateFormat)SimpleDateFormat.getDateInstance(), 
		(SimpleDateFormat)SimpleDateFormat.getDateTimeInstance(), (SimpleDateFormat)SimpleDateFormat.getTimeInstance(), 
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"), rfc822Format, 
		longDateFormat };
}
