package com.lanmetra.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps at most maxEntries entries, evicting the least recently used one.
 */
public class BoundedCache<K, V> extends LinkedHashMap<K, V>
{
	private final int maxEntries;

	public BoundedCache(int maxEntries)
	{
		super(16, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		return size() > maxEntries;
	}
}
