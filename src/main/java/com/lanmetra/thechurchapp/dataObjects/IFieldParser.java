/*
 * Template for field parsers: the final parse method creates a fresh field, lets the subclass
 * register its fields, then parses the XML into that field.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * Abstract Field for parsing
 * @param <T>
 */
abstract class IFieldParser<T extends Field>{
    protected T field;
    public final T parse(String xml){
        field = createField();
        registerFields();
        parseXml(xml);

        return field;

    }

    public abstract Boolean canParse(String xml);
    protected abstract T createField();
    protected abstract void parseXml(String xml);
    protected abstract void registerFields();
}
