/*
 * A navigation handler that can send load results to an optional LoadStateListener instead of
 * using the parent's handling, and that also stores its title in its Parcel state. When a callback
 * is set, parse success and load failure go only to that callback; otherwise the parent handles
 * them.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Parcel;
import android.util.Log;

import com.lanmetra.thechurchapp.api.LoadStateListener;

public class FragmentCompatNavigationHandler extends NavigationHandler {

	public static final String TAG = "FragmentCompatNavigationHandler";

	private LoadStateListener fragmentCompatCallback = null;

	@Override
	protected void onParseCompleted() {
		Log.d(TAG, "Parse completed");
		if(fragmentCompatCallback != null)
			fragmentCompatCallback.onLoadSucceeded();
		else
			super.onParseCompleted();
	}

	@Override
	public void loadDataFailed(FailureReason reason) {
		if(fragmentCompatCallback != null) {
			dataState = DataState.DOWNLOAD_FAILED;
			fragmentCompatCallback.onLoadFailed();
		}				
		else
			super.loadDataFailed(reason);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		// Reads the title after the parent's fields, in the same order writeToParcel writes them;
		// any other order would read the wrong values.
		setTitle(in.readString());
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		super.writeToParcel(out, flag);
		
		out.writeString(getTitle());
	}
	
	
	public void setHandlerFragmentCompatCallback(LoadStateListener callback) {
		fragmentCompatCallback = callback;
	}	
}
