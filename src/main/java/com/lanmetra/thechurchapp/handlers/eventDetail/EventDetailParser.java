/*
 * Fills an EventDetailHandler from an event-detail XML string using Android's SAX element
 * listeners. parse registers listeners under a "data" root and streams the document once. It then
 * copies images and events onto the handler only when at least one was found. Finally it reads the
 * same string again as a DOM tree to extract the first location element. Event and button
 * listeners share the pending* fields: a start listener creates or resets them, child end-text
 * listeners fill them, and the end listener hands the result on and clears it, so an instance
 * should run one parse at a time.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.thechurchapp.handlers.location.LocationParser;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TextCleaner;
import com.lanmetra.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the event detail XML (header title; content texts, images, events, location and pre/post buttons).
 */
public class EventDetailParser implements Parser {
    /**
     * Used as the log tag and passed to every StringUtils parse helper so their messages name this
     * parser.
     */
    private static final String TAG = "EventDetailParser";
    /**
     * The image element appears under several namespaces; the namespace URI alone decides which
     * ImageResourceSet density slot a URL fills.
     */
    private static final String NS_DOUBLE = "http://dashboard.thechurchapp.org/platform/feeds/schemas/double/";
    private static final String NS_IPAD = "http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/";
    private static final String NS_IPAD_DOUBLE = "http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/";

    /**
     * These fields hold the button being read between its start and end events. Name, handler and
     * link are kept apart from the item so an Android-specific variant can take precedence over
     * the generic element in either document order.
     */
    private NavigationItem pendingItem = null;
    private String pendingName = null;
    private String pendingHandler = null;
    private String pendingLink = null;
    /**
     * Set by the event start listener and consumed by its end listener; child listeners assume it
     * is non-null, so they work only inside an event element.
     */
    private EventItem pendingEvent = null;

    @Override
    public void parse(String data, ActionHandler handler) {
        // Throws ClassCastException if any other ActionHandler is passed in.
        final EventDetailHandler eventHandler = (EventDetailHandler) handler;
        final ImageResourceSet imageSet = new ImageResourceSet();
        final List<EventItem> events = new ArrayList<EventItem>();

        RootElement root = new RootElement("data");
        Element header = root.getChild("header");
        // requireChild makes a missing content element a parse error, while a missing header is
        // allowed; such errors surface through the catch below.
        Element content = root.requireChild("content");

        // The header title goes through setTitle, while the content title further down is written
        // straight to the title field, so the two land in different places.
        header.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                eventHandler.setTitle(StringUtils.parseText(TAG, body));
            }
        });

        content.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                eventHandler.title = StringUtils.parseText(TAG, body);
            }
        });

        content.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                eventHandler.subtitle = StringUtils.parseText(TAG, body);
            }
        });

        content.getChild("description").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                eventHandler.description = StringUtils.parseText(TAG, body);
            }
        });

        // For example, an image element in the plain namespace fills the NONE slot, and one in the
        // double namespace fills DOUBLE, both in the IMAGE category.
        registerImage(content.getChild("image"), imageSet, ImageResourceSet.ImageDensity.NONE);
        registerImage(content.getChild(NS_DOUBLE, "image"), imageSet, ImageResourceSet.ImageDensity.DOUBLE);
        registerImage(content.getChild(NS_IPAD, "image"), imageSet, ImageResourceSet.ImageDensity.IPAD);
        registerImage(content.getChild(NS_IPAD_DOUBLE, "image"), imageSet, ImageResourceSet.ImageDensity.IPADDOUBLE);

        registerEvent(content.getChild("events").getChild("event"), events);

        // Group 0 collects prebuttons and group 1 postbuttons; the same listener logic serves
        // both, and only the group number differs.
        registerButton(eventHandler, content.getChild("prebuttons").getChild("button"), 0);
        registerButton(eventHandler, content.getChild("postbuttons").getChild("button"), 1);

        // Any parse failure is logged and rethrown unchecked. Text fields written before the
        // failure remain on the handler, but images, events and location are never assigned.
        try {
            Xml.parse(data, root.getContentHandler());
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse event detail XML", e);
            throw new RuntimeException(e);
        }

        // Both checks leave whatever the handler already held when the document had no images or
        // events.
        if (imageSet.isNotEmpty()) {
            eventHandler.imageResourceSet = imageSet;
        }
        if (!events.isEmpty()) {
            eventHandler.events = events;
        }

        // Runs after the SAX pass and on its own; a location failure returns null and does not
        // undo anything parsed above.
        Location location = parseLocation(data);
        if (location != null) {
            eventHandler.location = location;
        }
    }

    private void registerImage(Element image, final ImageResourceSet imageSet, final ImageResourceSet.ImageDensity density) {
        image.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // A body that parseUrl rejects (null) is skipped, so that density slot stays as it
                // was.
                URL url = StringUtils.parseUrl(TAG, body);
                if (url != null) {
                    imageSet.setUrl(density, ImageResourceSet.ImageCategory.IMAGE, url);
                }
            }
        });
    }

    private void registerEvent(Element event, final List<EventItem> events) {
        event.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                pendingEvent = new EventItem();
            }
        });

        event.getChild("startdate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                pendingEvent.startDate = StringUtils.parseDate(TAG, body);
            }
        });

        event.getChild("enddate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                pendingEvent.endDate = StringUtils.parseDate(TAG, body);
            }
        });

        event.getChild("allday").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                String value = body.trim();
                // Only "true" in any case, or exactly "1", counts as all-day after trimming; for
                // example "TRUE" gives true and "yes" gives false.
                pendingEvent.allDay = "true".equalsIgnoreCase(value) || "1".equals(value);
            }
        });

        event.getChild("timezone").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                pendingEvent.timeZone = StringUtils.parseText(TAG, body);
            }
        });

        event.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Every event is appended, even one with no child elements, so fields it never
                // received stay at EventItem's defaults.
                events.add(pendingEvent);
                pendingEvent = null;
            }
        });
    }

    private void registerButton(final EventDetailHandler eventHandler, Element button, final int group) {
        button.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Resetting the three strings here keeps values from the previous button out of
                // this one.
                pendingItem = new NavigationItem();
                pendingName = null;
                pendingHandler = null;
                pendingLink = null;
            }
        });

        button.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // A generic name is used only while no name has been set yet. With nameandroid
                // first then name, the Android value is kept; with name first then nameandroid,
                // the Android value replaces it.
                if (pendingName == null) {
                    pendingName = StringUtils.parseText(TAG, body);
                }
            }
        });

        button.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                pendingName = StringUtils.parseText(TAG, body);
            }
        });

        button.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                pendingItem.subtitle = StringUtils.parseText(TAG, body);
            }
        });

        button.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (pendingHandler == null) {
                    // Unlike name, handler and link bodies are stored raw, without parseText, and
                    // get the same fallback rule as the name.
                    pendingHandler = body;
                }
            }
        });

        button.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                pendingHandler = body;
            }
        });

        button.getChild("link").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (pendingLink == null) {
                    pendingLink = body;
                }
            }
        });

        button.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                pendingLink = body;
            }
        });

        button.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                pendingItem.setName(pendingName);

                // When CreateHandler returns null, the button is still added, just without a
                // navigation handler.
                NavigationHandler navigationHandler = NavigationHandler.CreateHandler(pendingHandler, pendingLink);
                if (navigationHandler != null) {
                    pendingItem.setNavigationHandler(navigationHandler);
                }

                eventHandler.addButtonItem(group, pendingItem);
                pendingItem = null;
            }
        });
    }

    /**
     * Takes the first location element anywhere in the document, serialises it back to text, runs
     * TextCleaner with false, and hands it to LocationParser. Any exception is logged and yields
     * null.
     */
    private Location parseLocation(String data) {
        try {
            Document document = XmlUtils.parseDocument(data);
            NodeList nodes = document.getElementsByTagName("location");
            if (nodes.getLength() > 0) {
                String locationXml = TextCleaner.clean(XmlUtils.nodeToString(nodes.item(0)), false);
                return new LocationParser().parse(locationXml);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse event location", e);
        }
        return null;
    }
}
