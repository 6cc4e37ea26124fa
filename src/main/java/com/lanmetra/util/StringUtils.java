package com.lanmetra.util;

import android.graphics.Color;
import android.net.Uri;

import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers not covered by StringUtils2: blank and colour checks, template keys and URL conversion.
 */
public class StringUtils {

    private static final String TAG = "StringUtils";

    public static boolean isNotEmpty(Uri uri) {
        return StringUtils2.hasValue(uri);
    }

    public static boolean isBlank(String value) {
        return !StringUtils2.hasText(value);
    }

    public static boolean hasEntries(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static int parseInt(String value) {
        return StringUtils2.parseIntOrZero(TAG, value);
    }

    public static boolean isValidColor(String color) {
        if (!StringUtils2.hasText(color)) {
            return false;
        }
        try {
            Color.parseColor(color);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String extractTemplateKey(String template, String prefix) {
        if (template == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("^\\{\\{" + Pattern.quote(prefix) + ":(.+)\\}\\}$").matcher(template.trim());
        return matcher.matches() ? matcher.group(1).trim() : null;
    }

    public static String sanitize(String tag, String value) {
        return StringUtils2.cleanString(tag, value);
    }

    public static URL toUrl(String tag, String value) {
        return StringUtils2.parseUrl(tag, value);
    }

    public static URL processUrl(String tag, String value) {
        return StringUtils2.parseUrl(tag, value);
    }
}
