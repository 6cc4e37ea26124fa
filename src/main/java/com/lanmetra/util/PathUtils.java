/*
 * Provides two static path helpers: a test for an absolute path that follows the platform's file
 * rules, with null counting as not absolute, and a sanitizer that rewrites unusual characters.
 */
package com.lanmetra.util;

import java.io.File;

/**
 * File path helpers.
 */
public class PathUtils {

    public static boolean isAbsolutePath(String path) {
        return path != null && new File(path).isAbsolute();
    }

    public static String sanitize(String path) {
        // Runs of two or more dots collapse to one first, then any character other than a letter,
        // digit, dot, underscore, slash or hyphen becomes an underscore: "a/../b c" gives
        // "a/./b_c". path must not be null.
        return path.replaceAll("\\.\\.+", ".").replaceAll("[^A-Za-z0-9._/-]", "_");
    }
}
