package com.lanmetra.thechurchapp;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's argument maps under Robolectric: the JVM host has no native map behind
 * WritableNativeMap, so a new map is React Native's own Java-only map.
 */
@Implements(Arguments.class)
public class ShadowArguments {

    /**
     * A WritableNativeMap needs the native library, while JavaOnlyMap implements WritableMap in
     * plain Java.
     */
    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
