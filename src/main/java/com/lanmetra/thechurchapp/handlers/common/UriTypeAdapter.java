/*
 * Gson adapter that stores android.net.Uri values as JSON strings. The factory hands it out for
 * Uri and its subclasses and returns null for any other type, so Gson tries its other adapters.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public final class UriTypeAdapter extends TypeAdapter<Uri> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            return Uri.class.isAssignableFrom(type.getRawType()) ? (TypeAdapter<T>) new UriTypeAdapter(gson, type) :
                    null;
        }
    };

    public UriTypeAdapter(Gson gson, TypeToken<?> type) {
    }

    @Override
    public Uri read(JsonReader in) throws IOException {
        // A JSON null must be consumed with nextNull before returning, or the reader stays on that
        // token.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // The string is turned into a Uri by StringUtils.parseUri.
        return StringUtils.parseUri("UrlTypeAdapter", in.nextString());
    }

    @Override
    public void write(JsonWriter out, Uri value) throws IOException {
        // A null Uri is written as JSON null, so a missing value stays missing on the next read.
        if (value != null) {
            out.value(value.toString());
        } else {
            out.nullValue();
        }
    }
}
