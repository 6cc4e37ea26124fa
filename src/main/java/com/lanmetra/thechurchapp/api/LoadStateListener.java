/*
 * Callback reporting only whether a load succeeded or failed.
 */
package com.lanmetra.thechurchapp.api;

public interface LoadStateListener {
	void onLoadSucceeded();
	void onLoadFailed();
}
