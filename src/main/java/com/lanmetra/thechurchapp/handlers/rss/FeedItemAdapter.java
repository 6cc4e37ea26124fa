package com.lanmetra.thechurchapp.handlers.rss;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.resources.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FeedItemAdapter extends BaseArrayAdapter<FeedItem> {

	public FeedItemAdapter(Context context, OnClickListener listener, int resourceId, List<FeedItem> items, Header header) {
		super(context, listener, resourceId, items, header);
	}
	
	@Override
	protected void bindItemView(int position, View v, FeedItem item) {
		super.bindItemView(position, v, item);

		TextView textTitle = (TextView) v.findViewById(R.id.item_title);
		TextView textSummary = (TextView) v.findViewById(R.id.item_summary);
		TextView textDate = (TextView) v.findViewById(R.id.item_date);
		ImageView imageView = (ImageView) v.findViewById(R.id.item_viewed_flag);
		
		textTitle.setText(item.getTitle());
		textSummary.setText(item.getSummary());
		
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -1);
		Date today = c.getTime();
		
		c.add(Calendar.DAY_OF_YEAR, -1);
		Date yesterday = c.getTime();
		
		if((item.getDate() != null) && (item.getDate().compareTo(today) > 0)) {
			//if date is within the last day...
			textDate.setText("Today");
		}
		else if((item.getDate() != null) && (item.getDate().compareTo(yesterday) > 0)) {
			//if date is within the last two days...
			textDate.setText("Yesterday");
		}
		else {
			//if date is before yesterday...
			if(item.getDate() != null) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d");
				textDate.setText(dateFormat.format(item.getDate()));
			}
		}

		SharedPreferences sharedPrefs = getContext().getSharedPreferences(TheChurchApp.getAppContext().getString(R.string.rss_history), android.content.Context.MODE_PRIVATE);
		boolean itemRead = sharedPrefs.getBoolean(item.getLinkKey(), false);
		
		if(itemRead) {
			imageView.setVisibility(View.INVISIBLE);
		}
		else {
			imageView.setVisibility(View.VISIBLE);
		}
	}
}
