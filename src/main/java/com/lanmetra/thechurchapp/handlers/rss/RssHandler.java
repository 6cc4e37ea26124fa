package com.lanmetra.thechurchapp.handlers.rss;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.ArrayList;
import java.util.List;

public class RssHandler extends NavigationHandler {
	public RssHandler() {
		super();
		type = HandlerType.RSSList;
		messages = new ArrayList<>();
	}

	@Override
	public Parser getParser() {
		return new FeedParser();
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new RssFragment(this);
		}

		return fragment;
	}

	@Override
	public void resetFragment() {
		fragment = null;
	}

	@Override
	public boolean loadData() {
		String url = feedUri.toString().replace("feed://", "http://");
		return loadData(url);
	}

	public List<FeedItem> messages;
	public String title;
	
	protected HandlerFragment fragment = null;;
	
	private static final String TAG = "RssHandler";
}
