/*
 * Builds an android.sax element tree for a root "data" element with one "content" child, then runs
 * the XML string through it and stores the results on the handler. Plain and namespaced "image"
 * texts collect as URLs in one ImageResourceSet, "description" text becomes the handler's body,
 * and closing "content" turns the collected images into an ImageSet on the handler. All listeners
 * are registered before Xml.parse, which fires them while it reads. A parse error is logged, and
 * any handler fields already set stay as they are.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.StringUtils;

import java.io.ByteArrayInputStream;

public class CarouselContentParser implements Parser {

	private static final String LOG_TAG = "CarouselContentParser";

	@Override
	public void parse(String data, final ActionHandler handler) {
		// The handler must be a CarouselContentHandler; this cast sits outside the try, so a wrong
		// type throws to the caller.
		final CarouselContentHandler contentHandler = (CarouselContentHandler) handler;
		// Created fresh on each call and shared by both image listeners and the content end
		// listener.
		final ImageResourceSet resourceSet = new ImageResourceSet();

		RootElement root = new RootElement("data");
		Element content = root.getChild("content");

		content.getChild("image")
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						resourceSet.add(
								ImageResourceSet.ImageDensity.NONE,
								ImageResourceSet.ImageCategory.IMAGE,
								StringUtils.toUrl(LOG_TAG, body));
					}
				});

		// Namespaced images are stored as DOUBLE density, while plain ones above are stored as
		// NONE.
		content.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image")
				.setEndTextElementListener(
						new EndTextElementListener() {

							@Override
							public void end(String body) {
								resourceSet.add(
										ImageResourceSet.ImageDensity.DOUBLE,
										ImageResourceSet.ImageCategory.IMAGE,
										StringUtils.toUrl(LOG_TAG, body));
							}
						});

		content.getChild("description").setEndTextElementListener(
				new EndTextElementListener() {

					@Override
					public void end(String body) {
						contentHandler.body = body;
					}
				});

		// Fires after every child listener, since "content" closes after its children, so the set
		// is complete here.
		content.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				ImageSet images = ImageSet.CreateFromLegacyResourceSet(
						resourceSet, ImageResourceSet.ImageCategory.IMAGE);
				contentHandler.images = images;
			}
		});

		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					data.getBytes());
			Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
			Log.i(LOG_TAG, "Parsed");
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Error Parsing Photo Detail XML: "
					+ e.toString());
		}
	}
}
