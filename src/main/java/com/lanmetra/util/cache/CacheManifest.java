/*
 * Holds the list of cached items that Gson reads and writes, and builds three things from it: a
 * lookup map by key, a list of file paths and an overall validity result. Each method iterates
 * cacheItems, so it must be non-null. index must run after cacheItems is loaded and before
 * indexedItems is read.
 */
package com.lanmetra.util.cache;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manifest of the items held in an app's LocalCache.
 */
public class CacheManifest
{
	@Expose
	public List<CacheItem> cacheItems;

	public HashMap<String, CacheItem> indexedItems;

	public void index()
	{
		indexedItems = new HashMap<>();
		for (CacheItem item : cacheItems)
		{
			// With duplicate keys, the later item wins.
			indexedItems.put(item.key, item);
		}
	}

	public List<String> createFileList()
	{
		List<String> files = new ArrayList<>();
		for (CacheItem item : cacheItems)
		{
			files.add(LocalCache.getFilePathForCacheItem(item));
		}
		return files;
	}

	public boolean validate(CacheItem.ValidateDelegate delegate)
	{
		boolean isValid = true;
		for (CacheItem item : cacheItems)
		{
			// The non-short-circuit &= validates every item even after one fails.
			isValid &= item.validate(delegate);
		}
		return isValid;
	}
}
