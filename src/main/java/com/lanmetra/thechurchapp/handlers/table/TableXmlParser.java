/*
 * Turns table XML into rows, header items and display settings on a TableHandler, using
 * android.sax listeners registered on an element tree rooted at "data". parse builds the tree,
 * parseTable and addHeader attach listeners, and Xml.parse then fires them in document order. Row
 * text goes into one reused TableRow and ImageResourceSet, while handler, link and short URL
 * values live in instance fields. The row end listener builds the navigation handler, appends a
 * copy of the row and resets all of this state, and header elements share their own handler and
 * link fields the same way. The collected list reaches the handler only when the table element
 * ends.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * XML Parser for the table handler.
 * <p/>
 * Fills a {@link TableHandler} with the header items, table settings and rows found in table XML.
 * Subclasses can override {@link #applyRowName(TableRow)} and {@link #applyRowThumbnail(TableRow, ImageResourceSet)}
 * to change how a parsed row is completed, and {@link #resetState()} to clear their own per-row state.
 */
public class TableXmlParser implements Parser {
    /**
     * Row-level values filled by the handler, link and short_url listeners and used when the row
     * ends. resetState clears them.
     */
    private String handlerName = null;
    private String linkUrl = null;
    private String shortUrl = null;
    /**
     * The header equivalents, reset at the end of every header element.
     */
    private String headerHandlerName = null;
    private String headerLinkUrl = null;
    /**
     * Set when a header element produced a title, subtitle, handler or image; only then is its
     * item added.
     */
    private boolean hasPendingChanges = false;
    /**
     * Read by the row title listener and by applyRowName, and cleared by resetState.
     */
    private String rowTitle = null;

    /**
     * Adds a header item to {@code parent}.
     */
    private void addHeader(final TableHandler parent, Element outer, final int position, final Header.HeaderStyle style) {
        // item and imageSet are created once per addHeader call, so each header element name gets
        // its own item.
        final HeaderItem item = new HeaderItem();
        final ImageResourceSet imageSet = new ImageResourceSet();

        // Among several handler elements the first wins, while handlerandroid always overwrites,
        // so the Android value wins whichever comes first. link and linkandroid follow the same
        // rule.
        outer.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                if (headerHandlerName == null) {
                    headerHandlerName = text;
                }
            }
        });
        outer.getChild("link").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                if (headerLinkUrl == null) {
                    headerLinkUrl = text;
                }
            }
        });
        outer.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                headerHandlerName = text;
            }
        });
        outer.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                headerLinkUrl = text;
            }
        });
        // Each image variant stores its URL under the IMAGE category at its own density. Bodies
        // that parse to a null URL are skipped.
        outer.getChild("image").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("TableParser", body);
                if (url != null) {
                    imageSet.setUrl(ImageResourceSet.ImageDensity.NONE, ImageResourceSet.ImageCategory.IMAGE, url);
                }
            }
        });
        outer.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("TableParser", body);
                if (url != null) {
                    imageSet.setUrl(ImageResourceSet.ImageDensity.DOUBLE, ImageResourceSet.ImageCategory.IMAGE, url);
                }
            }
        });
        outer.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("TableParser", body);
                if (url != null) {
                    imageSet.setUrl(ImageResourceSet.ImageDensity.IPAD, ImageResourceSet.ImageCategory.IMAGE, url);
                }
            }
        });
        outer.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("TableParser", body);
                if (url != null) {
                    imageSet.setUrl(ImageResourceSet.ImageDensity.IPADDOUBLE, ImageResourceSet.ImageCategory.IMAGE, url);
                }
            }
        });
        // An empty title still counts as a change, so the item is still added.
        outer.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.title = body;
                hasPendingChanges = true;
            }
        });
        outer.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.subtitle = body;
                hasPendingChanges = true;
            }
        });
        // At the end of each header element, a non-empty handler name becomes the item's
        // navigation handler, even if headerLinkUrl is null. The Header is created on first use
        // with this element's style, so a later element of another style adds items but keeps the
        // first style. A link with no handler, title, subtitle or image adds nothing.
        outer.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                if (StringUtils.isNotEmpty(headerHandlerName)) {
                    item.setNavigationHandler(NavigationHandler.CreateHandler(headerHandlerName, headerLinkUrl));
                    hasPendingChanges = true;
                }
                if (imageSet.isNotEmpty()) {
                    item.imageResourceSet = imageSet;
                    hasPendingChanges = true;
                }
                if (hasPendingChanges) {
                    if (parent.header == null) {
                        parent.header = new Header();
                        parent.header.setStyle(style);
                    }
                    // Banner and first featured both use slot 0, and second featured uses slot 1.
                    parent.header.addItem(item, position);
                }
                // Resetting here keeps one header element's handler or link from leaking into the
                // next.
                hasPendingChanges = false;
                headerHandlerName = null;
                headerLinkUrl = null;
            }
        });
    }

    /**
     * Resets the parser state and clears any in-progress parsed values.
     */
    protected void resetState() {
        // Clears only the row-level fields after each row. It leaves the header fields, the reused
        // row and the image set alone; the row end listener clears those last two itself. An
        // override that skips super lets these values leak into the next row.
        handlerName = null;
        linkUrl = null;
        rowTitle = null;
        shortUrl = null;
    }

    /**
     * After parsing a table row, applies the name of the row to the table row.
     *
     * @param row the row to which to apply the name.
     */
    protected void applyRowName(TableRow row) {
        // A non-empty rowTitle overwrites any name set by the name, nameandroid or title
        // listeners.
        if (StringUtils.isNotEmpty(rowTitle)) {
            row.setName(rowTitle);
        }
    }

    /**
     * After parsing a table row, applies the image resource set to the row
     *
     * @param row      the row to which to apply the image resource set.
     * @param imageSet the image resource set with information from the table xml.
     */
    protected void applyRowThumbnail(TableRow row, ImageResourceSet imageSet) {
        // An IMAGE URL is preferred, and the ICON URL is used only when there is no IMAGE URL.
        // When neither exists, null is set.
        URL thumbUrl = imageSet.getUrl(ImageResourceSet.ImageCategory.IMAGE);
        if (thumbUrl == null) {
            thumbUrl = imageSet.getUrl(ImageResourceSet.ImageCategory.ICON);
        }
        row.setThumbnailUrl(thumbUrl);
    }

    /**
     * Expects handler to be a TableHandler; any other type fails the cast with ClassCastException
     * before parsing. The row, list and image set are new for each call.
     */
    @Override
    public void parse(String xml, ActionHandler handler) {
        final TableHandler tableHandler = (TableHandler) handler;
        final TableRow row = new TableRow();
        final ArrayList<TableRow> rows = new ArrayList<TableRow>();
        final ImageResourceSet imageSet = new ImageResourceSet();

        // Turns on the XML fallback for the indicator aspect ratio only for the Rows style, and
        // this is decided before parsing.
        tableHandler.displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio = tableHandler.displayOptions.style == DisplayOptions.Style.Rows;

        RootElement outer = new RootElement("data");
        Element headerElement = outer.getChild("header");
        // requireChild makes table mandatory, so a document lacking it fails inside Xml.parse and
        // reaches the catch below. header is optional.
        Element tableElement = outer.requireChild("table");
        Element rowElement = tableElement.getChild("row");

        // The listeners must be attached before Xml.parse runs; they fire as the SAX stream
        // reaches each element.
        parseTable(tableHandler, row, rows, imageSet, headerElement, tableElement, rowElement);

        try {
            Xml.parse(xml, outer.getContentHandler());
            Log.i("TableParser", "Parsed");
        } catch (Exception e) {
            Log.e("TableParser", "Unable to parse Table XML", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The core work of parsing an XML string into a table.
     */
    protected void parseTable(final TableHandler tableHandler, final TableRow row, final List<TableRow> rows,
                              final ImageResourceSet imageSet, Element headerElement, Element tableElement, Element rowElement) {
        // Header and table titles are copied as they are, with no empty check, and a later element
        // of the same name overwrites them.
        headerElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                tableHandler.headerTitle = body;
            }
        });
        headerElement.getChild("tabletitle").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                tableHandler.tableTitle = body;
            }
        });
        Element tablesettingsElement = tableElement.getChild("tablesettings");
        if (tablesettingsElement != null) {
            tablesettingsElement.getChild("grid-titleposition").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String text) {
                    // Missing or empty text and "below" give Below, and "overlay" gives Overlay.
                    // Any other value, such as "none" or "Below" (case matters), gives None.
                    if (!StringUtils.isNotEmpty(text) || text.equals("below")) {
                        tableHandler.displayOptions.itemOptions.textPosition = ItemDisplayOptions.TextPosition.Below;
                    } else if (text.equals("overlay")) {
                        tableHandler.displayOptions.itemOptions.textPosition = ItemDisplayOptions.TextPosition.Overlay;
                    } else {
                        tableHandler.displayOptions.itemOptions.textPosition = ItemDisplayOptions.TextPosition.None;
                    }
                }
            });
        }
        // All three header elements get the same set of listeners, each with a different slot and
        // style.
        addHeader(tableHandler, headerElement.getChild("banner"), 0, Header.HeaderStyle.BANNER);
        addHeader(tableHandler, headerElement.getChild("firstfeatured"), 0, Header.HeaderStyle.FEATURED);
        addHeader(tableHandler, headerElement.getChild("secondfeatured"), 1, Header.HeaderStyle.FEATURED);

        // Name order example: name A then nameandroid B gives B. The reverse order also gives B,
        // because name only fills an empty name.
        rowElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (!StringUtils.isNotEmpty(row.getName())) {
                    row.setName(StringUtils.parseText("TableParser", body));
                }
            }
        });
        rowElement.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                row.setName(StringUtils.parseText("TableParser", body));
            }
        });
        // title sets the name whenever rowTitle is empty, overwriting any earlier name:
        // nameandroid B followed by title C gives C.
        rowElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (!StringUtils.isNotEmpty(rowTitle)) {
                    row.setName(StringUtils.parseText("TableParser", body));
                }
            }
        });
        rowElement.getChild("alternative").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                row.setAlternative(StringUtils.parseText("TableParser", body));
            }
        });
        rowElement.getChild("position").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Parse and save the position of this Table row.
                row.setPosition(body);
            }
        });
        // The parsed date is stored as returned. bindRowIndicator offers a DATE indicator only
        // when it is non-null.
        rowElement.getChild("date").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                Date date = StringUtils.parseDate("TableParser", body);
                row.setDate(date);
            }
        });
        // The icon variants fill the ICON category per density in the shared image set.
        // applyRowThumbnail falls back to them only when there is no IMAGE URL.
        rowElement.getChild("icon").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("TableParser", body);

                imageSet.setUrl(ImageResourceSet.ImageDensity.NONE, ImageResourceSet.ImageCategory.ICON, url);
            }
        });
        rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "icon").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("TableParser", body);
                imageSet.setUrl(ImageResourceSet.ImageDensity.DOUBLE, ImageResourceSet.ImageCategory.ICON, url);
            }
        });
        rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "icon").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("TableParser", body);
                imageSet.setUrl(ImageResourceSet.ImageDensity.IPAD, ImageResourceSet.ImageCategory.ICON, url);
            }
        });
        rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "icon").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("TableParser", body);
                imageSet.setUrl(ImageResourceSet.ImageDensity.IPADDOUBLE, ImageResourceSet.ImageCategory.ICON, url);
            }
        });
        // The image variants fill the IMAGE category per density in the same shared set.
        rowElement.getChild("image").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("TableParser", body);

                imageSet.setUrl(ImageResourceSet.ImageDensity.NONE, ImageResourceSet.ImageCategory.IMAGE, url);
            }
        });
        rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("TableParser", body);
                imageSet.setUrl(ImageResourceSet.ImageDensity.DOUBLE, ImageResourceSet.ImageCategory.IMAGE, url);
            }
        });
        rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("TableParser", body);
                imageSet.setUrl(ImageResourceSet.ImageDensity.IPAD, ImageResourceSet.ImageCategory.IMAGE, url);
            }
        });
        rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("TableParser", body);
                imageSet.setUrl(ImageResourceSet.ImageDensity.IPADDOUBLE, ImageResourceSet.ImageCategory.IMAGE, url);
            }
        });
        // The first handler wins and handlerandroid always overwrites; link and linkandroid below
        // follow the same rule. short_url always keeps the last value.
        rowElement.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (handlerName == null) {
                    handlerName = body;
                }
            }
        });
        rowElement.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                handlerName = body;
            }
        });
        rowElement.getChild("link").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (linkUrl == null) {
                    linkUrl = body;
                }
            }
        });
        rowElement.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                linkUrl = body;
            }
        });
        rowElement.getChild("short_url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                shortUrl = body;
            }
        });
        // The order at row end matters. The handler is built first, then the name and thumbnail,
        // then a copy is appended, and only after that is the state reset for the next row.
        rowElement.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // A link without a handler name creates no handler. When CreateHandler returns
                // null, the row gets no handler from this element.
                if (handlerName != null) {
                    NavigationHandler rowHandler = NavigationHandler.CreateHandler(handlerName, linkUrl);
                    if (rowHandler != null) {
                        rowHandler.setShortUrl(shortUrl);
                        row.setHandler(rowHandler);
                    }
                }

                // Both hooks run after every child of the row has been read, so they see the final
                // values.
                applyRowName(row);

                applyRowThumbnail(row, imageSet);

                // The same TableRow object is reused for every row, so a copy must be stored.
                // Adding row itself would make every entry the same object, which reuse then
                // wipes.
                rows.add(row.copy());

                // Clearing the fields, the image set and the row keeps one row's values out of the
                // next.
                resetState();
                imageSet.clear();
                row.reuse();
            }
        });
        // Publishes the list once the table ends; a table with no rows yields an empty list.
        tableElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                tableHandler.tableRows = rows;
            }
        });
    }
}
