package com.lanmetra.thechurchapp;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Stand-in for Android's Expat-backed SAX parsing under Robolectric, which has no native Expat: the JDK's
 * namespace-aware SAX parser drives the same ContentHandler.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (IOException | ParserConfigurationException e) {
            throw new AssertionError(e);
        }
    }
}
