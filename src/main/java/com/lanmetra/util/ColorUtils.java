/*
 * Converts between colour strings and ARGB ints, adjusts alpha and lightness, and compares colours
 * by relative luminance. Parse failures return 0 instead of throwing, and isContrasting and its
 * aliases share getContrastRatio and one threshold.
 */
package com.lanmetra.util;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Parses, converts and compares theme colours.
 */
public class ColorUtils {

    /**
     * Lowest ratio at which two colours count as contrasting; black against white scores 21.
     */
    private static final double MIN_CONTRAST_RATIO = 3.0;

    public static int parseColor(String hex) {
        if (hex == null || hex.isEmpty()) {
            // Null, empty or unparseable input gives 0, transparent black, which cannot be told
            // apart from a real 0 colour.
            return 0;
        }
        try {
            return Color.parseColor(hex);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public static int toColor(String hex) {
        return parseColor(hex);
    }

    public static int toColorInt(String hex) {
        return parseColor(hex);
    }

    public static int toOpaque(String hex) {
        // Forces full alpha, so invalid input becomes opaque black.
        return parseColor(hex) | 0xFF000000;
    }

    public static String fromColorInt(int color) {
        // Eight hex digits, alpha first: 0xFF336699 becomes #FF336699.
        return String.format("#%08X", color);
    }

    public static int toInt(String value) {
        try {
            // Decimal only; null or malformed text returns 0.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int withAlpha(int color, float alpha) {
        // alpha is a fraction from 0 to 1 that replaces the colour's alpha: 0.5 rounds to 128.
        return (Math.round(alpha * 255) << 24) | (color & 0x00FFFFFF);
    }

    public static int tint(int color, float amount) {
        // Blends each channel toward white, keeping alpha: amount 1 keeps the colour, 0 gives
        // white, and a red of 100 at 0.5 becomes 255 - 77.5 = 177.5, rounded to 178.
        int r = Math.round(255 + (Color.red(color) - 255) * amount);
        int g = Math.round(255 + (Color.green(color) - 255) * amount);
        int b = Math.round(255 + (Color.blue(color) - 255) * amount);
        return Color.argb(Color.alpha(color), r, g, b);
    }

    public static ColorStateList toTintList(int color) {
        return ColorStateList.valueOf(color);
    }

    public static int getContrastColor(int color) {
        // Luminance above 0.5 picks black, otherwise white.
        return luminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static int getContrastColor(String hex) {
        return getContrastColor(parseColor(hex));
    }

    public static boolean isContrasting(int color1, int color2) {
        return getContrastRatio(color1, color2) >= MIN_CONTRAST_RATIO;
    }

    public static boolean hasEnoughContrast(int color1, int color2) {
        return isContrasting(color1, color2);
    }

    public static boolean contrastsWith(int color1, int color2) {
        return isContrasting(color1, color2);
    }

    public static boolean isDistinct(int color1, int color2) {
        return isContrasting(color1, color2);
    }

    public static boolean isSameColor(int color1, int color2) {
        // Compares only the RGB bits, ignoring alpha.
        return (color1 & 0x00FFFFFF) == (color2 & 0x00FFFFFF);
    }

    private static double getContrastRatio(int color1, int color2) {
        double l1 = luminance(color1);
        double l2 = luminance(color2);
        // Lighter over darker luminance with 0.05 added to each, so results run from 1 for equal
        // colours up to 21.
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    private static double luminance(int color) {
        return androidx.core.graphics.ColorUtils.calculateLuminance(color);
    }
}
