/*
 * Holds process-wide state as statics set up in onCreate. This includes the instance used as
 * application context, Firebase and an analytics logger, a weak reference to the current activity,
 * and a count of live activities kept by lifecycle callbacks. Activities report session starts,
 * resumes and backgrounding through the static session methods. These decide when a new session
 * begins and drain the handlers queue into a MainActivity once its content is loaded. The
 * remaining helpers cover named SharedPreferences files, runtime permissions, request parameters
 * and the React Native host serving the bundled JavaScript asset. The helpers dereference
 * instance, so onCreate must have run first.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ConnectivityMonitor;
import com.lanmetra.util.HttpCacheManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Application: global access to the app context, preferences, current activity, pending handlers, session and React Native.
 */
public class TheChurchApp extends Application implements ReactApplication {
    private static final String TAG = "TheChurchApp";

    private static final String PREFS_NO_BACKUP = "NoBackupPreferences";
    private static final String PREFS_PLAYLIST = "PlaylistPreferences";
    private static final String PREFS_SESSION = "SessionPreferences";

    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_SESSION_ID = "session_id";

    private static final String JS_BUNDLE_ASSET_NAME = "index.android.bundle";

    /**
     * Thirty minutes in milliseconds (30 × 60 × 1000 = 1,800,000), compared against differences of
     * elapsedRealtime.
     */
    private static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000;
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Handlers waiting for the main activity to navigate to them (deep links, notifications, cast).
     */
    public static final List<ActionHandler> handlers = new ArrayList<>();

    private static TheChurchApp instance;
    /**
     * Weak so that a finished activity can be collected.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static FirebaseApp firebaseApp;
    private static AnalyticsLogger analytics;

    /**
     * Incremented on every activity creation and decremented on destruction, so it counts activity
     * instances that exist, not visible ones; stopMediaPlayback reads it.
     */
    private static int activityCount = 0;
    /**
     * Nothing in this class sets this back to false, so after the first start only a background
     * timeout begins another session.
     */
    private static boolean sessionStarted = false;
    /**
     * Set when a session starts and cleared only through resetSessionState.
     */
    private static boolean sessionActive = false;
    /**
     * elapsedRealtime of the last onAppBackground call, or 0 while in the foreground; 0 turns the
     * timeout check off.
     */
    private static long backgroundTime = 0;

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is on exactly when the installed app is flagged debuggable.
            return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new MainReactPackage(), new ReactPlatformPackage());
        }

        @Override
        protected String getBundleAssetName() {
            return JS_BUNDLE_ASSET_NAME;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // initializeApp can return null; the logger then gets a null connector and only writes to
        // logcat.
        firebaseApp = FirebaseApp.initializeApp(this);
        analytics = new AnalyticsLogger(firebaseApp != null ? firebaseApp.get(AnalyticsConnector.class) : null);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityCount++;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityCount--;
                // The reference is cleared only when the destroyed activity is the tracked one, so
                // destroying an older activity does not forget a newer current one.
                if (currentActivity.get() == activity) {
                    currentActivity = new WeakReference<>(null);
                }
            }
        });

        HttpCacheManager.INSTANCE.initializeAsync();
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    public static TheChurchApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    //region Preferences
    public static SharedPreferences getDefaultPreferences() {
        // packageName + "_preferences" is the file name Android's default shared preferences use,
        // so this reads the same store as PreferenceManager's default preferences.
        return instance.getSharedPreferences(instance.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getNoBackupPreferences() {
        return instance.getSharedPreferences(PREFS_NO_BACKUP, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPlaylistPreferences() {
        return instance.getSharedPreferences(PREFS_PLAYLIST, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getSessionPreferences() {
        return instance.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
    }
    //endregion

    //region Session
    public static void clearSessionPreferences() {
        getSessionPreferences().edit().clear().apply();
    }

    public static void refreshSessionId() {
        // Each call stores a fresh random UUID, replacing any earlier id. getSessionId returns
        // null before the first call and after clearSessionPreferences.
        getSessionPreferences().edit().putString(KEY_SESSION_ID, UUID.randomUUID().toString()).apply();
    }

    private static String getSessionId() {
        return getSessionPreferences().getString(KEY_SESSION_ID, null);
    }

    /**
     * Marks the start of a new session when the app starts or returns after the session timed out in the background.
     */
    public static void onSessionStart(Activity activity) {
        currentActivity = new WeakReference<>(activity);

        // A session starts on the first call ever, or after more than SESSION_TIMEOUT_MS in the
        // background. For example, backgrounded at elapsedRealtime 100,000 and back at 1,950,000,
        // the gap of 1,850,000 exceeds 1,800,000. A backgroundTime of 0 means no background period
        // is pending, so the timeout part is skipped.
        if (!sessionStarted || (backgroundTime > 0 && SystemClock.elapsedRealtime() - backgroundTime > SESSION_TIMEOUT_MS)) {
            sessionStarted = true;
            sessionActive = true;
        }
        // Cleared on every start so that a later return measures only the next background period.
        backgroundTime = 0;
    }

    public static void onAppBackground() {
        backgroundTime = SystemClock.elapsedRealtime();
    }

    /**
     * Tracks the resumed activity; a main activity with content navigates to the pending handlers.
     */
    public static void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // A resume also drops any pending background time, without a session check.
        backgroundTime = 0;

        // Queued handlers wait until a MainActivity whose contentLoaded is true resumes. Then they
        // are removed and navigated to in insertion order until the list is empty.
        if (activity instanceof MainActivity && ((MainActivity) activity).contentLoaded) {
            while (handlers.size() > 0) {
                ((MainActivity) activity).navigateToHandler(handlers.remove(0));
            }
        }
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void resetSessionState() {
        sessionActive = false;
    }

    public static void beginSession() {
        ConnectivityMonitor.INSTANCE.startMonitoring();
    }

    public static void endSession() {
        ConnectivityMonitor.INSTANCE.stopMonitoring();
    }

    public static void incrementLaunchCount() {
        // Reads the current count (0 when never stored) and writes it plus one with apply, which
        // saves asynchronously.
        getDefaultPreferences().edit().putInt(KEY_LAUNCH_COUNT, getLaunchCount() + 1).apply();
    }

    public static int getLaunchCount() {
        return getDefaultPreferences().getInt(KEY_LAUNCH_COUNT, 0);
    }
    //endregion

    //region Permissions
    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(instance, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void ensurePermission(String permission) {
        Activity activity = getCurrentActivity();
        // Nothing is requested when the permission is already granted or no activity is tracked.
        // Otherwise the result reaches that activity's onRequestPermissionsResult with request
        // code 1.
        if (!hasPermission(permission) && activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_REQUEST_CODE);
        }
    }
    //endregion

    //region Analytics, Firebase & debug info
    public static FirebaseApp getFirebaseApp() {
        return firebaseApp;
    }

    public static AnalyticsLogger getAnalytics() {
        return analytics;
    }

    public static void addAnalyticsParams(List<Pair<String, String>> params) {
        params.add(Pair.create("launch count", String.valueOf(getLaunchCount())));
        // The session id is null until refreshSessionId has run.
        params.add(Pair.create("analytics session id", getSessionId()));
    }

    public static String getCodePushDescription() {
        return "Bundled assets://" + JS_BUNDLE_ASSET_NAME;
    }

    /**
     * Adds the install ids sent with every request to a request's params.
     */
    public static Map<String, String> addExtraParams(Map<String, String> params) {
        // A given map is filled in place and returned; null gets a new HashMap.
        Map<String, String> result = params != null ? params : new HashMap<String, String>();

        String appInstallUid = AppUtil.getAppInstallUid();
        if (appInstallUid != null) {
            result.put("uid", appInstallUid);
        }
        // suiid is always put, while uid is added only when an install uid exists.
        result.put("suiid", AppUtil.getUserInstallId());

        return result;
    }
    //endregion

    public static void restartApp(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK discards the current task so the splash screen starts a fresh
        // one, and lets a non-activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Releases the media player when the last activity is gone and nothing is playing.
     */
    public static void stopMediaPlayback() {
        // Release happens only when no activity instance remains; releaseIfIdle makes the idle
        // check.
        if (activityCount <= 0) {
            MediaPlaybackManager.releaseIfIdle();
        }
    }

    /**
     * Logs analytics events to the Firebase analytics connector when one is available.
     */
    public static class AnalyticsLogger {
        private static final String ORIGIN_APP = "app";

        /**
         * Null when Firebase or its analytics connector is unavailable; each method then logs at
         * debug level instead. Events and properties are sent with origin "app".
         */
        private final AnalyticsConnector connector;

        AnalyticsLogger(AnalyticsConnector connector) {
            this.connector = connector;
        }

        public void logEvent(String name, Bundle params) {
            if (connector != null) {
                connector.logEvent(ORIGIN_APP, name, params);
            } else {
                Log.d(TAG, "Analytics event " + name + ": " + params);
            }
        }

        public void setUserProperty(String name, String value) {
            if (connector != null) {
                connector.setUserProperty(ORIGIN_APP, name, value);
            } else {
                Log.d(TAG, "Analytics user property " + name + "=" + value);
            }
        }
    }
}
