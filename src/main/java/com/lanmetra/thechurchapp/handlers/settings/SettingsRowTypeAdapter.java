/*
 * Deserializes SettingsRow objects by buffering the incoming JSON into a tree, binding it with a
 * Gson built from the row's own base builder, then calling commonSetup on the result. The static
 * factory plugs this adapter into Gson for SettingsRow and its subclasses.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class SettingsRowTypeAdapter extends TypeAdapter<SettingsRow>
{

    // ***************************************************************
    // Data model
    // ***************************************************************


    private final Gson gson;
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory()
    {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
        {
            // Returning null tells Gson this factory does not handle the type, so it tries its
            // other factories.
            if (!SettingsRow.class.isAssignableFrom(type.getRawType())) return null;
            return (TypeAdapter<T>)new SettingsRowTypeAdapter(gson, type);
        }
    };


    // ***************************************************************
    // Lifecycle
    // ***************************************************************


    public SettingsRowTypeAdapter(Gson gson, TypeToken<?> type)
    {
        this.gson = gson;
    }


    // ***************************************************************
    // Public methods
    // ***************************************************************


    @Override
    public SettingsRow read(final JsonReader reader) throws IOException
    {
        // The JSON null is consumed so the reader stays in step, and it yields a null row with no
        // setup.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        JsonObject obj = gson.getAdapter(JsonObject.class).read(reader);
        // Binding uses a freshly built Gson rather than the injected one, so a Gson that has
        // FACTORY registered is not asked for SettingsRow again from inside this adapter.
        SettingsRow settingsRow = new SettingsRow().createBaseGsonBuilder().create().fromJson(obj, SettingsRow.class);
        // Runs after the fields have been bound from the JSON object.
        settingsRow.commonSetup();
        return settingsRow;
    }

    @Override
    public void write(JsonWriter writer, SettingsRow settingsRow)
    {

    }

}
