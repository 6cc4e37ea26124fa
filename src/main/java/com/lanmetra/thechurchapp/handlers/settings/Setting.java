/*
 * Holds one setting read from JSON, where only @Expose fields take part, plus an app key that is
 * set in code. getValue gives the stored value if there is one and otherwise the default.
 * applySavedValue and saveValue mirror the value into the default shared preferences under a key
 * built from the app key, the feature type and the sapid, so appKey should be set before either is
 * called.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * A single user setting with a default value and an optional value saved on the device.
 */
public class Setting
{
    // ***************************************************************
    // Data model
    // ***************************************************************


    @Expose public FeatureType featureType;
    /**
     * Read from JSON name "sapid", and also part of the preference key.
     */
    @Expose @SerializedName("sapid") public String sapId;
    @Expose public JsonElement defaultValue;
    @Expose public JsonElement value;

    /**
     * Not exposed, so it never goes to or from JSON; code must set it, and it scopes the
     * preference key per app.
     */
    public String appKey;


    public enum FeatureType
    {
        @SerializedName("master") MASTER,
        @SerializedName("notificationsChannel") NOTIFICATIONS_CHANNEL,
        @SerializedName("appUser") APP_USER
    }


    // ***************************************************************
    // Private methods
    // ***************************************************************


    private String getPreferenceKey()
    {
        // Gives setting_<appKey>_<featureType>_<sapId>, with the enum printing its constant name,
        // for example setting_a1_MASTER_x7; null parts print as "null".
        return String.format("setting_%s_%s_%s", appKey, featureType, sapId);
    }


    // ***************************************************************
    // Public methods
    // ***************************************************************


    public GsonBuilder createBaseGsonBuilder()
    {
        // Only fields marked @Expose are serialized, which keeps appKey out of the JSON.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }

    public GsonBuilder createGsonBuilder()
    {
        return createBaseGsonBuilder();
    }

    public JsonElement getValue()
    {
        return (value != null) ? value : defaultValue;
    }

    public void applySavedValue()
    {
        String saved = TheChurchApp.getDefaultPreferences().getString(getPreferenceKey(), null);
        // The saved text is the JSON written by saveValue, so it parses back to the same kind of
        // element; when nothing was saved, the value loaded from JSON stays.
        if (saved != null) value = JsonParser.parseString(saved);
    }

    public void saveValue()
    {
        SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
        // A null value removes the key, so getValue falls back to the default after the next load.
        if (value != null) editor.putString(getPreferenceKey(), value.toString());
        else editor.remove(getPreferenceKey());
        // commit writes synchronously on the calling thread; its success flag is ignored.
        editor.commit();
    }

}
