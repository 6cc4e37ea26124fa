/*
 * Holds the settings screen's configuration parsed from JSON, namely its rows, app key and upload
 * URL, and creates the fragment that shows it. After a successful parse, it puts a master
 * notifications switch first when any row is a notification channel, and it records the current
 * setting states JSON as a baseline. uploadSettings rebuilds that JSON and compares it with the
 * last baseline by hash. When they differ, it sends the JSON to updateUrl through
 * AsyncDataUploader. The master setting is rebuilt from its saved value on each getMasterSetting
 * call, so every caller sees the latest stored state.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.app.Activity;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

import java.util.List;

public class SettingsHandler extends NavigationHandler
{
    // ***************************************************************
    // Data model
    // ***************************************************************


    @Expose @SerializedName("push_token_url") public String pushTokenUrl;
    @Expose @SerializedName("appkey") public String appKey;
    @Expose public String updateUrl;
    @Expose @SerializedName("items") public List<SettingsRow> tableRows;

    /**
     * Set true by parseJson when a row's setting is a notification channel; selects POST over PUT
     * when uploading.
     */
    public boolean hasNotificationSettings = false;
    /**
     * Copied from the master switch's value at parse time.
     */
    public boolean itemsEnabled = true;
    /**
     * The JSON last uploaded, or the parse-time baseline, against which uploadSettings detects
     * changes.
     */
    private String initialSettingStatesJson;

    /**
     * Created lazily by getFragment and dropped by resetFragment.
     */
    protected SettingsFragment fragment = null;


    // ***************************************************************
    // Lifecycle
    // ***************************************************************


    public SettingsHandler()
    {
        type = HandlerType.Settings;
    }


    // ***************************************************************
    // Overrides
    // ***************************************************************

    public static boolean notificationsEnabled(String appKey)
    {
        BooleanSetting notificationSetting = getMasterSetting(appKey);
        return notificationSetting.getBooleanValue();
    }

    public static BooleanSetting getMasterSetting(String appKey)
    {
        // Starts as a BooleanSetting constructed with true, marked MASTER, then loads any value
        // saved for this app key.
        BooleanSetting masterSetting = new BooleanSetting(true);
        masterSetting.featureType = Setting.FeatureType.MASTER;
        masterSetting.appKey = appKey;
        masterSetting.applySavedValue();
        return masterSetting;
    }


    @Override
    public GsonBuilder createBaseGsonBuilder()
    {
        // Registers the row adapter so entries in "items" are parsed by SettingsRowTypeAdapter.
        return super.createBaseGsonBuilder().registerTypeAdapterFactory(SettingsRowTypeAdapter.FACTORY);
    }

    @Override
    public HandlerFragment getFragment()
    {
        if (fragment == null)
            fragment = new SettingsFragment(this);

        return fragment;
    }

    @Override
    public Class<?> getTargetActivityClass()
    {
        return SettingsActivity.class;
    }

    @Override
    public String getTitle()
    {
        // With an icon header, the title is the first header item's name.
        return (getHeaderStyle() == Header.HeaderStyle.ICON)
                ? header.getItem(0).getName()
                : super.getTitle();
    }

    @Override
    public boolean parseJson(String json)
    {
        // Post-processing runs only when the base parse succeeds.
        boolean ret = super.parseJson(json);
        if (ret)
        {
            if (tableRows != null)
            {
                for (SettingsRow r : tableRows)
                {
                    // Stops at the first notification channel row; one is enough to add the master
                    // switch.
                    if (r.setting != null && r.setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL)
                    {
                        hasNotificationSettings = true;
                        break;
                    }
                }
            }

            if (hasNotificationSettings)
            {
                if (StringUtils.isEmpty(updateUrl))
                    updateUrl = ApiClient.getInstance().getSettingsUrl();

                BooleanSetting masterSetting = getMasterSetting(appKey);
                // Index 0 puts the master switch above all rows; the row constructor wraps the
                // setting and infers the SWITCH style.
                tableRows.add(0, new SettingsRow(masterSetting));
                itemsEnabled = masterSetting.getBooleanValue();
            }

            // The baseline is taken only once, so later parses keep the first recorded state.
            if (tableRows != null && initialSettingStatesJson == null)
            {
                initialSettingStatesJson = getSettingStatesJson();
            }
        }
        return ret;
    }

    @Override
    public void resetFragment()
    {
        fragment = null;
    }


    // ***************************************************************
    // Public methods
    // ***************************************************************


    public AppHandler getAssociatedAppHandler()
    {
        return null;
    }

    private String getSettingStatesJson()
    {
        return tableRows == null
                ? null
                : new SettingStates(tableRows, appKey).toJson();
    }

    /**
     * Upload any changes to settings at the specified updateUrl
     */
    public void uploadSettings()
    {
        String currentSettingStatesJson = getSettingStatesJson();
        // A null JSON hashes to 0, so two empty states compare equal and nothing is uploaded.
        int currentHash = currentSettingStatesJson != null ? currentSettingStatesJson.hashCode() : 0;
        int initialHash = initialSettingStatesJson != null ? initialSettingStatesJson.hashCode() : 0;
        if (currentHash == initialHash) return;
        // The baseline is updated before the URL check, so a change made without an updateUrl is
        // not retried later.
        initialSettingStatesJson = currentSettingStatesJson;

        if (updateUrl == null) return;

        AsyncDataUploader.UploadItem item = new AsyncDataUploader.UploadItem();
        item.authProviderId = authProviderId;
        item.body = currentSettingStatesJson;
        // Not cacheable, and authorized through this handler's auth provider.
        item.cacheable = false;
        item.url = updateUrl;

        boolean hasUserItems = false;
        // APP_USER rows decide whether the app menu is collapsed once the upload completes.
        for (SettingsRow settingsRow : tableRows)
        {
            if (settingsRow.setting != null &&
                settingsRow.setting.featureType == Setting.FeatureType.APP_USER)
            {
                hasUserItems = true;
                break;
            }
        }

        final boolean finalHasUserItems = hasUserItems;
        item.listener = new AsyncDataUploader.UploadItem.UploadListener()
        {
            @Override
            public void onQueueItemComplete(AsyncDataUploader.UploadItem queueItem, byte[] responseData)
            {
                TableHandler tableHandler = new TableHandler();

                // A response body is parsed as a table, and its navigation items are dispatched
                // only if parsing succeeds.
                if (responseData != null && tableHandler.safeParseJson(new String(responseData)))
                    tableHandler.dispatchNavigationItems();

                if (finalHasUserItems)
                {
                    Activity activity = TheChurchApp.getCurrentActivity();
                    // The menu is collapsed only when the current activity is a BaseActivity.
                    if (activity instanceof BaseActivity)
                        ((BaseActivity)activity).collapseAppMenu();
                }
            }

            @Override
            public void onQueueItemFailed(AsyncDataUploader.UploadItem queueItem, byte[] responseData)
            {
                // Failure shows a generic error toast; the baseline already holds the failed JSON,
                // so the same state is not sent again.
                AppUtil.showAppToast(TheChurchApp.getAppContext().getResources().getString(R.string.error_something_went_wrong));
            }
        };

        // Notification settings are sent with POST and all others with PUT.
        if (hasNotificationSettings) item.method = "POST";
        else item.method = "PUT";

        item.execute();
    }

}
