/*
 * Tracks which feed entries the user has read, keyed by each row's content identifier, in an LRU
 * map that holds at most 100 identifiers. After each parse the read set is loaded from the default
 * shared preferences, and saveReadState writes it back under a key built from the feed source; an
 * empty feed source skips both. The fragment it returns depends on the selected index: a list
 * fragment when nothing is selected, otherwise the post fragment. Read marks are only read or
 * written for rows whose handler is a BrowserContentHandler with a non-empty identifier.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.SharedPreferences;

import androidx.collection.LruCache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;

public class ReaderHandler extends TableHandler
{
	private static final String TAG = ReaderHandler.class.getSimpleName();
	
	/**
	 * The feed source fills the placeholder, so each feed keeps its own saved read set.
	 */
	private static final String READ_ITEMS_KEY = "READER_READ_ITEMS_%s";
	/**
	 * Once 100 identifiers are stored, the next new put evicts the least recently used one.
	 */
	private static final int READ_ITEMS_MAX = 100;
	
	protected HandlerFragment fragment = null;
	
	private LruCache<String, Boolean> readItems = null;
	
	private Type lruCacheType = null;
	private Gson gson = null;
	
	public ReaderHandler()
	{
		super();
		this.type = HandlerType.Reader;
		
		this.readItems = new LruCache<String, Boolean>(READ_ITEMS_MAX);
		
		// The TypeToken keeps the generic type, so Gson knows to rebuild a LruCache of String to
		// Boolean.
		this.lruCacheType = new TypeToken<LruCache<String, Boolean>>(){}.getType();
		// LruCache is built with a capacity, so Gson gets this instance creator to supply one with
		// the same 100-entry limit.
		this.gson = new GsonBuilder().registerTypeAdapter(this.lruCacheType, new InstanceCreator<LruCache<String, Boolean>>()
		{
			@Override
			public LruCache<String, Boolean> createInstance(Type type)
			{
				return new LruCache<String, Boolean>(READ_ITEMS_MAX);
			}
		}).create();
	}

	private void loadReadState()
	{
		if (StringUtils.isNotEmpty(this.getFeedSource()))
		{
			// A null default means nothing saved yet, and the current in-memory map is left as it
			// is.
			String json = TheChurchApp.getDefaultPreferences().getString(String.format(READ_ITEMS_KEY, this.getFeedSource()), null);
			if (json != null)
			{
				// This replaces the whole map, so marks set in memory but not yet saved are
				// dropped here.
				this.readItems = (LruCache<String, Boolean>)this.gson.fromJson(json, this.lruCacheType);
			}
		}
	}
	
	@Override
	public HandlerFragment getFragment()
	{
		// The fragment is cached until resetFragment clears it, so list versus post is chosen only
		// on the first call after a reset.
		if (this.fragment == null)
		{
			// create new fragment depending on selected index
			if (this.selectedIndex <= -1)
			{
				this.fragment = new ReaderFragment(this);
			}
			else
			{
				this.fragment = new ReaderPostFragment(this);
			}
		}
		
		return this.fragment;
	}
	
	@Override
	public Class<?> getTargetActivityClass()
	{
		// Index 0 or above opens the post activity; -1 falls back to the base table activity.
		return (this.selectedIndex >= 0) ? ReaderPostActivity.class : super.getTargetActivityClass();
	}

	public boolean isItemRead(TableRow item)
	{
		boolean read = false;
		
		ActionHandler handler = item.getHandler();
		if (handler instanceof BrowserContentHandler)
		{
			BrowserContentHandler contentHandler = (BrowserContentHandler)handler;
			String identifier = contentHandler.sapId;
			if (!StringUtils.isEmpty(identifier))
			{
				// An identifier that was never marked returns null and counts as unread.
				Boolean result = this.readItems.get(identifier);
				if (result != null)
				{
					read = result;
				}
			}
		}
		
		return read;
	}
	
	@Override
	public boolean parseJson(String json)
	{
		// Read state is loaded after the base parse, so the key uses the feed source the handler
		// has once parsing is done.
		boolean result = super.parseJson(json);
		
		this.loadReadState();
		
		return result;
	}
	
	@Override
	public void resetFragment()
	{
		this.fragment = null;
	}

	public void saveReadState()
	{
		if (StringUtils.isNotEmpty(this.getFeedSource()))
		{
			String json = this.gson.toJson(this.readItems);
			SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
			editor.putString(String.format(READ_ITEMS_KEY, this.getFeedSource()), json);
			// commit writes synchronously and blocks until the preferences are stored.
			editor.commit();
		}
	}
	
	public void setItemRead(TableRow item)
	{
		ActionHandler handler = item.getHandler();
		if (handler instanceof BrowserContentHandler)
		{
			BrowserContentHandler contentHandler = (BrowserContentHandler)handler;
			String identifier = contentHandler.sapId;
			if (StringUtils.isNotEmpty(identifier))
			{
				// A put on an existing identifier also makes it the most recently used, which
				// keeps it from eviction.
				this.readItems.put(identifier, true);
			}
		}
	}
}
