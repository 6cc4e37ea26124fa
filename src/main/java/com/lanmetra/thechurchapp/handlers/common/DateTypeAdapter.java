/*
 * Converts Date values to and from ISO 8601 strings in Gson JSON. A null date is written as JSON
 * null, and JSON null is read back as null. FACTORY hands Gson this adapter for Date types and
 * returns null for every other type; registering the factory on a GsonBuilder, as
 * ResourceRequestData does, makes every Date field use this format.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Reads and writes dates as ISO 8601 strings.
 */
public final class DateTypeAdapter extends TypeAdapter<Date> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null for non-Date types tells Gson this factory does not handle them, so
            // Gson asks its other factories.
            return Date.class.isAssignableFrom(type.getRawType()) ? (TypeAdapter<T>) new DateTypeAdapter(gson, type) : null;
        }
    };

    public DateTypeAdapter(Gson gson, TypeToken<?> type) {
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        // JSON null has to be consumed with nextNull, or the reader stays on the token and the
        // next read fails.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        final String value = in.nextString();
        try {
            // Parses from the start of the string. Text that is not ISO 8601 surfaces as
            // JsonSyntaxException carrying the text, so callers see a Gson error rather than a
            // ParseException.
            return ISO8601Utils.parse(value, new ParsePosition(0));
        } catch (ParseException e) {
            throw new JsonSyntaxException("Unable to parse date: " + value, e);
        }
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value != null) {
            out.value(ISO8601Utils.format(value));
        } else {
            out.nullValue();
        }
    }
}
