/*
 * Turns a location XML document into a Location using android.sax listeners that fire as each
 * element's text ends. Name, coordinates and address lines go straight onto the Location.
 * Non-empty link, phone and servicetimes values become FieldItems in a local list, with service
 * times always put first. After a successful parse, that list and then any generic field items
 * found by FieldItemsParser in the same XML are appended. Any parse exception yields null.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItemsParser;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;

public class LocationParser {

	public Location parse(String xml) {
		final Location location = new Location();
		final ArrayList<FieldItem> fieldItems = new ArrayList<FieldItem>();
		
		RootElement root = new RootElement("location");
		
		// Address lines are nested as location/address/line, so their listener is registered on
		// this child element.
		Element address = root.getChild("address");
		
		root.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			public void end(String value) {
				location.title = StringUtils.parseString("LocationParser", value);
			}
		});
		
		root.getChild("latitude").setEndTextElementListener(new EndTextElementListener() {
			public void end(String value) {
				location.setLatitude(StringUtils.parseDouble("LocationParser", value));
			}
		});
		
		root.getChild("longitude").setEndTextElementListener(new EndTextElementListener() {
			public void end(String value) {
				location.setLongitude(StringUtils.parseDouble("LocationParser", value));
			}
		});
		
		Element link = root.getChild("link");
		link.setEndTextElementListener(new EndTextElementListener() {
			public void end(String value) {
				if (StringUtils.isNotEmpty(value)) {
					FieldItem fieldItem = new FieldItem();
					fieldItem.handlerName = "externalBrowser";
					fieldItem.title = "Website";
					fieldItem.subtitle = value;
					fieldItem.uri = Uri.parse(value);
					fieldItems.add(fieldItem);
				}
			}
		});
		
		Element phone = root.getChild("phone");
		phone.setEndTextElementListener(new EndTextElementListener() {
			public void end(String value) {
				if (StringUtils.isNotEmpty(value)) {
					FieldItem fieldItem = new FieldItem();
					fieldItem.handlerName = "phone";
					fieldItem.title = "Phone";
					fieldItem.subtitle = value;
					fieldItem.putParam("param", value);
					fieldItems.add(fieldItem);
				}
			}
		});
		
		Element servicetimes = root.getChild("servicetimes");
		servicetimes.setEndTextElementListener(new EndTextElementListener() {
			public void end(String value) {
				if (StringUtils.isNotEmpty(value)) {
					FieldItem fieldItem = new FieldItem();
					fieldItem.title = "Service Times";
					fieldItem.subtitle = value;
					// Inserted at index 0 so service times precede link and phone rows whatever
					// their order in the XML.
					fieldItems.add(0, fieldItem);
				}
			}
		});
		
		Element line = address.getChild("line");
		line.setEndTextElementListener(new EndTextElementListener() {
			public void end(String value) {
				// Each line element appends one address line, in document order.
				location.addAddressLine(StringUtils.parseText("LocationParser", value));
			}
		});
		
		try {
			Xml.parse(xml, root.getContentHandler());
			
			Log.i("LocationParser", "Parsed");
		} catch (Exception e) {
			Log.e("LocationParser", "Error processing location: " + e.toString());
			return null;
		}
		
		// The local items go in before FieldItemsParser's, so generic items follow website, phone
		// and service times.
		location.addFieldItems(fieldItems);
		location.addFieldItems(FieldItemsParser.parse(xml));
		
		return location;
	}
}
