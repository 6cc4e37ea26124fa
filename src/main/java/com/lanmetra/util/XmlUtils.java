/*
 * Converts between XML text and DOM nodes with the default JAXP factories. parseDocument builds a
 * Document from a string, and nodeToString writes any node back out with an identity transform.
 * Parse errors propagate to the caller, while serialization errors are logged and become null.
 */
package com.lanmetra.util;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * DOM parse and serialise helpers.
 */
public class XmlUtils {

    public static Document parseDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        // Uses the factory's default settings, so it is not namespace-aware. Each call creates a
        // new factory and builder.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static String nodeToString(Node node) {
        StringWriter writer = new StringWriter();
        try {
            // An identity Transformer copies the node as it is, with default output settings.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
        } catch (TransformerException e) {
            Log.e("XmlUtils", e.toString());
            return null;
        }
        return writer.toString();
    }
}
