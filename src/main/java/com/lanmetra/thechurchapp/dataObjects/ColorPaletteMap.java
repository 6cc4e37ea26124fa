package com.lanmetra.thechurchapp.dataObjects;

import java.util.HashMap;
import java.util.Map;

/**
 * Named colour palettes ("theme", "brand", ...), with the template ids of palettes that reference another one.
 */
public class ColorPaletteMap extends HashMap<String, ColorPalette> {
    private final Map<String, String> templateMapping = new HashMap<>();

    public Map<String, String> getTemplateMapping() {
        return templateMapping;
    }
}
