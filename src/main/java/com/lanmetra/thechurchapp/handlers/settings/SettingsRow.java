package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.Arrays;
import java.util.List;

/**
 * Represents a row in SettingsFragment
 */
public class SettingsRow extends TableRow
{
    // ***************************************************************
    // Data model
    // ***************************************************************


    @Expose public String sapPropertyKey; // If this row has a SAP key
    @Expose public Setting setting; // If this is an individual setting
    @Expose public List<Setting> settings; // If this is a group of settings
    @Expose public Style style = Style.NONE;


    public enum Style
    {
        NONE, // The style should be inferred/determined by this object
        @SerializedName("sectionHeader") HEADER, // The row should be styled as a header
        INFO, // A row for a SAP property
        NAVIGATION, // Clicking on this item navigates somewhere
        SWITCH, // This item should have a switch
        TEXT_INPUT // This item should have a text input
    }


    // ***************************************************************
    // Lifecycle
    // ***************************************************************


    public SettingsRow()
    {

    }

    public SettingsRow(Setting setting)
    {
        this.setting = setting;
        commonSetup();
    }


    // ***************************************************************
    // Public methods
    // ***************************************************************


    public void commonSetup()
    {
        initSettings();
        initStyle();
    }

    private void initSettings()
    {
        if (settings != null && settings.size() > 0)
        {
            // This is a group of settings
            setting = settings.get(0);
        }
        else if (setting != null)
        {
            // Wrap a single setting in a list
            settings = Arrays.asList(setting);
        }
    }

    private void initStyle()
    {
        if (style != Style.NONE) return;

        // Infer the row style from the SAP key or the type of the contained setting.
        if (sapPropertyKey != null) style = Style.INFO;
        else if (setting instanceof BooleanSetting) style = Style.SWITCH;
        else if (setting instanceof StringSetting) style = Style.TEXT_INPUT;
        else style = Style.NAVIGATION;
    }

    @Override
    public GsonBuilder createBaseGsonBuilder()
    {
        return super.createBaseGsonBuilder().registerTypeAdapterFactory(SettingTypeAdapter.FACTORY);
    }
}
