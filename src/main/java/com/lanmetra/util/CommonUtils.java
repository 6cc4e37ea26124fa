/*
 * Null-safe equality plus HTTP header helpers: a case-insensitive header lookup and a parser for
 * name=value parameters inside one header value.
 */
package com.lanmetra.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Null-safe equality and HTTP header lookup/parsing helpers.
 */
public class CommonUtils {

    /**
     * Matches name=value pairs whose value is either quoted, captured without quotes in group 2,
     * or runs to the next comma or whitespace in group 3.
     */
    private static final Pattern HEADER_PARAM = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static String getHeaderValue(String name, Map<String, String> headers) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Names compare case-insensitively; name must not be null, and among several matching
            // keys the first in the map's iteration order wins.
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    public static Map<String, String> parseHeaderParams(String headerValue) {
        Map<String, String> params = new HashMap<>();
        if (headerValue == null) {
            return params;
        }
        Matcher matcher = HEADER_PARAM.matcher(headerValue);
        while (matcher.find()) {
            // max-age=60, realm="a b" yields max-age -> 60 and realm -> a b; a repeated name keeps
            // its last value.
            params.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        return params;
    }
}
