/*
 * Content handler for a browser item that holds a target URL, an id read from the "sapid" JSON
 * key, and sharing data that Gson reads but never writes. When no URL was set, the URL comes from
 * parsing the feed source.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.net.URL;

public class BrowserContentHandler extends ContentHandler {

	@Expose(serialize = false) @SerializedName("actionSheet")
	public SharingData sharingData = null;

	@Expose
	public URL contentUrl = null;
	
	@Expose @SerializedName("sapid")
	public String sapId = null;
	
	public URL getContentUrl() {
		// Falls back to parsing the feed source string whenever no URL was set or read from the
		// parcel.
		return (contentUrl == null) ? StringUtils.parseUrl("ActionHandler", getFeedSource()) : contentUrl;
	}
	
	public BrowserContentHandler() {
		super();
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		// Must read in the same order writeToParcel writes: base fields first, then sapId, then
		// contentUrl.
		super.readFromParcel(in);
		sapId = in.readString();		
		contentUrl = (URL) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		super.writeToParcel(out, flag);
		out.writeString(sapId);
		out.writeSerializable(contentUrl);
	}

	public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandlerCreator();

}
