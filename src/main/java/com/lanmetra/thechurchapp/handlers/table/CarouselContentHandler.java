/*
 * Holds one carousel item's content as Gson fills it: an image set, navigation items and an HTML
 * body. getParser supplies a CarouselContentParser to read it.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.SharingData;

import java.util.List;

public class CarouselContentHandler extends ContentHandler
{
	@Expose public ImageSet images;
	@Expose public List<NavigationItem> items;
	@Expose public String body;
	/**
	 * Read from the "actionSheet" key but left out when serializing; null until the content
	 * provides it.
	 */
	@Expose(serialize = false) @SerializedName("actionSheet") public SharingData sharingData = null;

	@Override
	public Parser getParser()
	{
		return new CarouselContentParser();
	}
}
