/*
 * Fills an AppDetailHandler from app detail XML using android.sax listeners. Header values go
 * straight onto the handler, and content values go into a new AppDetailInfo. After the SAX pass,
 * OtherFieldsParser reads the other fields from the same XML, and only then is the info attached
 * to the handler.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.OtherFieldsParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

/**
 * Parses the app detail XML (header title and theme; content texts, image, app key and other fields).
 */
public class AppDetailParser implements Parser {
    private static final String TAG = "AppDetailParser";

    @Override
    public void parse(String data, ActionHandler handler) {
        // The handler must be an AppDetailHandler, and any other type throws ClassCastException.
        final AppDetailHandler appDetailHandler = (AppDetailHandler) handler;
        final AppDetailInfo app = new AppDetailInfo();

        RootElement root = new RootElement("data");
        Element header = root.getChild("header");
        // content is a required child, so XML without it fails the parse, while header may be
        // missing.
        Element content = root.requireChild("content");

        header.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                appDetailHandler.title = StringUtils.parseText(TAG, body);
            }
        });

        header.getChild("theme").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                appDetailHandler.theme = StringUtils.parseText(TAG, body);
            }
        });

        content.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                app.title = StringUtils.parseText(TAG, body);
            }
        });

        content.getChild("image").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                app.imageUrl = StringUtils.parseText(TAG, body);
            }
        });

        content.getChild("appkey").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                app.appKey = StringUtils.parseText(TAG, body);
            }
        });

        content.getChild("description").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                app.description = StringUtils.parseText(TAG, body);
            }
        });

        // Each non-blank alternatetext element is appended in document order, and blank ones are
        // skipped.
        content.getChild("alternatetext").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (StringUtils.hasText(body)) {
                    app.alternateTexts.add(StringUtils.parseText(TAG, body));
                }
            }
        });

        content.getChild("iconprerendered").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                String value = body.trim();
                // After trimming, only "true" in any letter case or "1" counts as true. For
                // example, "yes" or an empty element gives false.
                appDetailHandler.iconPreRendered = "true".equalsIgnoreCase(value) || "1".equals(value);
            }
        });

        // If parsing fails, the header title and theme may already be set on the handler, but app
        // is not, because it is assigned after this block.
        try {
            Xml.parse(data, root.getContentHandler());
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse app detail XML", e);
            // Rethrown unchecked, so the caller gets the failure rather than a handler without app
            // info.
            throw new RuntimeException(e);
        }

        app.otherFields = OtherFieldsParser.getOtherFields(data);
        appDetailHandler.app = app;
    }
}
