/*
 * Holds one lazily created, app-wide memory mode that switches to safe mode on an out-of-memory
 * report and back to default on reset. Image code can then shrink requested sizes through
 * clampToSafeSize.
 */
package com.lanmetra.util;

import android.graphics.Point;

import com.lanmetra.thechurchapp.TheChurchApp;

public class MemoryModeManager
{
	public enum MemoryMode {
	    DEFAULT,
	    SAFE_MODE
	}
	
	/**
	 * Created on the first getInstance call without locking, so callers on separate threads could
	 * each create one.
	 */
	private static MemoryModeManager instance = null;
	private MemoryMode mode;
	private int outOfMemoryCount = 0;
	
	public static MemoryModeManager getInstance() 
	{
		if(instance == null) {
			instance = new MemoryModeManager();
		}
		
		return instance;
	}
	
	public void onOutOfMemory(OutOfMemoryError e) 
	{
		ImageLoader.clearMemoryCache();
		
		outOfMemoryCount++;
		if(outOfMemoryCount > 0) {
			mode = MemoryMode.SAFE_MODE;
			com.lanmetra.util.glide.GlideApp.get(TheChurchApp.getAppContext()).setMemoryCategory(com.bumptech.glide.MemoryCategory.LOW);
		}
	}
	
	public void reset() 
	{
		mode = MemoryMode.DEFAULT;
		outOfMemoryCount = 0;
		com.lanmetra.util.glide.GlideApp.get(TheChurchApp.getAppContext()).setMemoryCategory(com.bumptech.glide.MemoryCategory.NORMAL);
	}
	
	public Point clampToSafeSize(Point p) 
	{
		// Only acts in safe mode, and only when either side is over 200. It scales the longer side
		// to 200 and keeps the aspect ratio, changing the given Point in place: 800x400 has aspect
		// 2, giving 200x100, and 300x600 has aspect 0.5, giving 100x200. The p.y > 0 check keeps
		// the division from using a zero height.
		if(mode == MemoryMode.SAFE_MODE && (p.x > 200 || p.y > 200) && p.y > 0) {
			float aspect = ((float)p.x)/((float) p.y);
			if(p.x >= p.y) {
				p.x = 200;
				p.y = (int) (p.x/aspect);
			} else {
				p.y = 200;
				p.x = (int) (p.y*aspect);
			}
		}
		
		return p;
	}
}
