/*
 * Navigation handler for list-style content: it holds the table rows, title, selected index and
 * list display options. TableXmlParser reads the data, which is shown through a GridFragment that
 * is created on first request and cached until resetFragment. dispatchNavigationItems can trigger
 * the navigation actions of all rows at once. Parcelling adds selectedIndex and the display
 * options as a JSON string on top of the base state. clearData drops the parsed content but keeps
 * the display style.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.os.Parcel;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ItemList;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.util.StringUtils;

import java.util.List;

public class TableHandler extends NavigationHandler
{
	// Fields
	private static final String TAG = "TableHandler";
	
	/**
	 * Key and default value used by CreateHandler to choose which handler to build.
	 */
	public static final String JSON_KEY_STYLE = "style";
	public static final String JSON_VALUE = "list";

	/**
	 * Not filled by Gson; when set, it takes precedence over the header's title in getHeaderTitle.
	 */
	public String headerTitle;
	@Expose public int selectedIndex;
	@Expose @SerializedName("title") public String tableTitle;
	@Expose @SerializedName("items") public List<TableRow> tableRows;
	@Expose public ListDisplayOptions displayOptions = new ListDisplayOptions();
	protected HandlerFragment fragment = null;

	// Constructors
	public TableHandler()
	{
		// -1 means no row is selected.
		this.selectedIndex = -1;
		this.type = HandlerType.Table;
	}
	/**
	 * Presets the style on the default display options; selectedIndex starts at -1 as in the
	 * no-argument constructor.
	 */
	public TableHandler(DisplayOptions.Style style)
	{
		this.selectedIndex = -1;
		
		this.displayOptions.style = style;
	}
	
	public static NavigationHandler CreateHandler(JsonObject jobj)
	{
		// Falls back to the "list" style when no style is given.
		String style = StringUtils.getString(jobj, JSON_KEY_STYLE);
		return NavigationHandler.CreateHandler(!StringUtils.hasText(style) ? JSON_VALUE : style, StringUtils.getString(jobj, "url"));
	}
	
	// Properties
	public HeaderItem getHeaderItem(int index)
	{
		// Returns null without a header; otherwise the header must be an ItemList, or the cast
		// throws.
		return (this.header != null) ? (HeaderItem) ((ItemList)this.header).getItem(index) : null;
	}
	
	public String getHeaderTitle()
	{
		String title = this.headerTitle;
		// The explicit headerTitle wins, then the Header's title; the result is null if both are
		// absent.
		if (title == null && this.header != null) title = ((Header)this.header).title;
		return title;
	}
	@Override public Parser getParser()
	{
		return new TableXmlParser();
	}
	
	public ColorPalette getThemePalette()
	{
		return displayOptions.getPalette("theme");
	}
	
	@Override public void clearData()
	{
	    super.clearData();
	    
	    // Rebuilds the options from scratch but carries the style over, so reloaded data keeps the
	    // same presentation.
	    DisplayOptions.Style style = this.displayOptions.style;
	    this.displayOptions = new ListDisplayOptions();
	    this.displayOptions.style = style;
	    this.headerTitle = null;
	    this.tableTitle = null;
	    this.tableRows = null;
	}
	
	// True if one or more items were navigated
	public boolean dispatchNavigationItems()
	{
		boolean dispatched = false;
		if (StringUtils.isNotEmpty(this.tableRows))
		{
			for (TableRow row : this.tableRows)
			{
				if (StringUtils.isNotEmpty(row.actions))
				{
					List<ActionHandler> actions = row.actions;
					for (ActionHandler action : actions)
					{
						if (action instanceof NavigationHandler)
						{
							((NavigationHandler) action).navigate(TheChurchApp.getAppContext());
							dispatched = true;
						}
					}
				}
			}
		}
		
		return dispatched;
	}
		
	@Override public HandlerFragment getFragment()
	{
		// Created once and then reused until resetFragment clears it.
		if (this.fragment == null)
		{
			this.fragment = new GridFragment(this);
		}
		return this.fragment;
	}
	
	@Override public void resetFragment()
	{
		this.fragment = null;
	}
	
	@Override protected void onParseCompleted()
	{
		// Display options are validated before the base class finishes its post-parse work.
		displayOptions.validate();
		
		super.onParseCompleted();
	}
	
	// Parcelable
	@Override public void readFromParcel(Parcel source)
	{
		// Read order must mirror writeToParcel: base state, then selectedIndex, then the options
		// JSON.
		super.readFromParcel(source);
		
		this.selectedIndex = source.readInt();
		
		ListDisplayOptions displayOptions = new ListDisplayOptions();
		displayOptions.parseJson(source.readString());
		this.displayOptions = displayOptions;
	}

	@Override public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		dest.writeInt(this.selectedIndex);
		dest.writeString(this.displayOptions.toJson());
	}
}
