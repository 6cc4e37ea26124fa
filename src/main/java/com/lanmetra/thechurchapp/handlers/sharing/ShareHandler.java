/*
 * Carries the plain and HTML bodies of a share action, which Gson can expose, and works out the
 * share style from the constructor argument or, if that is null, from the inherited handler name.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class ShareHandler extends NavigationHandler {
	
	// types
	public static enum ShareStyle {
		DEFAULT_SHARE, HTML_SHARE
	}
	private ShareStyle			style = null;
	
	@Expose public String body;
	@Expose public String htmlBody;
	
	public ShareStyle getStyle() {
		// The name match ignores case and the result is kept in style. Any other name leaves style
		// null, so the check runs again on each call.
		if (style == null && handlerName != null) {  // fall back to handler name
			if (handlerName.equalsIgnoreCase("defaultShare")) {
				style = ShareStyle.DEFAULT_SHARE;
			} else if (handlerName.equalsIgnoreCase("htmlShare")) {
				style = ShareStyle.HTML_SHARE;
			}
		}
		return style;
	}
	
	public ShareHandler(ShareStyle style) {
		this.style = style;
	}

	
}
