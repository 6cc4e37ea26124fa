package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Return to the cast media (job E8): the cast notification opens CastActivity, which asks the cast framework for the
 * media being cast. The host has no cast session, so there is none: as the task's root it restarts the app at the
 * splash with no handler queued, inside the app it shows the content-unavailable error.
 */
@RunWith(RobolectricTestRunner.class)
public class CastReturnTest {

    @Test
    public void castActivityReturnsThroughTheSplashOrShowsTheError() throws Exception {
        // Play media first, the same way the playback test does, so there has been something to
        // cast before CastActivity asks the framework.
        MediaPlaybackTest.play("audio", "audio.json", "sermon.wav");

        // A freshly built activity is the task's root. With no cast session it finishes and
        // returns through the splash, leaving no handler queued.
        CastActivity root = Robolectric.buildActivity(CastActivity.class).setup().get();
        assertTrue(root.isFinishing());
        assertTrue(TheChurchApp.handlers.isEmpty());
        AppHost.next(root, SplashActivity.class);

        ActivityController<CastActivity> inApp = Robolectric.buildActivity(CastActivity.class);
        // When it is not the task root it was opened from inside the app, and the same missing
        // session now starts the error screen instead.
        shadowOf(inApp.get()).setIsTaskRoot(false);
        Intent error = shadowOf(inApp.setup().get()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        // The error text is passed as a string resource id. A default of 0 means the extra was
        // absent.
        assertEquals(R.string.error_content_is_unavailable, error.getIntExtra(ErrorFragment.KEY_ERROR_TEXT_ID, 0));
    }
}
