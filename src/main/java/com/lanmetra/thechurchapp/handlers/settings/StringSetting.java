package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A setting holding a text value, edited in a text input row.
 */
public class StringSetting extends Setting
{
    public String getStringValue()
    {
        JsonElement val = getValue();
        return (val != null && val.isJsonPrimitive()) ? val.getAsString() : null;
    }

    public void setStringValue(String s)
    {
        value = new JsonPrimitive(s);
    }
}
