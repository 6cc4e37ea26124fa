/*
 * Reads an XML page of locations and passes the results to a LocationsHandler: each location
 * element is turned back into text, handed to LocationParser, and added to the handler, and then
 * the first title element sets the handler's title. Any exception during parsing is logged and
 * swallowed, so locations added before the failure stay in the handler.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.util.Log;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.TextCleaner;
import com.lanmetra.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LocationsParser implements Parser {

    @Override
    public void parse(String xmlPage, ActionHandler handler) {
        // This cast sits outside the try, so a handler of another type throws rather than being
        // logged.
        LocationsHandler locationsHandler = (LocationsHandler) handler;
        try {
            Document document = XmlUtils.parseDocument(xmlPage);

            //iterate over <location> nodes
            parseLocations(locationsHandler, document);
            // Runs after the locations, so a failure while parsing them leaves the title unset.
            locationsHandler.setTitle(parseTitle(document));

        } catch (Exception e) {
            Log.e("LocationsParser", e.toString());
        }
    }

    private String parseTitle(Document document) {
        // An empty title is returned when the page has no title element.
        String title = "";
        NodeList nodes = document.getElementsByTagName("title");
        if (nodes.getLength() > 0) {
            Node node = nodes.item(0);
            title = node.getTextContent();
        }
        return title;
    }

    private void parseLocations(LocationsHandler locationsHandler, Document document) {
        NodeList nodes = document.getElementsByTagName("location");
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Each element is serialized on its own so that LocationParser parses one location at
            // a time.
            String locationXml = XmlUtils.nodeToString(node);
            Location location = parseLocation(locationXml);
            // Locations that LocationParser returns as null are skipped, not added.
            if (location != null) {
                locationsHandler.addLocation(location);
            }
        }
    }

    private Location parseLocation(String locationXml) {
        String jsonString = TextCleaner.clean(locationXml, false);
        return new LocationParser().parse(jsonString);
    }


}
