/*
 * Keeps one cached device location and passes each new fix to two kinds of callbacks: persistent
 * listeners keyed by identifier, and one-shot pending callbacks. Adding or querying with a
 * callback calls requestUpdate. requestUpdate asks for permission when needed; otherwise it
 * registers for updates from the network or GPS provider. The first fix unregisters it, replaces
 * the cached location and notifies both groups. Static helpers measure distance from the cached
 * location, format it in miles or kilometres by locale country, and detect the device's map
 * provider once.
 */
package com.lanmetra.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Device location: the last or current location, location listeners and distances, plus the map provider of the device.
 */
public class LocationHelper {
    public enum MapProvider {
        GOOGLE,
        AMAZON,
        NONE
    }

    public interface LocationCallback {
        void onLocationUpdated(Location location);

        String getIdentifier();

        default void onLocationError(String message) {
        }
    }

    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final float METERS_PER_MILE = 1609.344f;
    private static final String AMAZON_MAPS_LIBRARY = "com.amazon.geo.maps";

    private static LocationHelper instance = null;
    /**
     * getMapProvider detects this once and keeps it for the life of the process.
     */
    private static MapProvider mapProvider = null;

    private Location currentLocation = null;
    /**
     * True between registering for updates and receiving a fix, so repeated requests do not
     * register the listener again.
     */
    private boolean updatePending = false;
    /**
     * Insertion-ordered and keyed by getIdentifier, so a second callback with the same identifier
     * replaces the first.
     */
    private final Map<String, LocationCallback> listeners = new LinkedHashMap<>();
    /**
     * One-shot callbacks, cleared after the next fix or the next error.
     */
    private final List<LocationCallback> pendingCallbacks = new ArrayList<>();

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocationReceived(location);
        }
    };

    public static synchronized LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public static MapProvider getMapProvider() {
        if (mapProvider == null) {
            Context context = TheChurchApp.getAppContext();
            String[] sharedLibraries = context.getPackageManager().getSystemSharedLibraryNames();

            // AMAZON needs both the manufacturer match and the Amazon maps shared library.
            // Otherwise Google Play services must report SUCCESS for GOOGLE, and anything else
            // gives NONE.
            if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER) && sharedLibraries != null && Arrays.asList(sharedLibraries).contains(AMAZON_MAPS_LIBRARY)) {
                mapProvider = MapProvider.AMAZON;
            } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                mapProvider = MapProvider.GOOGLE;
            } else {
                mapProvider = MapProvider.NONE;
            }
        }
        return mapProvider;
    }

    /**
     * Returns straight-line metres from the cached location, or -1 when there is no fix or the
     * target has no position. It never asks for a fresh update.
     */
    public static float getDistance(com.lanmetra.thechurchapp.handlers.location.Location location) {
        Location current = getInstance().getCurrentLocation();
        if (current == null || location == null || !location.hasPosition()) {
            return -1;
        }

        float[] results = new float[1];
        Location.distanceBetween(current.getLatitude(), current.getLongitude(), location.getLatitude(), location.getLongitude(), results);
        return results[0];
    }

    public static String formatDistance(float meters) {
        String country = Locale.getDefault().getCountry();
        // These four country codes get miles: 1609.344 m gives 1.0 mi, while elsewhere 2500 m
        // gives 2.5 km. The default locale also decides the decimal separator.
        if ("US".equals(country) || "GB".equals(country) || "LR".equals(country) || "MM".equals(country)) {
            return String.format(Locale.getDefault(), "%.1f mi", meters / METERS_PER_MILE);
        }
        return String.format(Locale.getDefault(), "%.1f km", meters / 1000f);
    }

    private LocationManager getLocationManager() {
        return (LocationManager) TheChurchApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean hasPermission() {
        Context context = TheChurchApp.getAppContext();
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        Activity activity = TheChurchApp.getCurrentActivity();
        // Without a current activity no request is made.
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE);
        }
    }

    @SuppressWarnings("MissingPermission")
    private Location getLastKnownLocation() {
        if (!hasPermission()) {
            return null;
        }

        LocationManager locationManager = getLocationManager();
        Location best = null;
        // Among enabled providers, the fix with the latest timestamp wins; a network fix newer
        // than the GPS fix is chosen over it.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private Location getCurrentLocation() {
        // Only the first non-null result is cached here. After that, the value changes only when
        // onLocationReceived stores a new fix.
        if (currentLocation == null) {
            currentLocation = getLastKnownLocation();
        }
        return currentLocation;
    }

    @SuppressWarnings("MissingPermission")
    private void requestUpdate() {
        if (!hasPermission()) {
            // Pending callbacks stay queued until a later call reaches a fix or an error.
            requestPermission();
            return;
        }

        if (updatePending) {
            return;
        }

        LocationManager locationManager = getLocationManager();
        String provider = null;
        // The network provider is preferred over GPS when both are enabled.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }

        if (provider == null) {
            // Only pending callbacks hear the error; persistent listeners are not told.
            notifyError("Location services are disabled");
            return;
        }

        updatePending = true;
        // Zero interval and zero distance deliver the first fix as soon as it is available.
        // onLocationReceived then removes the listener, so this acts as a single update delivered
        // on the main thread.
        locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
    }

    private void onLocationReceived(Location location) {
        updatePending = false;
        getLocationManager().removeUpdates(locationListener);
        currentLocation = location;

        // The snapshot lets callbacks add or remove callbacks while being notified. Listeners are
        // called first, then pending callbacks, so a callback in both groups is called twice.
        List<LocationCallback> callbacks = new ArrayList<>(listeners.values());
        callbacks.addAll(pendingCallbacks);
        pendingCallbacks.clear();

        for (LocationCallback callback : callbacks) {
            callback.onLocationUpdated(location);
        }
    }

    private void notifyError(String message) {
        List<LocationCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();

        for (LocationCallback callback : callbacks) {
            callback.onLocationError(message);
        }
    }

    /**
     * Registers the callback for every future fix, not only the next one. Its identifier is read,
     * so the callback must not be null.
     */
    public void addLocationCallback(LocationCallback callback) {
        listeners.put(callback.getIdentifier(), callback);
        requestUpdate();
    }

    public void removeLocationCallback(LocationCallback callback) {
        if (callback == null) {
            return;
        }
        // Removes the entry only if this exact instance is registered, so a newer callback that
        // shares the identifier stays.
        if (listeners.get(callback.getIdentifier()) == callback) {
            listeners.remove(callback.getIdentifier());
        }
        pendingCallbacks.remove(callback);
    }

    /**
     * Returns the cached location. When none is known yet, it returns null after queuing the
     * callback for a one-shot update.
     */
    public Location getLastLocation(LocationCallback callback) {
        Location location = getCurrentLocation();
        if (location == null) {
            if (!pendingCallbacks.contains(callback)) {
                pendingCallbacks.add(callback);
            }
            requestUpdate();
        }
        return location;
    }

    /**
     * Unlike getLastLocation, this always queues the callback and asks for a fresh fix, returning
     * the possibly stale cached value in the meantime. With a null callback it only returns the
     * cache.
     */
    public Location getLocation(LocationCallback callback) {
        Location location = getCurrentLocation();
        if (callback != null) {
            if (!pendingCallbacks.contains(callback)) {
                pendingCallbacks.add(callback);
            }
            requestUpdate();
        }
        return location;
    }
}
