/*
 * Reads display metrics and configuration from the application context or from a given Activity.
 * It reports screen size and whether the smallest screen width reaches the tablet threshold. Every
 * boolean method except isActivityDestroyed ends in the same private tablet test, so they all give
 * the same answer for a given configuration.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Reports the device form factor and screen metrics.
 */
public class DeviceUtils {

    /**
     * Threshold in dp. It is compared with smallestScreenWidthDp, so the result does not change
     * when the device rotates.
     */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    public static DisplayMetrics getDisplayMetrics() {
        // Uses the application context, so these values can differ from an Activity in
        // multi-window mode.
        return TheChurchApp.getAppContext().getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getMaxImageDimension() {
        DisplayMetrics metrics = getDisplayMetrics();
        // Returns the longer side in pixels whatever the orientation: 1080x2400 gives 2400.
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isTablet() {
        return isTablet(TheChurchApp.getAppContext().getResources().getConfiguration());
    }

    public static boolean isTablet(Activity activity) {
        return isTablet(activity.getResources().getConfiguration());
    }

    /**
     * 600 dp or more counts as a tablet; 599 does not.
     */
    private static boolean isTablet(Configuration configuration) {
        return configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isLargeScreen() {
        return isTablet();
    }

    public static boolean isLargeScreen(Activity activity) {
        return isTablet(activity);
    }

    /**
     * Returns the same value as isTablet(activity); it does not compare this configuration with an
     * earlier one.
     */
    public static boolean hasConfigurationChanged(Activity activity) {
        return isTablet(activity);
    }

    public static boolean needsLayoutReset(Activity activity) {
        return isTablet(activity);
    }

    public static boolean isActivityDestroyed(Activity activity) {
        // Treats a null activity as destroyed, so callers can skip UI work with a single check.
        return activity == null || activity.isDestroyed();
    }

    public static boolean allowsLandscape() {
        return isTablet();
    }
}
