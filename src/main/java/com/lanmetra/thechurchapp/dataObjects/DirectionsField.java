package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;

import java.util.Locale;

/**
 * An "other field" that opens directions to its value (an address) in a maps app.
 */
public class DirectionsField extends HandlerField {
    public Uri getUri() {
        return Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?daddr=%s", Uri.encode(value != null ? value : "")));
    }

    @Override
    public String toString() {
        return String.format("%s Uri: %s", super.toString(), getUri());
    }

    @Override
    public DirectionsField copy() {
        DirectionsField copy = new DirectionsField();
        copyTo(copy);
        return copy;
    }
}
