package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.dataObjects.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about an app of the network, shown on the app detail screen.
 */
public class AppDetailInfo {
    public String title;
    public String imageUrl;
    public String appKey;
    public String description;
    public List<String> alternateTexts = new ArrayList<String>();
    public List<Field> otherFields;
}
