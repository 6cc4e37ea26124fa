/*
 * Builds a Field from a small XML fragment using Android's SAX element listeners. canParse screens
 * the raw string first. registerFields then rebuilds the root element and attaches end-of-text
 * listeners that write into the inherited field object. parseXml drives the SAX parse, and the
 * listeners fill that object as each tag closes. Subclasses extend the listener set and override
 * createField to produce their own field type.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

public class FieldParser<T extends Field> extends IFieldParser<T> {
    private static final String FIELD = "field";
    private static final String TAG = "FieldParser";
    private static final String LABEL = "label";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    protected RootElement root = new RootElement(FIELD);

    private EndTextElementListener getNameListener(final T item) {
        return new EndTextElementListener() {
            public void end(String name) {
                item.name = name;
            }
        };
    }

    private EndTextElementListener getValueListener(final T item) {
        return new EndTextElementListener() {
            public void end(String value) {
                item.value = value;
            }
        };
    }

    /**
     * Only a cheap string test: "<field><value>x</value></field>" passes, but leading whitespace
     * or attributes on the field tag make it fail.
     */
    @Override
    public Boolean canParse(String xml) {
        Boolean result = false;
        result = xml.startsWith("<" + FIELD + ">");
        result = result && xml.contains("<" + VALUE + ">");

        return result;
    }

    protected T createField() {
        //noinspection unchecked
        return (T) new Field();
    }

    /**
     * Any parse exception is logged and swallowed, so the field keeps whatever listeners had
     * already written before the failure.
     */
    protected void parseXml(String xml) {
        try {
            Xml.parse(xml, root.getContentHandler());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    protected void registerEndTextElementListener(String xmlTag, EndTextElementListener listener) {
        registerEndTextElementListener(root, xmlTag, listener);
    }

    /**
     * A fresh RootElement discards every listener bound earlier, so each call binds only to the
     * current field; subclasses must add their tags after calling this. Both name and label text
     * end up in the field's name.
     */
    protected void registerFields() {
        root = new RootElement(FIELD);
        registerEndTextElementListener(NAME, getNameListener(field));
        registerEndTextElementListener(LABEL, getNameListener(field));
        registerEndTextElementListener(VALUE, getValueListener(field));
    }

    /**
     * getChild creates or returns the child element, so repeated registrations for one tag replace
     * the earlier listener.
     */
    protected void registerEndTextElementListener(Element element, String xmlTag, EndTextElementListener listener) {
        Element child = element.getChild(xmlTag);
        child.setEndTextElementListener(listener);
    }

    public String getIdentity() {
        return TAG;
    }
}
