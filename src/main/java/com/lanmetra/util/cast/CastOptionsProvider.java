/*
 * Supplies the Cast framework's session options: a receiver application id, plus media
 * notification and expanded controls that open CastActivity. The notification options are built
 * first, wrapped in the media options, and those are wrapped in the returned CastOptions.
 */
package com.lanmetra.util.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.lanmetra.thechurchapp.CastActivity;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.StringUtils;

import java.util.Arrays;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        String votNamespace = "";
        // The fixed literal is used whenever votNamespace is empty.
        String namespace =  StringUtils.isNotEmpty(votNamespace) ? votNamespace : "CC1AD845";
        // The index array picks which actions show in the compact notification, so all three
        // appear there; the skip step of 15 * 1000 = 15000 ms sets how far rewind jumps.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(Arrays.asList(
                        "com.google.android.gms.cast.framework.action.REWIND",
                        "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                        "com.google.android.gms.cast.framework.action.STOP_CASTING"), new int[]{0, 1, 2 })
                .setSmallIconDrawableResId(R.drawable.icon_notification)
                .setTargetActivityClassName(CastActivity.class.getName())
                .setSkipStepMs(15 * 1000).build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setExpandedControllerActivityClassName(CastActivity.class.getName())
                .setNotificationOptions(notificationOptions).build();
        // Ending the session also stops the receiver application.
        return new CastOptions.Builder().setCastMediaOptions(mediaOptions).setStopReceiverApplicationWhenEndingSession(true).setReceiverApplicationId(namespace).build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
