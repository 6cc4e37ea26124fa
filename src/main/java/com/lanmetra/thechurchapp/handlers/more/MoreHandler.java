package com.lanmetra.thechurchapp.handlers.more;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.List;

/**
 * The "More" page.
 */
public class MoreHandler extends NavigationHandler {

    @Expose
    public String title;

    @SerializedName("body")
    @Expose
    public String description;

    @Expose
    public ItemGroupList itemGroups;

    public URL mapUrl;
    public URL giveUrl;
    public List<URL> bannerURLs;
    public URL twitterUrl;
    public URL facebookUrl;

    protected MoreFragment fragment;

    public MoreHandler() {
        type = HandlerType.MoreInfo;
        bannerURLs = null;
    }

    /**
     * @return true if the page has a description
     */
    public boolean hasDescription() {
        // A null or empty description counts as no description.
        return StringUtils.isNotEmpty(description);
    }

    /**
     * @return true if the page has buttons
     */
    public boolean hasButtons() {
        return itemGroups != null && itemGroups.hasItems();
    }

    /**
     * @return true if the page has buttons in the specified grouping
     */
    public boolean hasButtons(int type) {
        // MoreFragment uses group 0 for the buttons before the description and group 1 for those
        // after it.
        return itemGroups != null && itemGroups.hasItems(type);
    }

    /**
     * Adds a button item to the specified grouping
     *
     * @param type   item grouping type
     * @param button item to add to the grouping
     */
    public void addButtonItem(int type, NavigationItem button) {
        // The group list is created on the first add.
        if (itemGroups == null) {
            itemGroups = new ItemGroupList();
        }
        itemGroups.addItem(type, button);
    }

    /**
     * Adds a button item to the specified grouping
     *
     * @param type     item grouping type
     * @param buttonId id of the button
     * @param button   the button
     */
    public void addButtonItem(int type, int buttonId, NavigationItem button) {
        if (itemGroups == null) {
            itemGroups = new ItemGroupList();
        }
        itemGroups.addItem(type, buttonId, button);
    }

    /**
     * Gets the list of buttons in the specified grouping
     *
     * @param type item grouping type
     * @return the list of buttons in the specified grouping
     */
    public List<NavigationItem> getButtons(int type) {
        // Returns null when the page has no groups at all.
        return itemGroups != null ? itemGroups.getItems(type) : null;
    }


    /**
     * Clears the data held in this page object
     */
    @Override
    public void clearData() {
        super.clearData();
        title = null;
        description = null;
        itemGroups = null;

        mapUrl = null;
        giveUrl = null;
        bannerURLs = null;
        twitterUrl = null;
        facebookUrl = null;
    }



    /**
     * Resets the page's fragment
     */
    @Override
    public void resetFragment() {
        // The next getFragment call creates a new fragment.
        fragment = null;
    }

    /**
     * Gets the banner urls for this page
     *
     * @return the banner urls for this page; supports multiple banners
     */
    public List<URL> getBannerUrls() {
        // An explicit banner list takes precedence; header images are used only when the header
        // style is BANNER.
        if (bannerURLs != null) {
            return bannerURLs;
        }

        if (header != null && header.getStyle() == Header.HeaderStyle.BANNER) {
            return header.getImageUrls(-1);
        }

        // Null means no banner; MoreFragment then loads no images.
        return null;
    }

    /**
     * Gets the fragment for this page, creating it on first use.
     *
     * @return the fragment for this page
     */
    @Override
    public HandlerFragment getFragment() {
        // One fragment is cached per page until resetFragment clears it.
        if (fragment == null) {
            fragment = new MoreFragment(this);
        }
        return fragment;
    }

    @Override
    public Parser getParser() {
        // A new parser is returned on every call.
        return new MoreParser();
    }


}
