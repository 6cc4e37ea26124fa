/*
 * Callbacks for an application instance load starting, failing with its context and exception, and
 * completing.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

public interface AppLoadListener
{
	void onLoadStarted(ApplicationInstance instance);
	void onLoadError(ApplicationInstance instance, AppLoadContext context, Exception e);
	void onLoadComplete(ApplicationInstance instance);
}
