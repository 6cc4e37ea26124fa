/*
 * Runs the full-screen media player screen, laid out behind the system bars, and keeps those bars'
 * colors and the screen-on flag in step with the shared MediaPlaybackManager. onCreate registers a
 * property-change callback on the manager and onDestroy removes it. Each change runs
 * updateStatusBarColor, which recolors the bars only on the first read or when playback reaches
 * Preparing. Leaving the app may switch to picture-in-picture, and leaving picture-in-picture
 * restores the launcher task. Video mode is re-evaluated on creation and on each resume.
 */
package com.lanmetra.thechurchapp.media;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.databinding.Observable;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.PlaybackState;

public class MediaActivity extends FullscreenFragmentActivity
{
    /**
     * Fires on any property change of the manager, whatever propertyId is, and each time leaves it
     * to updateStatusBarColor to decide whether to recolor.
     */
    private Observable.OnPropertyChangedCallback propertyChangedCallback = new Observable.OnPropertyChangedCallback()
    {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId)
        {
            updateStatusBarColor();
        }
    };

    /**
     * Last playback state seen by updateStatusBarColor. Starting at Idle makes the first call
     * always apply a color.
     */
    private PlaybackState playbackState = PlaybackState.Idle;


    @Override
    protected boolean hasAppMenu()
    {
        return false;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.media_activity;
    }

    private void updateStatusBarColor()
    {
        PlaybackState oldState = this.playbackState;
        this.playbackState = MediaPlaybackManager.getInstance().getPlaybackState();

        // Recolors only when the previous state was Idle or the new state is Preparing, so other
        // changes during playback keep the current color. Example: Idle to Playing recolors, while
        // Playing to Paused does not.
        if (oldState == PlaybackState.Idle || this.playbackState == PlaybackState.Preparing)
        {
            // The opaque now-playing color is used only when video was requested and is actually
            // showing. Otherwise the bars are transparent so the content drawn behind them stays
            // visible.
            int statusBarColor = (MediaPlaybackManager.getInstance().videoRequested && MediaPlaybackManager.getInstance().getShowingVideo())
                                ? R.color.now_playing_status_bar : R.color.transparent;

            int colorInt = ContextCompat.getColor(TheChurchApp.getAppContext(), statusBarColor);
            getWindow().setNavigationBarColor(colorInt);
            getWindow().setStatusBarColor(colorInt);
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // Called after finish so this screen closes with no enter animation for the screen below
        // and the showcase exit animation for itself.
        overridePendingTransition(0, R.anim.showcase_content_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        MediaPlaybackManager.getInstance().resumeOnReady = false;

        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();

        // From SDK 31 on, the window API is used; older versions get the same edge-to-edge layout
        // through the system UI visibility flags.
        if (Build.VERSION.SDK_INT >= 31) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            // Lay out behind the system bars.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // Without this flag the window ignores the status and navigation bar colors set in
        // updateStatusBarColor.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The showing-video value is read before updateVideoMode so the two can be compared. When
        // the mode flips, keep-screen-on is left untouched here.
        boolean wasShowingVideo = MediaPlaybackManager.getInstance().getShowingVideo();
        MediaPlaybackManager.getInstance().updateVideoMode();
        if (wasShowingVideo == MediaPlaybackManager.getInstance().getShowingVideo())
        {
            setKeepScreenOn(wasShowingVideo); //only modify if video mode didn't change
        }

        //listen to property change callback
        MediaPlaybackManager.getInstance().addOnPropertyChangedCallback(propertyChangedCallback);

        // Runs once after registration. Since playbackState is still Idle, the bar colors are set
        // right away rather than waiting for the first change.
        updateStatusBarColor();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        MediaPlaybackManager.getInstance().removeOnPropertyChangedCallback(propertyChangedCallback);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();

        // onUserLeaveHint runs when the user leaves the screen on purpose, for example with Home.
        // Picture-in-picture is entered only if the manager allows it.
        if (MediaPlaybackManager.getInstance().canEnterPictureInPicture())
        {
            MediaPlaybackManager.getInstance().enterPictureInPicture(MediaActivity.this);
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig)
    {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        MediaPlaybackManager.getInstance().setPictureInPicture(isInPictureInPictureMode);

        // Only on leaving picture-in-picture is the launcher task brought back. Entering it only
        // updates the manager.
        if (!isInPictureInPictureMode)
        {
            AppUtil.restoreLauncherTask();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Checked again on each resume because the mode can change while the screen is hidden or
        // in picture-in-picture.
        MediaPlaybackManager.getInstance().updateVideoMode();
    }
}
