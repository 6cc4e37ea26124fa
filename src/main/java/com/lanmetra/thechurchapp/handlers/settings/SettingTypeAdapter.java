/*
 * Reads and writes Setting objects with Gson, picking the concrete subclass from the object's
 * "type" string. The factory gives an adapter for Setting and every subclass. On read, the whole
 * object is buffered into a JsonObject, an instance of the chosen class decides which class and
 * builder to use, and the object is re-parsed with that setting's own base builder before its
 * saved value is applied. On write, the setting serializes itself through its own builder using
 * its runtime class.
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
import com.lanmetra.util.StringUtils;

import java.io.IOException;

/**
 * A type adapter for Setting and its subclasses.
 * The concrete subclass is chosen from the 'type' field of the json object.
 */
public class SettingTypeAdapter extends TypeAdapter<Setting>
{
    // ***************************************************************
    // Data model
    // ***************************************************************


    private final Gson gson;
    /**
     * Returning null for non-Setting types lets Gson fall through to its other adapters.
     */
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory()
    {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
        {
            if (!Setting.class.isAssignableFrom(type.getRawType())) return null;
            // The type token is passed in, but the constructor keeps only the Gson instance.
            return (TypeAdapter<T>)new SettingTypeAdapter(gson, type);
        }
    };


    // ***************************************************************
    // Lifecycle
    // ***************************************************************


    public SettingTypeAdapter(Gson gson, TypeToken<?> type)
    {
        this.gson = gson;
    }


    // ***************************************************************
    // Private methods
    // ***************************************************************


    private Setting createSettingForType(String type)
    {
        Setting setting;
        // A missing type is treated as "bool"; "string" gives a StringSetting and any other value
        // gives a plain Setting.
        if (type == null || type.equals("bool"))
        {
            setting = new BooleanSetting();
        }
        else if (type.equals("string"))
        {
            setting = new StringSetting();
        }
        else
        {
            setting = new Setting();
        }
        return setting;
    }


    // ***************************************************************
    // Overrides
    // ***************************************************************


    @Override
    public Setting read(final JsonReader reader) throws IOException
    {
        if (reader.peek() == JsonToken.NULL) {
            // Consumes the null token so the reader moves on past it.
            reader.nextNull();
            return null;
        }

        // Buffering the object lets "type" be read first no matter where it appears among the
        // keys.
        JsonObject obj = gson.getAdapter(JsonObject.class).read(reader);
        String type = StringUtils.getString(obj, "type");
        Setting setting = createSettingForType(type);
        if (setting != null)
        {
            // The instance created above only selects the class and the builder; fromJson builds a
            // new object of that class from the buffered JSON and replaces it.
            setting = setting.createBaseGsonBuilder().create().fromJson(obj, setting.getClass());
            // Runs after the fields are filled, so the saved value is applied to the parsed
            // object.
            setting.applySavedValue();
        }
        return setting;
    }

    @Override
    public void write(JsonWriter writer, Setting setting) throws IOException
    {
        if (setting == null)
        {
            writer.nullValue();
            return;
        }

        // Passing the runtime class makes the subclass's own fields get written, not just those
        // declared on Setting.
        setting.createGsonBuilder().create().toJson(setting, setting.getClass(), writer);
    }

}
