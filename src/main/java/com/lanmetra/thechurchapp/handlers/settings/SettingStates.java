/*
 * Collects the settings from a list of settings rows into one flat list and serializes that list
 * to JSON for upload. The constructor goes through each row's settings and drops those without a
 * non-empty sapId. For a boolean notification channel, it combines a copy of the setting with the
 * master setting before adding it, and it keeps only settings whose value is non-null. toJson
 * serializes only @Expose fields, uses the Boolean and Setting adapters, and returns null when no
 * setting was kept.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple class for building a json body which contains the current settings.
 * This object is serialized in SettingsHandler.uploadSettings().
 */
public class SettingStates
{
    // ***************************************************************
    // Data model
    // ***************************************************************


    @Expose List<Setting> settings = new ArrayList<>();


    // ***************************************************************
    // Lifecycle
    // ***************************************************************


    public SettingStates(List<SettingsRow> rows, String appKey)
    {
        // Read once per build and shared by every channel setting below; getMasterSetting returns
        // a fresh object each time.
        BooleanSetting masterSetting = SettingsHandler.getMasterSetting(appKey);

        for (SettingsRow row : rows)
        {
            List<Setting> settings = row.settings;
            // Rows that carry no settings list add nothing to the upload.
            if (settings == null) continue;

            for (Setting setting : settings)
            {
                if (!StringUtils.isNotEmpty(setting.sapId)) continue;

                if (setting instanceof BooleanSetting &&
                        setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL &&
                        (setting.value != null || masterSetting.value != null))
                {
                    // The copy keeps the row's own setting unchanged for the UI, so only the
                    // uploaded value is ANDed with the master, e.g. channel true and master false
                    // uploads false while the switch still shows true.
                    setting = ((BooleanSetting)setting).copy();
                    ((BooleanSetting)setting).setBooleanValue(((BooleanSetting)setting).getBooleanValue() && masterSetting.getBooleanValue());
                }

                // A setting whose value is still null is left out entirely rather than sent as
                // null.
                if (setting.value != null) this.settings.add(setting);
            }
        }
    }


    // ***************************************************************
    // Public methods
    // ***************************************************************


    public GsonBuilder createGsonBuilder()
    {
        // serializeNulls makes null fields inside an exposed setting appear as JSON null instead
        // of being dropped.
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(SettingTypeAdapter.FACTORY)
                .serializeNulls();
    }

    public String toJson()
    {
        // Returns null for an empty list, which SettingsHandler.uploadSettings hashes as 0 when
        // comparing states.
        return settings.isEmpty() ? null : createGsonBuilder().create().toJson(this);
    }

}
