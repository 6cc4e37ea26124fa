/*
 * A share action provider whose menu item shows no action view of its own and instead opens a
 * sub-menu of share targets filled by the parent ShareActionProvider. The static setup inflates
 * the share menu if the item is missing. setupMenuItem then configures the provider already on the
 * item with a history file, the share intent, and a listener that runs each time the sub-menu is
 * prepared.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.SharingData;

import com.lanmetra.thechurchapp.ToolbarHost;

/**
 * An ActionProvider for a simple share button that also automatically populates and displays a list of available share
 * activities in its sub-menu.
 */
public class TCAShareActionProvider extends ShareActionProvider
{
	/*
	 * Fields
	 */
	private static final int LAYOUT = R.menu.tca_share_action_provider;
	private static final int ID_MENU_ITEM_SHARE = R.id.menuitem_share;
	private TCAShareActionProvider.OnPreparedSubMenuListener onPreparedSubMenuListener = null;

	/*
	 * Constructors
	 */
	public TCAShareActionProvider(Context context)
	{
		super(context);
	}

	/*
	 * Public Methods
	 */
	public static void setup(Context context, Menu menu, SharingData sharingData, TCAShareActionProvider.OnPreparedSubMenuListener listener)
	{
		// Nothing happens unless there is a menu, sharing data with content, and a context that is
		// a ToolbarHost, whose inflater is used.
		if (menu != null && sharingData != null && sharingData.hasContent() && context instanceof ToolbarHost)
		{
			MenuItem item = menu.findItem(ID_MENU_ITEM_SHARE);

			if (item == null)
			{
				((ToolbarHost)context).getMenuInflater().inflate(LAYOUT, menu);
				item = menu.findItem(ID_MENU_ITEM_SHARE);
			}

			setupMenuItem(context, item, sharingData, listener);
		}
	}

	public static void setupMenuItem(Context context, MenuItem item, SharingData sharingData, TCAShareActionProvider.OnPreparedSubMenuListener listener)
	{
		// The cast requires the item's existing action provider to be of this class.
		TCAShareActionProvider actionProvider = (TCAShareActionProvider)MenuItemCompat.getActionProvider(item);
		// The default share item uses one history file, while any other item id gets its own; id
		// 42 would use share_history_42.xml.
		actionProvider.setShareHistoryFileName(item.getItemId() != ID_MENU_ITEM_SHARE ? String.format("share_history_%d.xml", item.getItemId()) : "share_history.xml");
		actionProvider.setShareIntent(sharingData.createShareIntent());
		actionProvider.setOnPreparedSubMenuListener(listener);

		MenuItemCompat.setActionView(item, null);
		MenuItemCompat.setActionProvider(item, actionProvider);
	}

	/*
	 * Overrides
	 */

	@Override
	public View onCreateActionView()
	{
		// don't show the basic action view
		return null;
	}

	@Override
	public boolean hasSubMenu()
	{
		return true;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu)
	{
		// notify the listener
		if (onPreparedSubMenuListener != null)
		{
			// The listener runs before the parent fills the sub-menu, each time it is prepared.
			onPreparedSubMenuListener.onPrepared();
		}

		// retitle any item that opens a further sub-menu
		super.onPrepareSubMenu(subMenu);
		for (int i = 0; i < subMenu.size(); i++)
		{
			MenuItem menuItem = subMenu.getItem(i);
			if (!menuItem.hasSubMenu()) continue;

			// Any entry with its own nested sub-menu gets this fixed title.
			menuItem.setTitle("See All");
		}
	}

	/*
	 * Getters / Setters
	 */
	public void setOnPreparedSubMenuListener(TCAShareActionProvider.OnPreparedSubMenuListener onPreparedSubMenuListener)
	{
		this.onPreparedSubMenuListener = onPreparedSubMenuListener;
	}

	/*
	 * Interfaces
	 */
	public interface OnPreparedSubMenuListener
	{
		public void onPrepared();
	}
}
