/*
 * Turns an XML string into a list of FieldItem objects, one for each "field" element found
 * anywhere in the document. Each field's direct child elements fill the item's title, subtitle,
 * handler name, link URI and parameters. Items with neither a title nor a subtitle are dropped. A
 * parse failure is logged and returns an empty list instead of throwing.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.util.Log;

import com.lanmetra.util.StringUtils;
import com.lanmetra.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FieldItemsParser {
    private static final String TAG = "FieldItemsParser";

    // XML Fields
    private static final String OTHER_FIELDS = "otherfields";
    private static final String FIELD = "field";
    private static final String NAME = "name";
    private static final String LABEL = "label";
    private static final String VALUE = "value";
    private static final String PARAMS = "params";
    private static final String PARAM = "param";
    private static final String HANDLER = "handler";
    private static final String LINK = "link";

    /**
     * parse other field xml
     *
     * @return a list of FieldItems, or an empty list if there was a problem
     */
    public static List<FieldItem> parse(String xml) {

        List<FieldItem> items = new ArrayList<FieldItem>();

        Document document = null;
        // If parsing throws, the method returns before the null document is ever used, so later
        // code can rely on it being set.
        try {
            document = XmlUtils.parseDocument(xml);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return items;
        }

        // for each field
        NodeList fieldElms = document.getElementsByTagName(FIELD);
        // getElementsByTagName matches field elements at any depth, not only direct children of
        // the root.
        for (int fi = 0; fi < fieldElms.getLength(); fi++) {

            NodeList childNodes = fieldElms.item(fi).getChildNodes();
            FieldItem item = new FieldItem();

            // for each child node
            for (int ci = 0; ci < childNodes.getLength(); ci++) {
                Node node = childNodes.item(ci);
                String nodeName = node.getNodeName();

                // Both name and label feed the title, so when a field has both, whichever child
                // comes later wins.
                if (NAME.equals(nodeName) || LABEL.equals(nodeName)) {
                    item.title = StringUtils.cleanString(TAG, node.getTextContent());
                } else if (VALUE.equals(nodeName)) {
                    item.subtitle = StringUtils.cleanString(TAG, node.getTextContent());
                } else if (HANDLER.equals(nodeName)) {
                    item.handlerName = StringUtils.cleanString(TAG, node.getTextContent());
                } else if (LINK.equals(nodeName)) {
                    // The link text goes through parseUri rather than cleanString, because it is
                    // stored as a URI.
                    item.uri = StringUtils.parseUri(TAG, node.getTextContent());
                } else if (PARAM.equals(nodeName)) {
                    String text = node.getTextContent();
                    if (StringUtils.isNotEmpty(text)) {
                        // Every plain param child is stored under the same key "param", so a later
                        // one replaces an earlier one.
                        item.params.put(PARAM, text);
                    }
                }
                if (PARAMS.equals(nodeName)) {
                    NodeList subnodes = node.getChildNodes();
                    // Inside params, each child's own node name becomes the key and its text
                    // becomes the value; children with empty text are skipped.
                    for (int i = 0; i < subnodes.getLength(); i++) {
                        Node subnode = subnodes.item(i);
                        String text = subnode.getTextContent();
                        if (StringUtils.isNotEmpty(text)) {
                            item.putParam(subnode.getNodeName(), subnode.getTextContent());
                        }
                    }
                }
            } // end childnode loop

            // A field that has only a handler, a link or params is discarded, because it has
            // nothing to show.
            if (item.title != null || item.subtitle != null) {
                items.add(item);
            }

        } // end field loop

        return items;
    }

}
