package com.lanmetra.thechurchapp.handlers.inbox;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.detail.DetailHandler;

import java.util.Date;

/**
 * Handler for the inbox detail screen.
 */
public class InboxDetailHandler extends DetailHandler {
	//--------------------------------------------------------
	// Private Constants
	//--------------------------------------------------------
	private static final String TAG = "InboxHandler";

	//--------------------------------------------------------
	// Public Fields
	//--------------------------------------------------------
	@Expose
	public Date date;

	//--------------------------------------------------------
	// Constructors
	//--------------------------------------------------------
	public InboxDetailHandler() {
		type = HandlerType.InboxDetail;
	}

	//--------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------
	@Override
	public Class<?> getTargetActivityClass() {
		return InboxActivity.class;
	}

	@Override
	public void resetFragment() {
		this.fragment = null;
	}

	@Override
	public HandlerFragment getFragment() {
		if (this.fragment == null) {
			this.fragment = new InboxDetailFragment(this);
		}
		return this.fragment;
	}
}
