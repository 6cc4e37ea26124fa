/*
 * Table handler whose rows are shown full screen as a carousel, each row resolving to carousel
 * content on demand. The fragment is built lazily and cached until resetFragment clears it.
 * getItemContent turns a row's placeholder handler into carousel content and stores it back in the
 * row. loadItemContent hands that content to a listener, at once when it already has data, or else
 * after loadData.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class CarouselTableHandler extends TableHandler
{
	// Fields
	private static final String TAG = "CarouselTableHandler";
	
	// Constructors
	public CarouselTableHandler()
	{
		this.type = HandlerType.CarouselTable;
	}

	@Override public Class<?> getTargetActivityClass()
	{
		return FullscreenFragmentActivity.class;
	}

	// Public methods
	@Override public HandlerFragment getFragment()
	{
		if (this.fragment == null)
		{
			this.fragment = new CarouselTableFragment(this);
		}
		return this.fragment;
	}
	
	public CarouselContentHandler getItemContent(int position)
	{
		CarouselContentHandler content = null;

		// A missing row list or an out-of-range position, including a negative one, yields null.
		if (this.tableRows != null && position >= 0 && position < this.tableRows.size())
		{
			TableRow row = this.tableRows.get(position);
			ActionHandler handler = row.getHandler();
			if (handler != null && handler instanceof NavigationHandler && "nohandler".equals(handler.toString()))
			{
				// Storing the new handler in the row means each row is converted once; a handler
				// that still is not carousel content gives null.
				handler = ContentHandler.CreateHandler("carousel", handler.getFeedUri());
				row.setHandler(handler);
			}
			if (handler != null && (handler instanceof CarouselContentHandler)) content = (CarouselContentHandler) handler;
		}
		
		return content;
	}
	
	public void loadItemContent(int position, final ContentHandler.OnContentLoadedListener listener)
	{
		CarouselContentHandler content = getItemContent(position);
		if (content != null && listener != null)
		{
			if (content.hasData())
			{
				listener.onContentLoaded(content);	
			} else {
				content.setOnContentLoadedListener(listener);
				content.loadData();
			}
		}

	}

	@Override public void resetFragment()
	{
		this.fragment = null;
	}
}
