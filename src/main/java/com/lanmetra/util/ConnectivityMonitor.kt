/*
 * Tracks network reachability and shows a connection bar for Online, Limited (connected but
 * metered) or Offline. Callback and setUnmetered update the shared connected and unmetered flags,
 * and updateConnectionState maps them to a state. Only a change of state schedules
 * applyConnectionState on the main thread, after two seconds. When the network is lost, the
 * callback is re-registered if an activity is current.
 */
package com.lanmetra.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.AsyncDataUploader

object ConnectivityMonitor {
    private val handler = Handler(Looper.getMainLooper())
    private val refreshRunnable = object : Runnable {
        override fun run() {
            applyConnectionState()
        }
    }
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Starts as Online with both flags true, so the first updateConnectionState posts an update
     * only if the real state differs.
     */
    private var connectionState = ConnectionState.Online
    private var unmetered = true
    private var connected = true

    private fun applyConnectionState() {
        val app = ServiceLocator.callbacks.currentInstanceOrCreate
        when (connectionState) {
            ConnectionState.Online -> {
                val appStructure = app.structure
                // A structure that exists but has no content triggers a full app restart on
                // reconnect; a null structure does not.
                if (appStructure != null && !appStructure.hasContent()) {
                    TheChurchApp.restartApp(TheChurchApp.getAppContext())
                }
                // Queued uploads are flushed each time the debounced Online state is applied.
                AsyncDataUploader.transmitQueuedItems()
                app.showConnectionBar(false, false, false, "Online")
            }
            ConnectionState.Limited -> app.showConnectionBar(true, true, true, "Trying to connect...")
            ConnectionState.Offline -> app.showConnectionBar(true, false, false, "Offline")
        }
    }

    private fun updateConnectionState() {
        val state = when {
            connected && unmetered -> ConnectionState.Online
            connected && !unmetered -> ConnectionState.Limited
            else -> ConnectionState.Offline
        }
        if (state != connectionState) {
            connectionState = state
            // Removing the pending run first means a burst of changes inside two seconds applies
            // only the last state; Offline then Online within 2000 ms runs once, with Online.
            handler.removeCallbacks(refreshRunnable)
            handler.postDelayed(refreshRunnable, 2000)
        }
    }

    fun setUnmetered(unmetered: Boolean) {
        this.unmetered = unmetered
        updateConnectionState()
    }

    /**
     * Unlike setUnmetered this does not recompute the state; callers must follow with
     * updateConnectionState, as Callback does.
     */
    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    fun startMonitoring() {
        if (networkCallback == null) {
            networkCallback = Callback()
        }

        connected = NetworkUtils.isNetworkConnected()
        updateConnectionState()

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()

        val cm = TheChurchApp.getAppContext().applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerNetworkCallback(request, networkCallback!!)
    }

    fun stopMonitoring() {
        if (networkCallback == null) return

        val cm = TheChurchApp.getAppContext().applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.unregisterNetworkCallback(networkCallback!!)
        networkCallback = null
    }

    class Callback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            setConnected(true)
            updateConnectionState()
        }

        override fun onLost(network: Network) {
            setConnected(false)
            updateConnectionState()
            // LostRefresh runs later on the main thread and re-registers only if TheChurchApp
            // reports a current activity; otherwise the existing registration is left as is.
            Handler(Looper.getMainLooper()).post(LostRefresh)
        }

        private object LostRefresh : Runnable {
            override fun run() {
                val activity = TheChurchApp.getCurrentActivity()
                if (activity != null) {
                    // Re-register the network callback.
                    stopMonitoring()
                    startMonitoring()
                }
            }
        }
    }

}
