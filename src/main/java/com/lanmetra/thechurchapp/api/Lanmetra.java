package com.lanmetra.thechurchapp.api;

/**
 * Build flags of the app.
 */
public class Lanmetra {

    /**
     * @return true if this is the App Utility build, where an app code is entered to load an app
     */
    public static boolean isAppUtility() {
        // Delegates to ApiClient, so both always report the same build.
        return ApiClient.isAppUtility();
    }
}
