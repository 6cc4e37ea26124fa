/*
 * Keeps a per-app record of push registration and gets a Firebase instance-ID token, which it
 * sends to each app's token URL. The record is a static map from appKey to Boolean, stored as JSON
 * in no-backup preferences. Every read or write reloads the map from storage first, and every
 * write saves the whole map again. A registration runs from registerIfNeeded or requestToken,
 * through a background Firebase request, then stores the token and passes it to sendToken and
 * sendTokenToServer. The server's reply may dispatch navigation items, and failures are logged to
 * analytics through reportError.
 */
package com.lanmetra.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

import com.google.firebase.FirebaseApp;
import com.lanmetra.util.http.Downloader;
import com.lanmetra.util.http.FeedResponseCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PushRegistration {
    /**
     * In-memory copy of the stored map: missing means never attempted, false means prompted but
     * not confirmed, and true means registered. loadRegistry replaces it whenever stored JSON
     * exists, so it starts empty only until something is saved.
     */
    private static HashMap<String, Boolean> registry = new HashMap<>();

    public static void registerIfNeeded(AppHandler handler) {
        if (ApplicationInstance.getRootInstance().activeShowcaseHandler != null) {
            return;
        }

        if (handler == null || !handler.supportsPushNotifications()) {
            return;
        }

        // Marks the handler as registered before the check below. setRegistration does nothing
        // when appKey is null.
        setRegistration(handler, true);

        if (isRegistered(handler)) {
            requestToken(handler);
        } else {
            Boolean registration = getRegistration(handler);
            if (registration == null) {
                // this is the first time we're trying to do the registration dance
                setRegistration(handler, false);
                handler.dispatchPromptForPushNotification();
            }
        }
    }

    private static void sendTokenToServer(AppHandler handler, String deviceToken)
    {
        if (handler != null && handler.getPushTokenUrl() != null) {
            // Adds the token and the user install id as query parameters after the handler's token
            // URL, for example "<pushTokenUrl>?token=<token>&suiid=<id>".
            final String url = String.format("%s?token=%s&suiid=%s", handler.getPushTokenUrl(), deviceToken, AppUtil.getUserInstallId());

            Downloader downloader = ServiceLocator.createDownloader(new FeedResponseCallback() {
                @Override
                public void onResponse(byte[] response, int statusCode, Map<String, String> responseHeaders, boolean mightContinueDownload, boolean responseCached) {
                    // Client-error statuses are sent to analytics and stop here. Other non-200
                    // statuses pass the next check without any effect.
                    if (HttpStatus.isClientError(statusCode)) {
                        PushRegistration.reportError(url, response, statusCode, null);
                        return;
                    }
                    TableHandler tableHandler = new TableHandler();
                    // A fresh TableHandler parses the body, and navigation items are dispatched
                    // only for a 200 reply whose JSON parses.
                    if (statusCode == 200 && response != null && tableHandler.safeParseJson(new String(response))) {
                        tableHandler.dispatchNavigationItems();
                    }
                }

                @Override
                public void onError(Exception e) {
                    // A transport failure has no HTTP status, so 0 is reported as the code.
                    PushRegistration.reportError(url, null, 0, e);
                }
            });

            downloader.download(url);
        }
    }

    public static String getDeviceToken(){
        SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
        // Returns null until a Firebase success callback in requestToken has stored a token under
        // this key.
        return prefs.getString("PushDeviceToken", null);
    }

    public static Boolean getRegistration(AppHandler handler) {
        if (handler != null && handler.appKey != null) {
            // Reloads from storage on every call, so values written through other paths are seen.
            loadRegistry();
            return registry.get(handler.appKey);
        }
        return null;
    }

    private static GsonBuilder createGsonBuilder() {
        GsonBuilder builder = new GsonBuilder();
        // Gives Gson a creator for HashMap<String, Boolean>, so deserializing the registry type
        // yields a HashMap.
        builder.registerTypeAdapter(
                registryType(),
                new InstanceCreator<HashMap<String, Boolean>>() {
                    @Override
                    public HashMap<String, Boolean> createInstance(Type type) {
                        return new HashMap<>();
                    }
                }
        );
        return builder;
    }

    private static Type registryType() {
        return new TypeToken<HashMap<String, Boolean>>() {}.getType();
    }

    public static void reportError(String endpoint, byte[] body, int errorCode, Exception e) {
        // Picks the description in order: the exception's localized message, then the response
        // body as text, then the status code in decimal. For example, an exception with a null
        // message and a null body, at code 0, gives "0".
        String description = null;

        if (e != null) {
            description = e.getLocalizedMessage();
        }

        if (null == description) {
            if (null != body) {
                description = new String(body);
            }
        }

        if (null == description) {
            description = String.format(Locale.US, "%d", errorCode);
        }

        // The anonymous map below is an inner class, so the values it captures must be final or
        // effectively final, which these copies are.
        final String errorDescription = description;
        final String finalUrl = endpoint;

        Analytics.INSTANCE.logEvent("platform_endpoints_error", new HashMap<String, Object>() {{
            put("error_code", errorCode);
            put("error_description", errorDescription);
            put("url", finalUrl);
        }});
    }

    public static boolean isRegistered(AppHandler handler) {
        Boolean registration = getRegistration(handler);
        // Treats a missing entry, or a null or key-less handler, as not registered.
        return registration != null ? registration : false;
    }

    private static void loadRegistry() {
        SharedPreferences prefs = TheChurchApp.getNoBackupPreferences();
        SharedPreferences defPrefs = TheChurchApp.getDefaultPreferences();

        // if prior instance stored this in default preferences, copy to noBackup storage
        if (defPrefs.contains("pushNotificationAppKeyRegistry")) {
            String existingRegistry = defPrefs.getString("pushNotificationAppKeyRegistry", null);
            prefs.edit().putString("pushNotificationAppKeyRegistry", existingRegistry).commit();
            defPrefs.edit().remove("pushNotificationAppKeyRegistry").commit();
        }

        String json = prefs.getString("pushNotificationAppKeyRegistry", null);
        // With nothing stored, the in-memory map is left as it is.
        if (json == null) return;

        registry = createGsonBuilder().create().fromJson(json, registryType());
    }

    /**
     * Requests a push token in the background and sends it to the server once available.
     * @param handler
     */
    public static void requestToken(final AppHandler handler) {
        if (handler == null || !handler.supportsPushNotifications()) {
            return;
        }

        // Records the handler as registered before the token arrives, whatever the Firebase result
        // turns out to be.
        setRegistration(handler, true);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Log.d("PushUtil", "Trying to register for push notifications");

                    FirebaseApp firebaseApp = TheChurchApp.getFirebaseApp();
                    // getInstanceId is asynchronous, so doInBackground returns once the listeners
                    // are attached. The token is handled later in onSuccess or onFailure.
                    if (firebaseApp != null)
                    {
                        FirebaseInstanceId.getInstance(firebaseApp).getInstanceId()
                        .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                String deviceToken = instanceIdResult.getToken();

                                if (deviceToken != null)
                                {
                                    Log.d("PushUtil", "Got token=" + deviceToken);

                                    // The token is saved before it is sent, so getDeviceToken can
                                    // return it even if the upload fails.
                                    SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
                                    editor.putString("PushDeviceToken", deviceToken);
                                    editor.commit();
                                    sendToken(handler, deviceToken);
                                }
                                else
                                {
                                    Log.e("PushUtil", "Unable to register for push notifications yet: Device token unavailable");
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e("PushUtil", "Unable to register for push notifications: "+e.getLocalizedMessage());
                            }
                        });

                    }
                    else
                    {
                        Log.e("PushUtil", "Failed to register for push notifications: Unable to initialize FCM");
                    }

                } catch (Exception e) {
                    // Catches exceptions thrown while the Firebase request is set up. Failures of
                    // the request itself arrive in onFailure.
                    Log.e("PushUtil", "Failed to register for push notifications: "+e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    public static void sendToken(AppHandler handler, String deviceToken) {
        sendTokenToServer(handler, deviceToken);

        // when running inside a container app, also send the token for the root instance
        if (ApplicationInstance.getRootInstance().isContainerApp() &&
                handler != ApplicationInstance.getRootInstance()) {
            sendTokenToServer(ApplicationInstance.getRootInstance(), deviceToken);
        }
    }

    public static void unregister(AppHandler handler) {
        if (handler != null && handler.appKey != null) {
            loadRegistry();
            // Removes the entry instead of setting it to false, so getRegistration returns null
            // again, the same as for an app never attempted.
            registry.remove(handler.appKey);
            saveRegistry();
        }
    }

    private static void saveRegistry() {
        // Serializes the whole map and commits it synchronously, replacing any earlier JSON.
        String json = createGsonBuilder().create().toJson(registry, registryType());
        SharedPreferences.Editor editor = TheChurchApp.getNoBackupPreferences().edit();
        editor.putString("pushNotificationAppKeyRegistry", json);
        editor.commit();
    }

    private static void setRegistration(AppHandler handler, boolean isRegistered) {
        if (handler != null && handler.appKey != null) {
            // Loads before changing the map, so entries saved for other apps are kept when the map
            // is written back.
            loadRegistry();
            registry.put(handler.appKey, new Boolean(isRegistered));
            saveRegistry();
        }
    }
}
