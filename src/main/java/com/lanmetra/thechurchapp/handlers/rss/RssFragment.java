/*
 * Shows an RssHandler's parsed items in the table list and opens a tapped item in the in-app
 * browser. initializeContent reuses the adapter unless its activity was destroyed. A tap records
 * the item as read in a private preferences file keyed by its link key, refreshes the rows and
 * then starts an intent carrying the item's title and full HTML page.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;

import java.util.List;

public class RssFragment extends TableFragment {
	private FeedItemAdapter adapter;
	
	/**
	 * Kept for the platform, which recreates fragments through a no-argument constructor.
	 */
	public RssFragment() {
		
	}
	
	@SuppressLint("ValidFragment")
	public RssFragment(RssHandler handler) {
		super(handler);
	}
	
	@Override
	public void initializeContent() {
		RssHandler handler = (RssHandler) this.handler;
		
		List<FeedItem> items =  handler.messages;

		// With no items the error view is shown and the title and adapter are left untouched.
		if (items.size() == 0) {
			// no items
			showError();
			return;
		}

		// An adapter created for a destroyed activity cannot be reused, so it is dropped and built
		// again below.
		if (DeviceUtils.isActivityDestroyed(getActivity())) {
			// activity is destroyed, so adapter is also destroyed.  remove reference and recreate.
			adapter = null;
		}
		
		if (adapter != null) {
			adapter.setHeader(handler.header);
			adapter.setItems(items);
		}
		else {
			adapter = new FeedItemAdapter(getActivity(), this, getRowLayoutResourceId(), items, handler.header);
		}
		
		setRecyclerViewAdapter(adapter);
		String title = StringUtils.isNotEmpty(handler.title) ? handler.title : "";
		setTitle(title);
		showContent();
	}
	
	@Override
	public int getRowLayoutResourceId() {
		return R.layout.rss_row;
	}
	
	@Override
	public void onClick(View v) {
		FeedItem item = (FeedItem) v.getTag();
		
		// commit writes the flag synchronously, before the list is redrawn.
		SharedPreferences sharedPrefs = getActivity().getSharedPreferences(getString(R.string.rss_history), android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(item.getLinkKey(), true);
		editor.commit();
		// Redraws the rows after the read flag is stored.
		adapter.notifyDataSetChanged();
		
		// Can yield a null intent, which shows the generic error toast instead of navigating.
		NavigationHandler handler = NavigationHandler.CreateHandler("internalBrowser", item.getLink());
		Intent intent = handler.getIntent(getActivity());
		
		if (intent != null) {
			intent.putExtra("title", item.getTitle());
			intent.putExtra("content", item.buildHtml());
			startActivity(intent);
		}
		else {
			Log.e(TAG, "Could not create intent for rss item");
			AppUtil.showToast(getActivity(), getString(R.string.error_generic));
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping the adapter makes the next initializeContent build a fresh one.
		adapter = null;
	}

	private static final String TAG = "RssFragment";
	
}
