/*
 * Null-tolerant emptiness checks for strings, lists, maps and Uris, plus JSON field access and
 * parsers that turn feed text into URL, Uri, Date and numbers. The parsers trim their input, log
 * failures under the caller's tag, and return null or 0 instead of throwing. Many public methods
 * are aliases that delegate to a single implementation such as isNotEmpty, hasText or parseText.
 */
package com.lanmetra.util;

import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Null-safe emptiness, blank and colour checks, template keys, and tag-logged parsing of feed strings into URL, Uri,
 * Date and numbers.
 */
public class StringUtils {

    private static final String TAG = "StringUtils";

    public static boolean isNotEmpty(Uri uri) {
        return hasValue(uri);
    }

    /**
     * Blank is not the same as empty: a whitespace-only string is blank because hasText trims it,
     * yet isEmpty reports it as not empty.
     */
    public static boolean isBlank(String value) {
        return !hasText(value);
    }

    public static boolean hasEntries(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    /**
     * Logs under this class's tag and returns 0 for null or non-numeric input.
     */
    public static int parseInt(String value) {
        return parseIntOrZero(TAG, value);
    }

    /**
     * Accepts whatever Color.parseColor accepts, such as #RRGGBB; the IllegalArgumentException
     * parseColor throws on bad input becomes false.
     */
    public static boolean isValidColor(String color) {
        if (!hasText(color)) {
            return false;
        }
        try {
            Color.parseColor(color);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The whole trimmed template must match {{prefix:key}}, and the prefix is quoted so its
     * characters match literally. With prefix image, " {{image: logo }} " gives logo, while any
     * text outside the braces gives null.
     */
    public static String extractTemplateKey(String template, String prefix) {
        if (template == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("^\\{\\{" + Pattern.quote(prefix) + ":(.+)\\}\\}$").matcher(template.trim());
        return matcher.matches() ? matcher.group(1).trim() : null;
    }

    public static String sanitize(String tag, String value) {
        return cleanString(tag, value);
    }

    public static URL toUrl(String tag, String value) {
        return parseUrl(tag, value);
    }

    public static URL processUrl(String tag, String value) {
        return parseUrl(tag, value);
    }


    /**
     * Tried in order. SimpleDateFormat.parse may stop before the end of the text, so the date-only
     * pattern must stay last; earlier it would accept full timestamps and drop their time.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd HH:mm:ss",
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd"
    };

    /**
     * Empty means null or length 0; whitespace counts as content here, unlike in hasText.
     */
    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean isNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }

    public static boolean isEmpty(String value) {
        return !isNotEmpty(value);
    }

    public static boolean isEmpty(List<?> list) {
        return !isNotEmpty(list);
    }

    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }

    public static boolean notEmpty(String value) {
        return isNotEmpty(value);
    }

    public static boolean isNonEmpty(String value) {
        return isNotEmpty(value);
    }

    public static boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    public static boolean hasValue(Uri uri) {
        return uri != null && isNotEmpty(uri.toString());
    }

    public static boolean hasItems(List<?> list) {
        return isNotEmpty(list);
    }

    public static boolean hasElements(List<?> list) {
        return isNotEmpty(list);
    }

    /**
     * Null maps to 0.
     */
    public static int safeHashCode(String value) {
        return value != null ? value.hashCode() : 0;
    }

    /**
     * Treats text whose first non-whitespace character is < as XML.
     */
    public static boolean isXml(String value) {
        return value != null && value.trim().startsWith("<");
    }

    public static URL parseUrl(String tag, String value) {
        if (!hasText(value)) {
            return null;
        }
        try {
            return new URL(value.trim());
        } catch (MalformedURLException e) {
            Log.e(tag, "Invalid url: " + value);
            return null;
        }
    }

    /**
     * Only blank input returns null; Uri.parse does not validate, so any other text yields a Uri.
     */
    public static Uri parseUri(String tag, String value) {
        if (!hasText(value)) {
            return null;
        }
        return Uri.parse(value.trim());
    }

    public static String parseText(String tag, String value) {
        return value != null ? value.trim() : null;
    }

    public static String parseName(String tag, String value) {
        return parseText(tag, value);
    }

    public static String parseString(String tag, String value) {
        return parseText(tag, value);
    }

    /**
     * Trims, then collapses each run of whitespace, including tabs and line breaks, into one
     * space; a line break between two words becomes a single space.
     */
    public static String cleanString(String tag, String value) {
        return value != null ? parseText(tag, value).replaceAll("\\s+", " ") : null;
    }

    /**
     * Catching RuntimeException covers both null input (trim throws) and NumberFormatException: "
     * 2.5 " gives 2.5, while "abc" logs and gives 0.
     */
    public static double parseDouble(String tag, String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            Log.e(tag, "Invalid number: " + value);
            return 0;
        }
    }

    /**
     * "12 " gives 12, while "1.5" or a value beyond int range logs and gives 0.
     */
    public static int parseIntOrZero(String tag, String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            Log.e(tag, "Invalid integer: " + value);
            return 0;
        }
    }

    public static Date parseDate(String tag, String value) {
        if (!hasText(value)) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                // A new formatter is made for each attempt because SimpleDateFormat instances must
                // not be shared across threads. Locale.US keeps day and month names in English for
                // the RFC-style pattern.
                return new SimpleDateFormat(format, Locale.US).parse(value.trim());
            } catch (ParseException e) {
            }
        }
        Log.e(tag, "Invalid date: " + value);
        return null;
    }

    /**
     * Numbers and booleans come back as text; a missing key, JSON null, an object or an array
     * gives null.
     */
    public static String getJsonString(JsonObject json, String key) {
        JsonElement element = json != null ? json.get(key) : null;
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    public static String getString(JsonObject json, String key) {
        return getJsonString(json, key);
    }
}
