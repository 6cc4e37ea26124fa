package com.lanmetra.thechurchapp;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native library loader under Robolectric: the JVM host has no .so files to load, so
 * loading is a no-op and React Native's Java side runs as far as its JavaScript engine, which is not rebuilt here.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {
    }

    /**
     * Every library is reported as loaded so callers go on as if it were present; init does
     * nothing for the same reason.
     */
    @Implementation
    protected static boolean loadLibrary(String shortName) {
        return true;
    }
}
