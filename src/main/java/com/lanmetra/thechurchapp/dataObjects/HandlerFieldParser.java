/*
 * Extends the field parser with the handler and link tags, producing HandlerField objects.
 * canParse adds a check for a handler tag, and isHandler lets subclasses test for a specific
 * handler type. registerFields first lets the base class rebuild the root and bind name, label and
 * value. It then adds the handler and link listeners, which call the field's setters so its
 * navigation item can be built.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.sax.EndTextElementListener;

import java.util.regex.Pattern;

public class HandlerFieldParser<T extends HandlerField> extends FieldParser<T> {
    private static final String HANDLER = "handler";
    private static final String LINK = "link";
    private static final String TAG = "HandlerFieldParser";

    private EndTextElementListener getHandlerListener(final T item) {
        return new EndTextElementListener() {
            public void end(String handler) {
                item.setHandler(handler);
            }
        };
    }

    private EndTextElementListener getLinkListener(final T item) {
        return new EndTextElementListener() {
            public void end(String link) {
                item.setLink(link);
            }
        };
    }

    @Override
    public Boolean canParse(String xml) {
        Boolean result = super.canParse(xml);
        result =
                result &&
                xml.contains("<" + HANDLER + ">");
        return result;
    }

    /**
     * Example: type "web" builds the pattern <handler>web</handler>, which case-insensitively
     * finds <handler>Web</handler> anywhere in the XML; whitespace inside the tag prevents a
     * match.
     */
    protected Boolean isHandler(String xml, String type){
        String pattern = String.format("<%s>%s</%s>", HANDLER, type, HANDLER);
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

        boolean result = p.matcher(xml).find();
        return result;
    }

    protected void parseXml(String xml){
        super.parseXml(xml);
    }

    protected void registerFields(){
        // Must run first, because the base call replaces the root element and would drop any
        // listeners registered before it.
        super.registerFields();
        registerEndTextElementListener(HANDLER, getHandlerListener((T)field));
        registerEndTextElementListener(LINK, getLinkListener((T)field));

    }

    protected T createField(){
        return (T)new HandlerField();
    }

    public String getIdentity(){
        return TAG;
    }
}
