package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Starts activities with a parceled copy of the intent, as Android marshals it to the system while startActivity
 * runs: the started screen sees its extras as they were then, not the caller's objects as they are later.
 */
@Implements(Instrumentation.class)
public class ShadowParcelingInstrumentation extends ShadowInstrumentation {

    /**
     * Writes the intent and reads it back from one parcel, with the position reset to 0 so reading
     * starts at the first byte. For example, an extra the caller changes after startActivity never
     * reaches the started screen.
     */
    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // The parcel is recycled even when writing or reading throws.
            parcel.recycle();
        }
    }

    /**
     * Both overloads, with an Activity target and with a String target, are shadowed so every
     * start path is parceled.
     */
    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
            Intent intent, int requestCode, Bundle options) {
        return super.execStartActivity(who, contextThread, token, target, parceled(intent), requestCode, options);
    }

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target,
            Intent intent, int requestCode, Bundle options) {
        return super.execStartActivity(who, contextThread, token, target, parceled(intent), requestCode, options);
    }
}
