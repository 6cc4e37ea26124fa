package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;

import com.lanmetra.util.http.HttpRequestOptions;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handler for the inbox screen.
 */
public class InboxHandler extends TableHandler {
	//--------------------------------------------------------
	// Public Constants
	//--------------------------------------------------------
	public static final String JSON_VALUE = "inbox";

	//--------------------------------------------------------
	// Private Constants
	//--------------------------------------------------------
	private static final String TAG = "InboxHandler";
    private static final String INBOX_LAST_READ_TIME_KEY = "inbox_last_read_time";
	private static final int INITIAL_PAGE_COUNT = 1;

	//--------------------------------------------------------
	// Variables
	//--------------------------------------------------------
    private static long lastReadTime = 0;

    protected HandlerFragment fragment = null;

	public boolean inboxEnabled = false;

    private int pageCount = INITIAL_PAGE_COUNT;
	public boolean canLoadMore = false;

	@Expose
	public String settingsUrl = null;

	//--------------------------------------------------------
	// Static Methods
	//--------------------------------------------------------
    public static long getLastReadTime() {
        return lastReadTime;
    }

    public static void loadSavedReadTime() {
        SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
        lastReadTime = preferences.getLong(INBOX_LAST_READ_TIME_KEY, 0);
    }

    public static void saveReadTime() {
        lastReadTime = AppUtil.currentDate().getTime();

        SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(INBOX_LAST_READ_TIME_KEY, lastReadTime);
        // commit() writes synchronously, so the new time is stored before this returns.
        editor.commit();
    }

	//--------------------------------------------------------
	// Constructors
	//--------------------------------------------------------
	public InboxHandler() {
		super();
		type = HandlerType.Inbox;
		handlerName = JSON_VALUE;
	}

	//--------------------------------------------------------
	// Overridden Methods
	//--------------------------------------------------------
    @Override
    public void FeedLoaded(String feed, int statusCode, Map<String, String> headers, boolean isFromCache) {
		// Only the first page takes the base path, which also handles caching and empty state;
		// later pages are merged and the list redrawn.
		if (pageCount == INITIAL_PAGE_COUNT) {
			super.FeedLoaded(feed, statusCode, headers, isFromCache);
		} else {
			safeParseJson(feed);

			InboxFragment fragment = (InboxFragment)getFragment();
			// Redraw only when the fragment has a view; a detached fragment picks up the merged
			// rows when it is shown again.
			if (fragment != null && fragment.getView() != null) {
				fragment.refreshList();
			}
		}
	}

	@Override
	public Class<?> getTargetActivityClass() {
		return InboxActivity.class;
	}

    @Override
    protected void onParseCompleted() {
        // Show the empty state when there are no rows
        if (tableRows == null || tableRows.size() <= 0) {
			// An empty inbox shows the empty state instead of the table.
			getFragment().showError(ActionHandler.FailureReason.EMPTY);
        } else {
			super.onParseCompleted();
		}
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);

        // Must read in the same order writeToParcel writes.
        settingsUrl = parcel.readString();
    }

	@Override
	public void loadDataFailed(ActionHandler.FailureReason finalFailureReason) {
		// Failures on later pages are ignored so rows already shown are not replaced by an error.
		if (pageCount == INITIAL_PAGE_COUNT) {
			super.loadDataFailed(finalFailureReason);
		}
	}

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);

        parcel.writeString(settingsUrl);
    }

	//--------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------
	@Override
	public HandlerFragment getFragment() {
		if (this.fragment == null) {
			this.fragment = new InboxFragment(this);
		}
		return this.fragment;
	}

	@Override
	public HttpRequestOptions getHttpURLConnectionOptions() {
		HttpRequestOptions options = super.getHttpURLConnectionOptions();

		options.contentType = "application/json";
		// With pageCount 2 the body is {"items":{"page":2}}. Locale.US keeps the digits ASCII.
		options.body = String.format(Locale.US, "{\"items\":{\"page\":%d}}", pageCount).getBytes();

		return options;
	}

    @Override
    public Intent getIntent(Context context) {
        Intent intent = super.getIntent(context);
		intent.putExtra("suppress_custom_back_navigation", true);
		return intent;
    }

	@Override
	public boolean loadData() {
        // We don't want to proceed with loading the data if notifications are disabled
		inboxEnabled = SettingsHandler.notificationsEnabled(null);
		if (!inboxEnabled) {
			getFragment().showError(ActionHandler.FailureReason.DISABLED);
			return false;
		}

		// Restart at page one only for a fresh load, not while one is running or done.
		if (!isLoadingOrLoaded()) {
			pageCount = INITIAL_PAGE_COUNT;
		}
		return super.loadData(getFeedSource());
	}

	@Override
	public boolean parseJson(String response) {
		// Keep track of the original table rows, and then null them out so the parsing will use new data
		List<TableRow> newTableRows = new ArrayList<>();
		// Copy the rows already shown so that each new page is appended to them rather than
		// replacing them.
		if (StringUtils.isNotEmpty(this.tableRows)) {
			newTableRows.addAll(this.tableRows);
		}
		// Clear the rows so the base parser fills tableRows with only this response's page.
		tableRows = null;

		// Parse the actual response
		boolean parsed = super.parseJson(response);
		if (parsed) {
			// More pages are offered only while the last page returned rows; an empty page stops
			// paging. A failed parse leaves this flag unchanged.
			this.canLoadMore = StringUtils.isNotEmpty(this.tableRows);

			if (this.tableRows != null) {
				newTableRows.addAll(this.tableRows);
			}
		}
        // On a failed parse this restores just the earlier rows. On success it holds the earlier
        // rows followed by the new page.
        this.tableRows = newTableRows;

		return parsed;
	}

	@Override
	public void resetFragment() {
		// Drop the cached fragment so getFragment builds a new one.
		this.fragment = null;
	}

	public void loadMore() {
		// Increment before building options so the request body names the next page.
		pageCount += 1;

		ApiClient apiClient = ApiClient.getInstance();
		apiClient.fetchFeedWithOptions(getFeedSource(), getHandlerName(), this, getHttpURLConnectionOptions());
	}
}
