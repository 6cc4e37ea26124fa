/*
 * Replaces the two parse overloads of android.util.Xml under Robolectric. Each wraps its input in
 * an InputSource and passes it to one private method, which runs a namespace-aware JDK SAX parser
 * that feeds the given handler.
 */
package com.lanmetra.thechurchapp;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Stand-in for Android's SAX parsing under Robolectric: the JVM host has no native Expat, so the feeds' XML goes
 * through the JDK's namespace-aware SAX parser, which reports the same events.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        parse(new InputSource(new StringReader(xml)), contentHandler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // Android's encoding names use underscores, such as UTF_8, while the parser expects
        // charset names such as UTF-8, so each underscore becomes a hyphen.
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, contentHandler);
    }

    private static void parse(InputSource source, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the handler receive local names and namespace URIs, which
            // namespaced feeds such as Atom need.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (IOException | javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
