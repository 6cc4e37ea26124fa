/*
 * Represents an app as a navigation target and carries out app-level commands when navigated to.
 * The method navigate branches on the inherited command field: it requests location permission,
 * requests a push token, adds the app to favorites, or opens the app. With no matching command it
 * goes home or relaunches into the app. The two prompt methods build a two-choice showcase whose
 * accepting choice holds a new AppHandler with the matching command. Choosing it therefore comes
 * back through navigate. The appKey field links all of these paths.
 */
package com.lanmetra.thechurchapp.handlers.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemStates;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.PushRegistration;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.showcase.PromptHandler;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.util.ArrayList;
import java.util.Locale;

public class AppHandler extends NavigationHandler {
    /**
     * These command values are compared with the inherited command field in navigate, and the
     * prompt methods below assign them.
     */
    public static final String COMMAND_ENABLE_PUSH_NOTIFICATIONS = "enablePushNotifications";
    public static final String COMMAND_SET_AS_HOME = "setAsHome";
    public static final String COMMAND_ENABLE_LOCATION = "enableLocation";

    private static final String TAG = "AppHandler";

    /**
     * Filled from the JSON key is_home when deserialized through Gson.
     */
    @Expose
    @SerializedName("is_home")
    public boolean isHome;

    /**
     * While this is null, the push, home and launch paths in navigate all do nothing.
     */
    @Expose
    @SerializedName("appkey")
    public String appKey = null;

    @Expose
    public NavigationItemStates states;

    /**
     * Unlike the fields above, this has no Expose annotation, and supportsPushNotifications
     * requires it to be non-null.
     */
    public String pushTokenUrl;

    public AppHandler() {
        super();
        this.type = HandlerType.App;
        this.handlerName = "app";
    }

    public AppHandler(String appKey) {
        super();
        this.type = HandlerType.App;
        this.handlerName = "app";

        this.appKey = appKey;
    }

    /**
     * Returning null here means both prompts below get null display options.
     */
    public DisplayOptions getDisplayOptions() {
        return null;
    }

    @Override
    public boolean hasData() {
        return true;
    }

    @Override
    public void navigate(Context context, int layoutId, int transitionAnimationId) {
        // The location command returns at once, so it never reaches the appKey branches below.
        if (COMMAND_ENABLE_LOCATION.equals(this.command)) {
            TheChurchApp.ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }

        if (COMMAND_ENABLE_PUSH_NOTIFICATIONS.equals(this.command)) {
            // The instance is looked up only after hasInstanceForKey confirms it exists, so an
            // unknown key is skipped silently.
            if (appKey != null && ApplicationInstance.hasInstanceForKey(appKey)) {
                ApplicationInstance inst = ApplicationInstance.getInstance(appKey);

                if (inst.supportsPushNotifications()) {
                    PushRegistration.requestToken(inst);
                }
            }
        } else if (COMMAND_SET_AS_HOME.equals(this.command)) {
            if (appKey != null && ApplicationInstance.hasInstanceForKey(appKey)) {
                ApplicationInstance inst = ApplicationInstance.getInstance(appKey);

                if (inst.canBecomeHome()) {
                    // Setting as home is done by adding the instance to favorites, and only when
                    // canBecomeHome allows it.
                    ApiClient.addToFavorites(inst);
                }
            }
        } else {
            if (appKey != null) {
                // Matching is case-insensitive, so "abc" matches a current key of "ABC" and
                // navigates home instead of relaunching.
                if (appKey.equalsIgnoreCase(ApplicationInstance.getCurrentInstance().getAppKey())) {
                    NavigationHandler.navigate("home", null, TheChurchApp.getAppContext());
                } else {
                    // This overwrites the field itself, so a later navigate on the same handler
                    // also sees the upper-cased key.
                    appKey = appKey.toUpperCase();
                    // NEW_TASK combined with CLEAR_TASK drops the existing activity stack before
                    // the app is launched.
                    MainActivity.launchApp(appKey, context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
        }
    }

    public boolean supportsPushNotifications() {
        // All four checks must pass, evaluated left to right; the Play Services check runs only if
        // a push token URL is set.
        return !ApiClient.isAppUtility() && !isLaunchedFromNetworkApp() && getPushTokenUrl() != null && AppUtil.isPlayServicesAvailable(TheChurchApp.getAppContext());
    }

    public String getPushTokenUrl() {
        return pushTokenUrl;
    }

    public void setPushTokenUrl(String pushTokenUrl) {
        this.pushTokenUrl = pushTokenUrl;
    }

    public boolean isLaunchedFromNetworkApp() {
        return false;
    }

    /**
     * The body is built from getTitle, and the prompt is shown on the current activity.
     */
    public void dispatchPromptForPushNotification() {
        ShowcaseContentHandler showcaseContentHandler = new ShowcaseContentHandler();
        showcaseContentHandler.title = "Don't miss anything";
        showcaseContentHandler.body = String.format("Enable notifications to receive updates from %s", getTitle());

        ArrayList<NavigationItem> items = new ArrayList<>();
        NavigationItem item1 = new NavigationItem();
        item1.title = "Turn on notifications";
        // A fresh handler for the same appKey carries the push command, so tapping this choice
        // runs the push branch of navigate.
        AppHandler appHandler1 = new AppHandler(appKey);
        appHandler1.command = AppHandler.COMMAND_ENABLE_PUSH_NOTIFICATIONS;
        item1.setNavigationHandler(appHandler1);

        NavigationItem item2 = new NavigationItem();
        // No handler is set, so this choice only declines.
        item2.title = "Not now";

        items.add(item1);
        items.add(item2);
        showcaseContentHandler.items = items;

        ImageSet imageSet = new ImageSet();
        ImageSet.ImageSpec imageSpec = new ImageSet.ImageSpec();

        float f = TheChurchApp.getAppContext().getResources().getDisplayMetrics().density;
        // The icon is 89 density-independent units, truncated to whole pixels: density 2.0 gives
        // 178 and density 1.5 gives 133.
        int px = (int)(89 * f);

        // The key fills the first slot and the pixel size fills both dimension slots; the result
        // is passed through processUrl before use.
        String url = String.format(Locale.US, "https://artwork.media-cdn.example/images/cdn/%s/%d/%d/ios/circle.png", appKey, px, px);
        imageSpec.url = StringUtils.processUrl(TAG, url);
        imageSpec.width = px;
        imageSpec.height = px;
        imageSet.add(imageSpec);
        showcaseContentHandler.images = imageSet;
        showcaseContentHandler.displayOptions = getDisplayOptions();

        PromptHandler promptHandler = new PromptHandler(showcaseContentHandler);
        promptHandler.navigate(TheChurchApp.getCurrentActivity());
    }

    public void dispatchPromptForSetAsHome() {
        ShowcaseContentHandler showcaseContentHandler = new ShowcaseContentHandler();
        showcaseContentHandler.title = "Your home";
        // The second name comes from the root instance rather than this handler's app.
        showcaseContentHandler.body = String.format("%s will be set as your home for %s. It will automatically open when the app launches.", getTitle(), ApplicationInstance.getRootInstance().getTitle());

        ArrayList<NavigationItem> items = new ArrayList<>();
        NavigationItem item1 = new NavigationItem();
        item1.title = "OK, continue";
        AppHandler appHandler1 = new AppHandler(appKey);
        // Tapping this choice runs the set-as-home branch of navigate for the same appKey.
        appHandler1.command = AppHandler.COMMAND_SET_AS_HOME;
        item1.setNavigationHandler(appHandler1);
        NavigationItem item2 = new NavigationItem();
        item2.title = "Not now";

        items.add(item1);
        items.add(item2);
        showcaseContentHandler.items = items;

        ImageSet imageSet = new ImageSet();
        ImageSet.ImageSpec imageSpec = new ImageSet.ImageSpec();

        float f = TheChurchApp.getAppContext().getResources().getDisplayMetrics().density;
        // Uses the same 89-unit sizing as the push prompt, so both prompts show icons of equal
        // size.
        int px = (int)(89 * f);

        String url = String.format("https://artwork.media-cdn.example/images/cdn/%s/%d/%d/ios/circle.png", appKey, px, px);
        imageSpec.url = StringUtils.processUrl(TAG, url);
        imageSpec.width = px;
        imageSpec.height = px;
        imageSet.add(imageSpec);
        showcaseContentHandler.images = imageSet;
        showcaseContentHandler.displayOptions = getDisplayOptions();

        PromptHandler promptHandler = new PromptHandler(showcaseContentHandler);
        promptHandler.navigate(TheChurchApp.getCurrentActivity());
    }
}
