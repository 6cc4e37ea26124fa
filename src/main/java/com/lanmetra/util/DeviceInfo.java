/*
 * Builds string values that describe the device: its screen size in pixels and its phone or tablet
 * form, both taken from DeviceUtils, and the default time zone's current offset from UTC in
 * minutes.
 */
package com.lanmetra.util;

import android.util.DisplayMetrics;

import java.util.TimeZone;

/**
 * Device descriptors reported as analytics user properties.
 */
public class DeviceInfo {

    public static String getDeviceResolution() {
        DisplayMetrics metrics = DeviceUtils.getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getTimezoneOffset() {
        // getOffset includes daylight saving at the current instant. For example, UTC+5:30 gives
        // 19,800,000 ms / 60000 = "330".
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.valueOf(offsetMinutes);
    }

    public static String getDeviceType() {
        return DeviceUtils.isTablet() ? "tablet" : "phone";
    }
}
