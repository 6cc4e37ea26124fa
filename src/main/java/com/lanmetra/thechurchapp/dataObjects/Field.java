/*
 * Name and value pair. copy() returns a new Field filled by copyTo, which a subclass's copyTo can
 * call before copying its own fields.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * A label/value "other field" parsed from XML.
 */
public class Field {
    public String name;
    public String value;

    protected void copyTo(Field copy) {
        copy.name = name;
        copy.value = value;
    }

    public Field copy() {
        Field copy = new Field();
        copyTo(copy);
        return copy;
    }

    @Override
    public String toString() {
        return String.format("Name: %s Value: %s", name, value);
    }
}
