/*
 * Immutable HTTP header name and value, set once in the constructor and read through the two
 * getters.
 */
package com.lanmetra.util.http;

/**
 * A single HTTP header name/value pair.
 */
public class HttpHeader {
    private final String name;
    private final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
