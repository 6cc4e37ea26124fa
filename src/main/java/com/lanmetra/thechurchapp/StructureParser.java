/*
 * Turns a structure XML document of tab elements into navigation items and stores them on the
 * ApplicationStructure passed as the handler. Android's SAX element listeners collect each tab's
 * text children into a reused NavigationItem and three instance fields. When a tab closes, its
 * handler is built from the collected handler name and url and attached, and a copy of the item is
 * kept. Everything is then reset for the next tab.
 */
package com.lanmetra.thechurchapp;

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
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the XML app structure into the root tab items of an {@link ApplicationStructure}.
 */
public class StructureParser implements Parser {

    private String handlerName = null;
    private String url = null;
    private String shortUrl = null;

    @Override
    public void parse(String xml, ActionHandler handler) {
        // The handler must be an ApplicationStructure; any other ActionHandler fails here with a
        // ClassCastException.
        final ApplicationStructure structure = (ApplicationStructure) handler;
        final NavigationItem tab = new NavigationItem(false);
        final List<NavigationItem> tabs = new ArrayList<>();

        RootElement root = new RootElement("structure");
        // requireChild marks tab, and under it name and handler, as mandatory, so the SAX
        // framework rejects a document missing them; getChild elements are optional.
        Element tabElem = root.requireChild("tab");

        tabElem.requireChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                tab.setName(StringUtils.sanitize("StructureParser", name));
            }
        });

        tabElem.getChild("icon").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String icon) {
                tab.icon = icon;
            }
        });

        tabElem.requireChild("handler").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                // handlerandroid wins regardless of order. With handler A and handlerandroid B, B
                // is kept both when A comes first (it is overwritten) and when A comes second (it
                // is ignored because the field is already set).
                if (handlerName == null) {
                    handlerName = name;
                }
            }
        });

        tabElem.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                handlerName = name;
            }
        });

        tabElem.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String url) {
                StructureParser.this.url = url;
            }
        });

        tabElem.getChild("short_url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String shortUrl) {
                StructureParser.this.shortUrl = shortUrl;
            }
        });

        tabElem.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // A tab whose handler cannot be created is left out of the list, but its collected
                // values are still cleared below.
                NavigationHandler tabHandler = NavigationHandler.CreateHandler(handlerName, url);

                if (tabHandler != null) {
                    if (shortUrl != null) {
                        tabHandler.setShortUrl(shortUrl);
                    }

                    tab.setNavigationHandler(tabHandler);
                    // A copy is stored because the same tab object is refilled for every tab
                    // element.
                    tabs.add(tab.copy());
                }
                tab.reuse();

                handlerName = null;
                url = null;
                shortUrl = null;
            }
        });

        try {
            Xml.parse(xml, root.getContentHandler());
            Log.i("StructureParser", "Parsed");
        } catch (Exception e) {
            // Any parse error, including a missing required element, is rethrown unchecked, and
            // navigationItems is then left unchanged.
            throw new RuntimeException(e);
        }

        structure.navigationItems = tabs;
    }
}
