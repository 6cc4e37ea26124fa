package com.lanmetra.thechurchapp;

import com.facebook.react.bridge.ReactMarker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native marker log under Robolectric: once an earlier test of the same JVM has
 * initialised the bridge, markers go to native code the JVM host doesn't have, so logging one is a no-op.
 */
@Implements(ReactMarker.class)
public class ShadowReactMarker {

    /**
     * An empty body drops the marker, so the native method is never reached.
     */
    @Implementation
    protected static void nativeLogMarker(String markerName, long markerTime) {
    }
}
