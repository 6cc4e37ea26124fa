/*
 * Holds the content of a detail page (titles, body text, images, grouped button items and
 * share-sheet data) in a navigation handler whose fields are marked for Gson. Button items live in
 * an ItemGroupList that is created on the first add, so each button query treats a null list as
 * having no buttons. clearData empties the content fields but, like the constructor, leaves
 * sharingData as a fresh empty object instead of null.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.util.List;

public class DetailHandler extends FragmentCompatNavigationHandler
{
	@Expose public String appTitle;
	@Expose public String title;
	@Expose public String subtitle;
	@Expose @SerializedName("body") public String description;
    @Expose public ItemGroupList itemGroups;
    @Expose public ImageSet images;

	/**
	 * Read from the JSON key "actionSheet" but left out when this handler is serialized.
	 */
	@Expose(serialize = false)
	@SerializedName("actionSheet")
	public SharingData sharingData = null;

    protected HandlerFragment fragment = null;
	
	public DetailHandler() {
		sharingData = new SharingData();
	}
	
	public String getHeaderTitle() {
		return header != null ? header.title : null;
	}
	
	public void addButtonItem(int group, NavigationItem item) {
		// Creates the group list on first use, so callers need not set it up first.
		if (itemGroups == null) itemGroups = new ItemGroupList();
        itemGroups.addItem(group, item);
	}
	
	public void addButtonItem(int group, int position, NavigationItem item) {
		if (itemGroups == null) itemGroups = new ItemGroupList();
        itemGroups.addItem(group, position, item);
	}
	
	public boolean hasButtons() {
		return itemGroups != null && itemGroups.hasItems();
    }
	
	public boolean hasButtons(int group) {
		return itemGroups != null && itemGroups.hasItems(group);
    }
	
	public boolean hasActionSheetData() {
		return sharingData != null && sharingData.hasContent();
	}
	
	public List<NavigationItem> getButtons(int group) {
		return itemGroups != null ? itemGroups.getItems(group) : null;
	}

	@Override
	public String getTitle() {
		String ancestorTitle = super.getTitle();
		// Uses this handler's own title only when the inherited title counts as empty.
		return !StringUtils.isNotEmpty(ancestorTitle) ? title : ancestorTitle;
	}

	@Override
	public void clearData() {
		super.clearData();

        appTitle = null;
		title = null;
		subtitle = null;
		description = null;

		itemGroups = null;
        images = null;

		sharingData = new SharingData();
	}
}
