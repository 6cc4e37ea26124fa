/*
 * Navigation handler that shows a content URI either inside the app, through a BrowserFragment in
 * BrowserActivity, or in another app through an ACTION_VIEW intent; the style field picks which.
 * URIs that HttpStatus reports as sap or lanmetra schemes are turned into a separate action
 * handler and navigated to directly. loadData skips any download when a content URI is known and
 * asks an attached fragment to start showing content. Parcel reads and writes must stay in step
 * and end with the handler's JSON form. The nested types describe JSON callback requests, such as
 * a current-location request, and the typed arguments sent back.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.util.List;

public class BrowserHandler extends NavigationHandler {
	private static final String TAG = "BrowserHandler";
	/**
	 * Cached fragment: getFragment creates it lazily only for the internal style, and
	 * resetFragment clears it.
	 */
	protected HandlerFragment fragment = null;
	
	public static final String JSON_VALUE = "browser";
	public static final String CALLBACK_SCHEME = "browser";
	public static final String CALLBACK_HOST = "callback";
	
	@Expose @SerializedName("contentUrl")
	public Uri contentUri;
	public Uri getContentUri() {
		return contentUri;
	}
	
	@Expose(serialize = false) @SerializedName("actionSheet")
	public SharingData sharingData = null;
	
	@Expose
	protected BrowserStyle style = BrowserStyle.Internal;
	
	@Expose
	public boolean showBrowserControls;
	
	@Override
	public boolean loadData() {
		if(getContentUri() != null) {
			// A known URI needs no download, so the state is marked complete at once.
			dataState = DataState.DOWNLOAD_COMPLETE;
			if(fragment != null) {
				fragment.showLoading();
				// initializeContent runs only once the fragment is attached to an activity; before
				// that, only the loading indicator is shown.
				if(fragment.getActivity() != null)
					fragment.initializeContent();	
			}			
			return true;
		}
		else
			return super.loadData();
	}
	
	@Override
	public void resetFragment() {
		fragment = null;
	}
	
	public void setFragment(HandlerFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public HandlerFragment getFragment() {
		// The external style never creates a fragment, so this returns null for it unless one was
		// given through setFragment.
		if(fragment == null && style == BrowserStyle.Internal) 
			fragment = new BrowserFragment(this);
		return fragment;
	}
	
	@Override
	public Intent getIntent(Context context) {
		if(style == BrowserStyle.External) {
			// Callers get null when there is nothing to open.
			if(getContentUri() == null)
				return null;
			Intent i = new Intent(android.content.Intent.ACTION_VIEW);

		    // NEW_TASK lets the intent be started from a context that is not an activity.
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		    i.setData(NetworkUtils.ensureScheme(getContentUri()));
		    return i;
		}
		else
			return super.getIntent(context);
	}
	
	@Override
	public Class<?> getTargetActivityClass() {
		if(style == BrowserStyle.Internal)
			return BrowserActivity.class;
		else
			return super.getTargetActivityClass();		
	}		
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);		
		contentUri = StringUtils.parseUri("BrowserHandler", in.readString());
		// Enum.valueOf throws if the stored name matches no constant; writeToParcel stores
		// style.name().
		style = Enum.valueOf(BrowserStyle.class, in.readString());
		showBrowserControls = (in.readInt() > 0);
		// The trailing JSON string must stay the last field read, matching the final write in
		// writeToParcel.
		safeParseJson(in.readString());
	}

	@Override
	protected Uri getRequestUri() {
		Uri feedUri = getContentUri();
		if(feedUri == null)
			feedUri = super.getRequestUri();
		return feedUri;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		super.writeToParcel(out, flag);		
		// A null URI is written as a null string, which readFromParcel hands to
		// StringUtils.parseUri.
		out.writeString((contentUri != null) ? contentUri.toString() : null);
		out.writeString(style.name());
		// Stored as 1 or 0; read back as true for any positive int.
		out.writeInt(showBrowserControls ? 1 : 0);
        out.writeString(toJson());
	}
	
	@Override
	public void navigate(Context context, int errorId, int intentFlags) {
		
		Uri uri = getContentUri();
		
		// The scheme shortcut needs an Activity because the created handler's navigate takes one;
		// any other context falls through to the style-based path.
		if(context instanceof Activity && (HttpStatus.isSapScheme(uri) || HttpStatus.isLanmetraScheme(uri))) {
			
			ActionHandler handler = ActionHandler.createSapActionItem(uri);

			// A null result or a non-navigation handler makes this call do nothing.
			if(handler != null && handler instanceof NavigationHandler) {
				((NavigationHandler)handler).navigate((Activity)context);	
			}
		}
		else {
			if(style == BrowserStyle.External) {
				Intent intent = getIntent(context);
				boolean handled = false;
	
				// A null from resolveActivity means no installed app can view the URI, so the
				// error toast is shown instead of calling startActivity.
				if(intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
					intent.addFlags(intentFlags);
					context.startActivity(intent);
					handled = true;
				}
	
				if(!handled) {
					AppUtil.showToast(context, context.getString(errorId));
				}
			}
			else {
				super.navigate(context, errorId, intentFlags);				
			}			
		}
	}	
	
	public BrowserHandler() {
		super();
	}

	public static final Parcelable.Creator<NavigationHandler> CREATOR = new HandlerCreator();

	public enum BrowserStyle {
		@SerializedName("internal")
		Internal,
		@SerializedName("external") 
		External
	}
	
	/**
	 * JSON callback payload: a list of requests, each naming the data wanted, the method, and the
	 * callback to invoke with typed arguments.
	 */
	public static class CallbackContent {
		@Expose
		public List<RequestItem> requests;
	}
	
	public static class RequestItem {		
		@Expose
		public RequestId id;
		
		@Expose
		public MethodType method;
		
		@Expose
		public CallbackMethod callback;

		public enum MethodType
		{
			@SerializedName("none") NONE,
			@SerializedName("get") GET,
			@SerializedName("unknown") UNKNOWN
		}
		
		public enum RequestId
		{
			@SerializedName("none") NONE,
			@SerializedName("currentLocation") CURRENT_LOCATION,
			@SerializedName("unknown") UNKNOWN 
		}
	}
	
	public static class CallbackMethod {
		@Expose
		public String name;
		@Expose
		public List<CallbackArg> args;		 
	}
	
	public static class CallbackArg {
		@Expose
		public ArgName name;
		@Expose
		public ArgType type;
				
		public enum ArgName 
		{
			@SerializedName("none") NONE,
			@SerializedName("error") ERROR,
			@SerializedName("lat") LAT,
			@SerializedName("lng") LNG,
			@SerializedName("unknown") UNKNOWN
		}
		
		public enum ArgType 
		{
			@SerializedName("none") NONE,
			@SerializedName("double") DOUBLE,
			@SerializedName("string") STRING,
			@SerializedName("unknown") UNKNOWN
		}
	}
}
