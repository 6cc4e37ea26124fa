package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import androidx.databinding.BaseObservable;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.StringUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

/**
 * An item that holds a list of actions, each with its own handler.
 */
public class NavigationItem extends BaseObservable implements Serializable
{
	@Expose
	public String title;
	@Expose
	public String icon;
	@Expose
	public String subtitle;
	@Expose
	public ImageSet images;
	public String handlerName;

	public Uri uri;

	@Expose
	public ArrayList<ActionHandler> actions;

	private String priorityName;
	protected NavigationHandler defaultHandler;
	private boolean isButton;

	/**
	 * Leaves actions and defaultHandler null until they are set or filled in from JSON.
	 */
	public NavigationItem() {
	}

	public ArrayList<ActionHandler> getActions()
	{
		return actions;
	}

	/**
	 * this returns the first ContentHandler in the list of actions
	 * @return the handler, or null if there is none
	 */
	public ContentHandler getFirstContentHandler()
	{
		// Find first action handler of NavigationHandler of this NavigationItem
		if (StringUtils.hasElements(actions))
		{
			for (ActionHandler handler : actions)
			{
				// isAssignableFrom also matches subclasses, and the first match in list order
				// wins.
				if (ContentHandler.class.isAssignableFrom(handler.getClass())) return (ContentHandler)handler;
			}
		}

		return null;
	}

	/**
	 * creates a button item with the given name and a NavigationHandler for the url
	 * @param resId is the string resource id of the name
	 * @param nhName is the handler name to be used in the item
	 * @param url is the url to be passed on to the NavigationHandler
	 * @return the new item
	 */
	public static NavigationItem createNavigationItem(int resId, String nhName, URL url)
	{
		NavigationItem item = new NavigationItem(true); // in order to force external mode for the item
		item.setName(TheChurchApp.getAppContext().getResources().getString(resId));
        item.setNavigationHandler(NavigationHandler.CreateHandler(nhName,url));
    	return item;
	}

	public NavigationItem copy()
	{
		// The copy shares the same handler instance rather than a clone. Subtitle, images, uri and
		// priorityName are not carried over.
		NavigationItem item = new NavigationItem(isButton);
		item.title = title;
		item.icon = icon;
        item.setNavigationHandler(getNavigationHandler());

        item.isButton = isButton;

		return item;
	}

	/**
	 * finds the first NavigationHandler among the actions and, if this item is a button, forces external mode on it
	 * @return the handler, or null if there is none
	 */
	public NavigationHandler getNavigationHandler()
	{
		// The lookup runs only while defaultHandler is unset, for example after actions were
		// filled in through the no-arg constructor. Once a handler is found, it is kept.
		if (defaultHandler == null && actions != null)
		{
		    for (ActionHandler handler : actions)
		    {
		        if (NavigationHandler.class.isAssignableFrom(handler.getClass()))
		        {
		            defaultHandler = (NavigationHandler)handler;
		            break;
		        }
		    }
		}

		// forceExternal is applied on every call, not only the first, so a button's handler is
		// always forced external when fetched.
		if (isButton())
		{
			if (defaultHandler != null)
			{
				defaultHandler.forceExternal();
			}
		}

		return defaultHandler;
	}

	/**
	 * hides items whose feed points to itunes
	 * @return true/false if itunes
	 */
	public boolean hideItem() {
		NavigationHandler handler = getNavigationHandler();

		if (handler != null && handler.feedUri != null) {
			// This is a plain substring test on the whole URI text, so the host appearing
			// anywhere, including in a query, hides the item.
			return handler.feedUri.toString().contains("itunes.apple.com");
		}

		return false;
	}

	/**
	 * sets the title of the item
	 * @param name
	 */
	public void setName(String name)
	{
		this.title = name;
	}
	
	public String getName()
	{
		return title;
	}

    public boolean isButton() {
	    return isButton;
    }

    public NavigationItem(NavigationHandler handler) {
		setNavigationHandler(handler);
		isButton = false;
	}
	
	public NavigationItem(boolean asButton) {
		setNavigationHandler(new NavigationHandler());
		isButton = asButton;
	}

	/**
	 * clears the item so it can be reused
	 */
	public void reuse()
	{
		// Subtitle, images, isButton and priorityName are kept.
		title = null;
		icon = null;

		setNavigationHandler(new NavigationHandler());
	}

	/**
	 * sets the NavigationHandler that was passed in to be the handler
	 * @param handler
	 */
	public void setNavigationHandler(NavigationHandler handler)
	{
		// Replaces the whole list, so any other actions are dropped and defaultHandler always
		// matches the single entry.
		actions = new ArrayList<ActionHandler>();
		actions.add(handler);

		this.defaultHandler = handler;
	}

	public void setPriorityName(String priorityName)
	{
		this.priorityName = priorityName;
	}
}
