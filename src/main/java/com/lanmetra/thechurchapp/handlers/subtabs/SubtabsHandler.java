/*
 * Describes a sub-tabs screen as a list of navigation items, filled from the JSON key items or by
 * SubtabsParser. The handler builds one SubtabsFragment on first request and keeps it until
 * resetFragment or destroy clears it. destroy also tears down each tab's own handler.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

public class SubtabsHandler extends NavigationHandler {
	private static final String TAG = "SubtabsHandler";
	
	//Fields
	protected HandlerFragment		fragment = null;
		
	@Expose @SerializedName("items") public List<NavigationItem> tabs;
	
	// ------------------------------------------------------------------
	// CONSTRUCTOR
	// ------------------------------------------------------------------
	public SubtabsHandler() {
		type = HandlerType.SubTabs;
		tabs = new ArrayList<NavigationItem>();
	}
	
	// ------------------------------------------------------------------
	// PUBLIC METHODS
	// ------------------------------------------------------------------
	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			// The fragment is created on first use, so later calls return the same instance until
			// it is reset.
			fragment = new SubtabsFragment(this);
		}
		return fragment;
	}
	
	@Override
	public void resetFragment() {
		fragment = null;
	}
	
	public boolean hasContent() {
		// A null list counts as no content, the same as an empty one.
		return (tabs != null && tabs.size() > 0);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		if (tabs != null) {
			NavigationHandler handler;
			// Items without a handler are skipped, and the items themselves stay in the list.
			for (NavigationItem item : tabs) {
				handler = item.getNavigationHandler();
				if (handler != null)
					handler.destroy();
			}
		}
		
		fragment = null;
	}
	
	@Override
	public Parser getParser() {
		// Each call returns a new parser because SubtabsParser keeps per-tab state in its fields
		// while it parses.
		return new SubtabsParser();
	}
}
