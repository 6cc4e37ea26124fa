/*
 * Holds the text, link and HTML to be shared and turns them into an ACTION_SEND intent. serialize
 * and deserialize convert this object to and from a small XML document, URL-encoding each field.
 * The getters return "" instead of null, so a null field serializes as an empty element and reads
 * back as "". hasContent looks only at body and url, so HTML alone does not count as shareable
 * content.
 */
package com.lanmetra.util;

import android.content.Intent;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Content to share (body, url and html body), serializable to and from XML.
 */
public class SharingData {

    private String body;
    private String url;
    private String htmlBody;

    public SharingData(String body, String url, String htmlBody) {
        this.body = body;
        this.url = url;
        this.htmlBody = htmlBody;
    }

    public SharingData() {
        this.body = null;
        this.url = null;
        this.htmlBody = null;
    }

    /**
     * Each listener decodes its element's text into the matching field. Elements that are missing
     * leave their field null, and any parse error returns null instead of a partial object.
     */
    public static SharingData deserialize(String xmlString) {
        final SharingData sharingData = new SharingData();
        RootElement root = new RootElement("sharingData");

        Element defaultBodyElement = root.getChild("defaultBody");
        defaultBodyElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(String defaultBody) {
                // Undoes the encoding applied by serialize, for example "a+b%26c" back to "a b&c".
                sharingData.setDefaultBody(URLDecoder.decode(defaultBody));
            }
        });
        Element defaultUrlElement = root.getChild("defaultUrl");
        defaultUrlElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(String defaultUrl) {
                sharingData.setDefaultUrl(URLDecoder.decode(defaultUrl));
            }
        });
        Element htmlBodyElement = root.getChild("htmlBody");
        htmlBodyElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(String htmlBody) {
                sharingData.setHtmlBody(URLDecoder.decode(htmlBody));
            }
        });

        try {
            Xml.parse(xmlString, root.getContentHandler());
        } catch (Exception e) {
            Log.d("SharingData", "Deserialize Error: " + e);
            return null;
        }

        return sharingData;
    }

    /**
     * Each field is URL-encoded, so characters such as < and & cannot break the XML: "a b&c" is
     * written as "a+b%26c".
     */
    public static String serialize(SharingData sharingData) {

        String _elmSharingData = "sharingData";
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<").append(_elmSharingData).append(">");

        // default body
        sb.append("<defaultBody>").append(URLEncoder.encode(sharingData.getDefaultBody())).append("</defaultBody>");
        // default url
        sb.append("<defaultUrl>").append(URLEncoder.encode(sharingData.getDefaultUrl())).append("</defaultUrl>");
        // html body
        sb.append("<htmlBody>").append(URLEncoder.encode(sharingData.getHtmlBody())).append("</htmlBody>");

        sb.append("</").append(_elmSharingData).append(">");

        return sb.toString();
    }

    public String getDefaultBody() {
        return body != null ? body : "";
    }

    public Intent createShareIntent(){

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String shareMessage = null;
        boolean bodyNotEmpty = StringUtils.isNotEmpty(body);
        boolean urlNotEmpty = StringUtils.isNotEmpty(url);

        // Body and url are joined with a space when both are present, for example body "Hi" and
        // url "u" give "Hi u"; if only one is present it is used alone. With neither, no text
        // extra is added.
        if(bodyNotEmpty&&urlNotEmpty)
            shareMessage = String.format("%s %s",body, url);
        else if(bodyNotEmpty)
            shareMessage = body;
        else if(urlNotEmpty)
            shareMessage = url;

        emailIntent.setType("text/plain");
        if (shareMessage != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);

        // HTML is added as its own extra, independent of the plain-text message.
        if(StringUtils.isNotEmpty(htmlBody))
            emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);

        return emailIntent;
    }

    public String getDefaultUrl() {
        return url != null ? url : "";
    }

    public String getHtmlBody() {
        return htmlBody != null ? htmlBody : "";
    }

    /**
     * HTML alone does not count; addKebabMenuItems skips rows for which this is false.
     */
    public boolean hasContent() {
        return StringUtils.isNotEmpty(body) || StringUtils.isNotEmpty(url);
    }

    /**
     * DEFAULT_SHARE sets url from the feed source along with the body. HTML_SHARE sets only
     * htmlBody. Any other style changes nothing.
     */
    public void applyFromHandler(ShareHandler h) {
        if(h.getStyle() == ShareHandler.ShareStyle.DEFAULT_SHARE) {
            this.url = h.getFeedSource();
            this.body = h.body;
        } else if (h.getStyle() == ShareHandler.ShareStyle.HTML_SHARE) {
            this.htmlBody = h.body;
        }
    }

    public void setDefaultBody(String defaultBody) {
        this.body = defaultBody;
    }

    public void setDefaultUrl(String defaultUrl) {
        this.url = defaultUrl;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }
}
