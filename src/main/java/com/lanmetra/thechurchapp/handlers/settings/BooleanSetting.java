/*
 * Wraps a Setting whose stored and default values are JSON boolean primitives, converting between
 * them and plain booleans. The copy rebuilds each JsonPrimitive from its boolean instead of
 * sharing the element, and deserialization uses the parent's Gson builder extended with the
 * boolean type adapter.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;

public class BooleanSetting extends Setting
{


    // ***************************************************************
    // Lifecycle
    // ***************************************************************


    public BooleanSetting()
    {

    }

    public BooleanSetting(boolean defaultValue)
    {
        this.defaultValue = new JsonPrimitive(new Boolean(defaultValue));
    }


    // ***************************************************************
    // Public methods
    // ***************************************************************


    public BooleanSetting copy()
    {
        BooleanSetting c = new BooleanSetting();
        c.featureType = featureType;
        c.sapId = sapId;
        // A null default or value stays null in the copy; only present ones are rebuilt from their
        // boolean.
        if (defaultValue != null) c.defaultValue = new JsonPrimitive(new Boolean(defaultValue.getAsBoolean()));
        if (value != null) c.value = new JsonPrimitive(new Boolean(value.getAsBoolean()));
        return c;
    }


    // ***************************************************************
    // Overrides
    // ***************************************************************


    @Override
    public GsonBuilder createBaseGsonBuilder()
    {
        // Layers the boolean adapter factory on top of whatever the parent builder already
        // registers.
        return super.createBaseGsonBuilder().registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY);
    }


    public boolean getBooleanValue()
    {
        JsonElement val = getValue();
        // A null or non-primitive value, such as an object or array, reads as false instead of
        // throwing.
        return val != null && val.isJsonPrimitive() && val.getAsBoolean();
    }


    public void setBooleanValue(boolean b)
    {
        value = new JsonPrimitive(new Boolean(b));
    }

}
