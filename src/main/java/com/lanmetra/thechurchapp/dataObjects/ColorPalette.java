/*
 * Carries one theme's five colours as hex strings read from JSON through @Expose fields. Each
 * getter converts its string to an int colour with ColorUtils.parseColor on every call; nothing is
 * cached, and a null field goes straight to parseColor.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.util.ColorUtils;

/**
 * One theme colour set; colours are hex strings.
 */
public class ColorPalette {
    @Expose
    public String primary;

    @Expose
    public String primaryAccent;

    @Expose
    public String secondaryAccent;

    @Expose
    public String block;

    @Expose
    public String blockAccent;

    public int getPrimaryColor() {
        return ColorUtils.parseColor(primary);
    }

    public int getPrimaryAccentColor() {
        return ColorUtils.parseColor(primaryAccent);
    }

    public int getSecondaryAccentColor() {
        return ColorUtils.parseColor(secondaryAccent);
    }

    public int getBlockColor() {
        return ColorUtils.parseColor(block);
    }

    public int getBlockAccentColor() {
        return ColorUtils.parseColor(blockAccent);
    }
}
