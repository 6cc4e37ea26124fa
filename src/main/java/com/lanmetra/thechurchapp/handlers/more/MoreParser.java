/*
 * Parses an XML feed with a "data" root into a MoreHandler by registering android.sax listeners on
 * the expected element tree and then running one SAX pass over the string. Text listeners write
 * header and content fields straight into the handler, gather image URLs into four local lists,
 * and fill the pre- and post-button navigation items. Element-end listeners flush each list into
 * one ImageResourceSet and each finished button into the handler. After the pass, banner URLs come
 * from the image set, and buttons for whichever map, give, Facebook and Twitter URLs exist are
 * inserted at the top of group 0.
 */
package com.lanmetra.thechurchapp.handlers.more;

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
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MoreParser implements Parser {

    /**
     * Tag for the log line below, also handed to every StringUtils parse call.
     */
    private static final String TAG = "MoreParser";

    /**
     * Handler and link strings of the button currently being read. The pre- and post-button
     * listeners share them, and both are cleared at the end of each button.
     */
    private String pendingHandler = null;
    private String pendingLink = null;

    /**
     * Every listener must be registered before Xml.parse runs, because android.sax only dispatches
     * to elements set up in advance. The whole element tree is rebuilt on each call.
     */
    @Override
    public void parse(String data, ActionHandler handler) {

        // The handler must be a MoreHandler; any other ActionHandler fails here with a
        // ClassCastException before any parsing happens.
        final MoreHandler moreHandler = (MoreHandler) handler;

        // some final wrappers, allowing us to use some references in anonymous scope
        final NavigationItem preButtonItemRef = new NavigationItem(true);
        // One mutable item per button group collects a button's fields across several callbacks. A
        // copy is stored when the button ends, and the item is then reset for the next button.
        final NavigationItem postButtonItemRef = new NavigationItem(true);
        final ImageResourceSet imageSet = new ImageResourceSet();
        // URLs are gathered here for each variant and reach imageSet only when the enclosing
        // images element closes.
        final List<URL> imageUrls = new ArrayList<URL>();
        final List<URL> doubleImageUrls = new ArrayList<URL>();
        final List<URL> ipadImageUrls = new ArrayList<URL>();
        final List<URL> ipadDoubleImageUrls = new ArrayList<URL>();

        // RootElement
        RootElement root = new RootElement("data");

        // level 1
        Element header = root.requireChild("header");
        // requireChild makes the parse fail when header or content is absent. Elements taken with
        // getChild are optional, and their listeners simply never fire.
        Element content = root.requireChild("content");

        // level 2
        Element images = content.getChild("images");
        // The same local name "images" is told apart by namespace URI, so each variant fills its
        // own list and maps to its own ImageDensity below.
        Element doubleImages = content.getChild("http://schemas.example/platform/feeds/schemas/double/", "images");
        Element ipadImages = content.getChild("http://schemas.example/platform/feeds/schemas/ipad/", "images");
        Element ipadDoubleImages = content.getChild("http://schemas.example/platform/feeds/schemas/ipad_double/", "images");
        Element preButtons = content.getChild("prebuttons");
        // Listeners on this element fire once for each button under prebuttons, in document order.
        Element preButton = preButtons.getChild("button");
        Element postButtons = content.getChild("postbuttons");
        Element postButton = postButtons.getChild("button");

        // <header>

        header.requireChild("title").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                moreHandler.title = StringUtils.parseText(TAG, body);
            }
        });

        // </header>

        // <content>

        content.getChild("description").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                moreHandler.description = StringUtils.parseText(TAG, body);
            }
        });

        content.getChild("map").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // If this yields null, the field stays null and no map button is inserted after
                // parsing; the same holds for give, Twitter and Facebook.
                moreHandler.mapUrl = StringUtils.parseUrl(TAG, body);
            }
        });

        content.getChild("give").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                moreHandler.giveUrl = StringUtils.parseUrl(TAG, body);
            }
        });

        content.getChild("twitter").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                moreHandler.twitterUrl = StringUtils.parseUrl(TAG, body);
            }
        });

        content.getChild("facebook").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                moreHandler.facebookUrl = StringUtils.parseUrl(TAG, body);
            }
        });

        // <images>

        images.getChild("image").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // Text that does not parse to a URL is dropped rather than stored as null.
                URL url = StringUtils.parseUrl(TAG, body);
                if (url != null) {
                    imageUrls.add(url);
                }
            }
        });

        doubleImages.getChild("image").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TAG, body);
                if (url != null) {
                    doubleImageUrls.add(url);
                }
            }
        });

        ipadImages.getChild("image").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TAG, body);
                if (url != null) {
                    ipadImageUrls.add(url);
                }
            }
        });

        ipadDoubleImages.getChild("image").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TAG, body);
                if (url != null) {
                    ipadDoubleImageUrls.add(url);
                }
            }
        });

        images.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // Runs once the images element closes, so the list is complete by then. If the
                // element is absent, no NONE-density URLs are set.
                imageSet.setImageUrls(ImageResourceSet.ImageDensity.NONE, ImageResourceSet.ImageCategory.IMAGES, imageUrls);
            }
        });

        doubleImages.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                imageSet.setImageUrls(ImageResourceSet.ImageDensity.DOUBLE, ImageResourceSet.ImageCategory.IMAGES, doubleImageUrls);
            }
        });

        ipadImages.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                imageSet.setImageUrls(ImageResourceSet.ImageDensity.IPAD, ImageResourceSet.ImageCategory.IMAGES, ipadImageUrls);
            }
        });

        ipadDoubleImages.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                imageSet.setImageUrls(ImageResourceSet.ImageDensity.IPADDOUBLE, ImageResourceSet.ImageCategory.IMAGES, ipadDoubleImageUrls);
            }

        });

        // </images>

        // <prebuttons>

        preButton.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // The priority name is stored alongside the plain name rather than replacing it.
                preButtonItemRef.setPriorityName(StringUtils.parseName(TAG, body));
            }
        });

        preButton.requireChild("name").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                preButtonItemRef.setName(StringUtils.parseText(TAG, body));
            }
        });

        preButton.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // handlerandroid always overwrites, while the plain handler below only fills an
                // empty slot, so the Android value wins whichever tag comes first.
                pendingHandler = body;
            }
        });

        preButton.requireChild("handler").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // Example: handler "web" followed by handlerandroid "native" gives "native";
                // handlerandroid "native" followed by handler "web" also keeps "native".
                if (pendingHandler == null) {
                    pendingHandler = body;
                }
            }
        });

        preButton.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // Same precedence as for handlers: linkandroid overwrites, and the plain link
                // fills the slot only when it is unset.
                pendingLink = body;
            }
        });

        preButton.getChild("link").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                if (pendingLink == null) {
                    pendingLink = body;
                }
            }
        });

        preButton.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // Built only at the end of the button, once handler and link are final. Either may
                // still be null if its tags were absent.
                preButtonItemRef.setNavigationHandler(NavigationHandler.CreateHandler(pendingHandler, pendingLink));

                // Group 0 receives pre-buttons. A copy is stored because the item is reset and
                // reused for the next button.
                moreHandler.addButtonItem(0, preButtonItemRef.copy());
                preButtonItemRef.reuse();

                // Without this clearing, a button's handler or link would carry into the next
                // button, including a button in the other group, since these fields are shared.
                pendingHandler = null;
                pendingLink = null;
            }
        });

        // </prebuttons>

        // <postbuttons>

        postButton.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                postButtonItemRef.setPriorityName(StringUtils.parseName(TAG, body));
            }
        });

        postButton.requireChild("name").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                postButtonItemRef.setName(StringUtils.parseText(TAG, body));
            }
        });

        postButton.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                pendingHandler = body;
            }
        });

        postButton.requireChild("handler").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                if (pendingHandler == null) {
                    pendingHandler = body;
                }
            }
        });

        postButton.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                pendingLink = body;
            }
        });

        postButton.getChild("link").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                if (pendingLink == null) {
                    pendingLink = body;
                }
            }
        });

        postButton.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // Same flow as for pre-buttons, except that items go into group 1.
                postButtonItemRef.setNavigationHandler(NavigationHandler.CreateHandler(pendingHandler, pendingLink));

                moreHandler.addButtonItem(1, postButtonItemRef.copy());
                postButtonItemRef.reuse();

                pendingHandler = null;
                pendingLink = null;
            }
        });

        // </postbuttons>

        // </content>

        try {
            // Drives every listener above in one pass. Missing required children and malformed XML
            // surface here as exceptions.
            Xml.parse(data, root.getContentHandler());

            // Read only after the pass, when each images element present has closed and stored its
            // list.
            moreHandler.bannerURLs = imageSet.getImageUrls(ImageResourceSet.ImageCategory.IMAGES);

            // always add the map, give, facebook, twitter buttons to the top
            int offset = 0;
            if (moreHandler.mapUrl != null) {
                moreHandler.addButtonItem(0, offset++, NavigationItem
                        .createNavigationItem(R.string.view_map, "locations", moreHandler.mapUrl));
            }
            if (moreHandler.giveUrl != null) {
                moreHandler.addButtonItem(0, offset++, NavigationItem
                        .createNavigationItem(R.string.give, "externalBrowser", moreHandler.giveUrl));
            }
            if (moreHandler.facebookUrl != null) {
                moreHandler.addButtonItem(0, offset++, NavigationItem
                        .createNavigationItem(R.string.facebook, "externalBrowser", moreHandler.facebookUrl));
            }
            if (moreHandler.twitterUrl != null) {
                // This is the last insertion, so offset is not advanced.
                moreHandler.addButtonItem(0, offset, NavigationItem
                        .createNavigationItem(R.string.twitter, "externalBrowser",
                                moreHandler.twitterUrl));
            }

            Log.i(TAG, "Parsed");

        } catch (Exception e) {
            // Failures are rethrown unchecked with the cause attached. Fields that listeners wrote
            // before the failure stay set on the handler.
            throw new RuntimeException(e);
        }
    }
}
