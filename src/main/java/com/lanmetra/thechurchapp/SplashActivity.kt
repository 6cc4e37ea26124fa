/*
 * Decides at launch whether to open the utility screen or the main app, then routes any deep link
 * or notification carried by the launch intent. onCreate prepares the window and session, then
 * either starts AppUtilityActivity or runs proceedToMain, which starts the session, routes the
 * intent and finishes this activity. Deep links from the intent's data URI are queued with
 * NavigationHandler. If none parse, the URI is treated as a short link and resolved with HEAD
 * requests, and the intent's notification extras are reported and queued.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import com.lanmetra.thechurchapp.api.AsyncDataUploader
import com.lanmetra.thechurchapp.api.Lanmetra
import com.lanmetra.thechurchapp.dataObjects.MetricData
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.AppLog
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.HttpStatus
import com.lanmetra.util.ServiceLocator
import com.lanmetra.util.StringUtils
import com.lanmetra.util.http.DownloadManager
import com.lanmetra.util.http.FeedResponseCallback
import com.lanmetra.util.http.HttpRequestOptions

class SplashActivity : Activity() {
    companion object {
        private val TAG = "SplashActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWindow()
        if (!DeviceUtils.isTablet()) {
            // Phones get a fixed requestedOrientation value; tablets keep whatever the manifest or
            // system gives.
            requestedOrientation = 7
        }
        val isAppUtility: Boolean = Lanmetra.isAppUtility()
        if (isAppUtility) {
            launchAppUtility()
        } else {
            proceedToMain()
        }
    }

    override fun onStop() {
        super.onStop()
        // Runs on every stop of this activity, including the stop that follows its own finish().
        TheChurchApp.onAppBackground()
    }

    private fun setupWindow() {
        logDisplayInfo()
        window.setFormat(PixelFormat.RGBA_8888)
        // Session preferences are cleared before a new session id is made, so no value from a
        // previous session survives into this launch.
        TheChurchApp.clearSessionPreferences()
        TheChurchApp.refreshSessionId()
    }

    private fun launchAppUtility() {
        // Skips the launch if the activity is already finishing, so a second start is not issued.
        if (!isFinishing) {
            val intent = Intent(this, AppUtilityActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }
    }

    private fun proceedToMain() {
        if (isFinishing) {
            return
        }
        TheChurchApp.onSessionStart(this)
        // Routing reads getIntent(), so it must run before finish().
        routeLaunchIntent()
        finish()
    }

    private fun routeLaunchIntent() {
        // An active session relaunches MainActivity, and the home navigation is skipped; otherwise
        // home is opened only when every queued deep link allows it.
        if (TheChurchApp.isSessionActive()) {
            MainActivity.launchApp("3DD475", this, Intent.FLAG_ACTIVITY_CLEAR_TOP)
        } else if (shouldNavigateHome()) {
            NavigationHandler.navigate("home", null, TheChurchApp.getAppContext())
        }
        val intent: Intent = getIntent()
        val data: android.net.Uri? = intent.getData()
        val handled: Boolean = queueSapHandlersFromUri(data)
        // resolveShortUrl's result is ignored, so notification handling still runs while a short
        // link is being resolved.
        if (!handled) {
            resolveShortUrl(data)
        }
        if (!handled) {
            processNotificationIntent(intent)
        }
    }

    private fun logDisplayInfo() {
        AppLog.log(TAG, getPackageName())
        val metrics = DisplayMetrics()
        getWindowManager().getDefaultDisplay().getMetrics(metrics)
        AppLog.log(TAG, metrics.widthPixels.toString() + "x" + metrics.heightPixels)
        AppLog.log(TAG, metrics.toString())
    }

    /**
     * Returns false as soon as one handler declines to pop to the main tabs; with no handlers from
     * the URI or the intent it returns true. Example: handlers answering true and false give
     * false.
     */
    private fun shouldNavigateHome(): Boolean {
        val intent: Intent = getIntent()
        var sapHandlers: List<ActionHandler>? = NavigationHandler.getSapHandlersFromUri(intent.getData())
        if (!StringUtils.hasItems(sapHandlers)) {
            val sapHandler: ActionHandler? = NavigationHandler.getSapHandlerFromIntent(intent)
            if (sapHandler != null) {
                sapHandlers = listOf(sapHandler)
            }
        }
        if (StringUtils.hasItems(sapHandlers)) {
            for (handler in sapHandlers!!) {
                if (!handler.shouldPopToMainTabsBeforeDeepLink()) {
                    return false
                }
            }
            return true
        }
        return true
    }

    private fun processNotificationIntent(intent: Intent) {
        // A metric is sent only when the "id" extra is non-empty; "metrics_url" may be null and is
        // passed through as is.
        val id: String? = intent.getStringExtra("id")
        if (StringUtils.isNonEmpty(id)) {
            val metricData = MetricData()
            metricData.type = "notification_event"
            metricData.subtype = intent.getStringExtra("subtype")
            metricData.action = "opened"
            metricData.id = id
            val url: String? = intent.getStringExtra("metrics_url")
            val uploader: AsyncDataUploader = AsyncDataUploader.getInstance()
            uploader.uploadMetric(metricData, url)
        }
        // The intent's handler is queued whether or not a metric was sent.
        val sapHandler: ActionHandler? = NavigationHandler.getSapHandlerFromIntent(intent)
        if (sapHandler != null) {
            NavigationHandler.queueSapHandler(sapHandler)
        }
    }

    /**
     * True only when the URI yields at least one handler, which is then queued.
     */
    private fun queueSapHandlersFromUri(uri: android.net.Uri?): Boolean {
        val sapHandlers: List<ActionHandler>? = NavigationHandler.getSapHandlersFromUri(uri)
        if (StringUtils.hasItems(sapHandlers)) {
            NavigationHandler.queueSapHandlers(sapHandlers)
            return true
        }
        return false
    }

    private fun resolveShortUrl(c: android.net.Uri?): Boolean {
        // Only https URIs are resolved; null or other schemes return false and nothing is
        // requested.
        if (c == null || !("https" == c.getScheme())) {
            return false
        }
        val httpRequestOptions = HttpRequestOptions()
        httpRequestOptions.track = false
        // The same HEAD options, with tracking off, serve both this request and the nested one.
        httpRequestOptions.method = "HEAD"
        val permaLinkCallback = object: FeedResponseCallback {
            override fun onResponse(bytes: ByteArray?, responseCode: Int, headers: Map<String, String>?, errorFlag: Boolean, offlineFlag: Boolean) {
                // The header is parsed before the status check; the nested request needs a
                // non-client-error status and a parseable header.
                val uri: Uri? = StringUtils.parseUri(TAG, headers?.get("X-Sap-Short-Url"))
                if (!HttpStatus.isClientError(responseCode)) {
                    if (uri != null) {
                        // Resolve the short url it points to before handling the deep link
                        ServiceLocator.createDownloader(object : FeedResponseCallback {
                            override fun onError(url: String) {
                                // The URL handed to onError is parsed as a deep link; on success
                                // the short URL is marked handled.
                                val resolvedUri: Uri? = StringUtils.parseUri(TAG, url)
                                val handled = queueSapHandlersFromUri(resolvedUri)
                                if (handled) {
                                    DownloadManager.onUrlHandled(uri.toString())
                                }
                            }
                        }).download(uri.toString(), null, httpRequestOptions)
                    }
                }
            }
            override fun onError(url: String) {
                val uri: Uri? = StringUtils.parseUri(TAG, url)
                val handled: Boolean = queueSapHandlersFromUri(uri)
                if (handled) {
                    // Marks the original https link handled only when its URL produced queued
                    // handlers.
                    DownloadManager.onUrlHandled(c.toString())
                }
            }
        }
        ServiceLocator.createDownloader(permaLinkCallback).download(c.toString(), null, httpRequestOptions)
        // True means the request was started, not that resolution succeeded.
        return true
    }
}
