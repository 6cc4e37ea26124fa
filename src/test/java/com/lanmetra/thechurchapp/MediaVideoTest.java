package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Playlists (job S29), video: a video handler plays the stand-in's WebM file in the player's video frame with its
 * title on top and the screen kept on; pausing leaves the frame. No VP8 decoder on the host: no frame is drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaVideoTest {

    @Test
    public void videoPlaysInTheVideoFrame() throws Exception {
        MediaActivity screen = MediaPlaybackTest.play("video", "video.json", "service.webm");
        assertEquals(R.drawable.nowplaying_button_pause, MediaPlaybackTest.drawable(screen, R.id.nowplaying_play));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.media_video_view).getVisibility());
        assertEquals("Sunday Service", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        screen.findViewById(R.id.nowplaying_play).performClick();
        assertEquals(PlaybackState.Paused, MediaPlaybackManager.getInstance().getPlaybackState2());
        MediaPlaybackTest.runUntil(() -> screen.findViewById(R.id.media_video_view).getVisibility() == View.GONE);
    }
}
