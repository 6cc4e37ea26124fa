/*
 * Holds display settings read from JSON: the layout style, top and bottom bar visibility, and a
 * map of named colour palettes. It fills itself in place through a Gson instance whose instance
 * creator returns this object. ensureColorPalettes and validate then fill the gaps a partial JSON
 * leaves: every known palette key gets a palette, and a null style becomes Rows. equals and
 * hashCode compare all four exposed settings.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ColorPaletteMapTypeAdapter;

import java.lang.reflect.Type;
import java.util.Objects;

/**
 * Display settings of an app or a list: layout style, top/bottom bar visibility and colour palettes.
 */
public class DisplayOptions {
    private static final String PALETTE_THEME = "theme";
    private static final String PALETTE_BRAND = "brand";

    /**
     * The keys ensureColorPalettes guarantees; other keys in the map are kept but never filled in.
     */
    private static final String[] PALETTE_KEYS = {"theme", "brand", "topBar", "bottomBar", "subtabBar", "brandableElements"};

    public enum Style {
        @SerializedName("grid") Grid,
        @SerializedName("stacked") Stacked,
        @SerializedName("rows") Rows
    }

    @Expose
    public Style style = Style.Rows;

    @Expose
    public boolean showTopBar = true;

    @Expose
    public boolean showBottomBar = true;

    @Expose
    @SerializedName("colorPalettes")
    public ColorPaletteMap palettes;

    public static ColorPalette getLightThemePalette() {
        ColorPalette palette = new ColorPalette();
        palette.primary = "#FFFFFF";
        palette.primaryAccent = "#000000";
        palette.secondaryAccent = "#7E7F82";
        palette.block = "#F2F2F2";
        palette.blockAccent = "#000000";
        return palette;
    }

    public static ColorPalette getDarkThemePalette() {
        ColorPalette palette = new ColorPalette();
        palette.primary = "#000000";
        palette.primaryAccent = "#FFFFFF";
        palette.secondaryAccent = "#A7A8AB";
        palette.block = "#1C1C1E";
        palette.blockAccent = "#FFFFFF";
        return palette;
    }

    public ColorPalette getPalette(String key) {
        return palettes != null ? palettes.get(key) : null;
    }

    public boolean isBrandPalette(ColorPalette palette) {
        // Identity comparison: true only for the exact object stored under brand. If brand was
        // missing when ensureColorPalettes ran, that object is the theme palette, so the theme
        // palette then counts as brand too.
        return palette != null && palette == getPalette(PALETTE_BRAND);
    }

    /**
     * Makes sure every palette key has a palette: missing ones fall back to the theme palette.
     */
    public void ensureColorPalettes() {
        if (palettes == null) {
            palettes = new ColorPaletteMap();
        }

        // Theme is filled first, with the light palette if missing, because every other missing
        // key is then pointed at it.
        if (palettes.get(PALETTE_THEME) == null) {
            palettes.put(PALETTE_THEME, getLightThemePalette());
        }

        final ColorPalette theme = palettes.get(PALETTE_THEME);
        for (String key : PALETTE_KEYS) {
            if (palettes.get(key) == null) {
                // Missing keys get the theme object itself, not a copy, so a change to it shows
                // under every key that fell back to it.
                palettes.put(key, theme);
            }
        }
    }

    public void validate() {
        if (style == null) {
            // Gson gives null for a JSON null or an unrecognised enum name, so either falls back
            // to Rows.
            style = Style.Rows;
        }
    }

    private GsonBuilder createGsonBuilder() {
        final DisplayOptions self = this;
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(ColorPaletteMapTypeAdapter.FACTORY)
                .registerTypeAdapter(getClass(), new InstanceCreator<DisplayOptions>() {
                    @Override
                    public DisplayOptions createInstance(Type type) {
                        // Returning this makes Gson write parsed fields into the existing object;
                        // fields absent from the JSON keep their current values.
                        return self;
                    }
                });
    }

    public void parseJson(String json) {
        // The returned object is this instance, so the result is discarded.
        createGsonBuilder().create().fromJson(json, getClass());
    }

    public String toJson() {
        return createGsonBuilder().create().toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof DisplayOptions)) {
            return false;
        }

        DisplayOptions other = (DisplayOptions) o;

        // Palette maps are compared with map equality, and ColorPalette does not override equals.
        // Two option sets are therefore equal only when they hold the same palette objects under
        // the same keys.
        return style == other.style
                && showTopBar == other.showTopBar
                && showBottomBar == other.showBottomBar
                && Objects.equals(palettes, other.palettes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(style, showTopBar, showBottomBar, palettes);
    }
}
