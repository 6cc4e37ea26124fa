/*
 * Opens the handler of the media currently playing and finishes at once without showing UI. When
 * no other activity of the app is in its task, the handler is queued in TheChurchApp.handlers and
 * the splash screen starts the app; otherwise it navigates straight to the handler.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.cast.PlaybackUtils;

public class CastActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        NavigationHandler handler = (NavigationHandler) PlaybackUtils.getCurrentMediaHandler();

        if (isTaskRoot())
        {
            // Keep the handler so it can be opened once the app has started
            if (handler != null)
            {
                TheChurchApp.handlers.add(handler);
            }

            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else
        {
            // Launch the handler's view intent or show an error
            NavigationHandler.navigateOrShowError(handler, this, R.string.error_content_is_unavailable,
                                                  Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        // Finishes on both paths, so this activity never stays in the back stack.
        finish();
    }
}
