package com.lanmetra.util;

/**
 * Cleans a serialized XML fragment so it can be parsed again on its own.
 */
public class TextCleaner {

    public static String clean(String xml, boolean keepDeclaration) {
        String cleaned = keepDeclaration ? xml : xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
        return cleaned.replaceAll(">\\s+<", "><").trim();
    }
}
