/*
 * Drives the shared MediaPlaybackManager through MediaActivity. play opens a handler feed and uses
 * runUntil to advance the main looper until the player reports Started on the expected file, and
 * it also checks that the server saw that file requested with Cache-Control no-cache. The test
 * then reads the controls and the player state after each user action in turn: pause, a touch on
 * forward, the action menu, the speed menu and the playlist menu. After that it starts a second
 * handler for video. The overlay is found by walking the window's view tree.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.widgets.PopupItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

/**
 * Playlists: an audio handler opens the player; ExoPlayer is prepared with the stand-in's URL and plays,
 * the playback service (started by hand: the host doesn't run started services) shows its notification, and
 * play/pause, the skip button and the speed menu change the player's state as the controls show; the overlay is the
 * React Native component PlayerOverlay; the playlist's live item shows the live badge; a video handler plays in the
 * video frame, its title on top and the screen kept on. The host has no decoders: no renderer takes the tracks, so the
 * player runs on its own clock and draws no frame.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {

    /** Opens a playlist handler and waits until it plays the given file of the stand-in. */
    static MediaActivity play(String handler, String feed, String file) throws Exception {
        MediaActivity screen = AppHost.open("{\"handler\":\"" + handler + "\",\"url\":\"{{base}}/play/" + feed + "\"}", MediaActivity.class);
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        playing(manager, file);
        // The no-cache check applies to the media request itself, found in the server log by its
        // path.
        assertTrue(AppHost.server.getRequests().stream().anyMatch(request -> request.path.equals("/play/" + file)
                && List.of("no-cache").equals(request.headers.get("Cache-Control"))));
        return screen;
    }

    private static void playing(MediaPlaybackManager manager, String file) throws InterruptedException {
        // Waits for Started before checking that the current media item URI is the expected file
        // and that playWhenReady is set.
        runUntil(() -> manager.getPlaybackState() == PlaybackState.Started);
        assertEquals(AppHost.server.getBaseUrl() + "/play/" + file, manager.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(manager.getPlayer().getPlayWhenReady());
    }

    /** Runs the main looper's clock, which ExoPlayer's threads follow, until the condition holds. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 100 rounds, each advancing the looper clock 100 ms and sleeping 20 ms of
        // real time for ExoPlayer's background threads. That covers about 10 s of looper time and
        // 2 s of wall time before the final assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns the resource id that the ImageView's drawable was created from, which tells the play
     * icon from the pause icon.
     */
    private static int drawable(MediaActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(MediaActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Selects an entry in the most recently shown popup dialog by its list position, passing the
     * position as the item id too.
     */
    private static void pick(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        list.performItemClick(list, position, position);
    }

    /** The player's React Native overlay, which the media layout wraps. */
    private static ReactRootView overlay(View view) {
        // Depth-first search that stops descending at a ReactRootView; the last line returns the
        // view itself if it is one and null otherwise, so the first overlay in child order is
        // returned.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof ReactRootView) && i < ((ViewGroup) view).getChildCount(); i++) {
            ReactRootView found = overlay(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof ReactRootView ? (ReactRootView) view : null;
    }

    @Test
    public void audioLiveAndVideoPlay() throws Exception {
        MediaActivity screen = play("audio", "audio.json", "sermon.wav");
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        // While the item plays, the play button shows the pause icon, and the live badge stays
        // hidden for this non-live item.
        assertEquals(R.drawable.nowplaying_button_pause, drawable(screen, R.id.nowplaying_play));
        assertEquals(View.GONE, screen.findViewById(R.id.media_playback_live_badge).getVisibility());
        // The app only queues the service Intent; building the service from it and running
        // onStartCommand is what produces the foreground notification read below.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Notification shown = shadowOf(Robolectric.buildService(MediaPlaybackService.class, service).create().startCommand(0, 1).get()).getLastForegroundNotification();
        assertEquals("Sunday Sermon", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        ReactRootView overlay = overlay(screen.getWindow().getDecorView());
        assertEquals("PlayerOverlay", overlay.getJSModuleName());
        assertEquals("3DD475", overlay.getAppProperties().getString("appKey"));

        screen.findViewById(R.id.nowplaying_play).performClick();
        assertEquals(PlaybackState.Paused, manager.getPlaybackState());
        assertFalse(manager.getPlayer().getPlayWhenReady());
        assertEquals(R.drawable.nowplaying_button_play, drawable(screen, R.id.nowplaying_play));

        View forward = screen.findViewById(R.id.nowplaying_forward);
        // The forward button responds to a raw down-and-up touch pair, not to performClick; the
        // paused player then seeks about 15 s ahead (1 s tolerance), and the elapsed text reads
        // 00:15.
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        runUntil(() -> manager.getPlaybackState() == PlaybackState.Paused);
        assertEquals(15000, manager.getPlayer().getCurrentPosition(), 1000);
        assertEquals("00:15", text(screen, R.id.nowplaying_elapsed));

        screen.findViewById(R.id.media_action_menu_button).performClick();
        ListView actions = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The action menu must offer a download entry; the dialog is dismissed so that pick below
        // reads the speed menu's dialog instead of this one.
        assertTrue(IntStream.range(0, actions.getCount()).anyMatch(i -> ((PopupItem) actions.getItemAtPosition(i)).getItemId() == R.id.menuitem_download));
        ShadowDialog.getLatestDialog().dismiss();

        screen.findViewById(R.id.media_playback_speed).performClick();
        // Entry 4 of the speed menu is 1.5x; the player speed changes at once, but the label
        // updates later, so it is awaited.
        pick(4);
        assertEquals(1.5f, manager.getPlayer().getPlaybackParameters().speed, 0);
        runUntil(() -> text(screen, R.id.media_playback_speed).equals("1.5x"));

        screen.findViewById(R.id.media_playlist_button).performClick();
        // Entry 1 of the playlist menu is the live item, which stays Prepared until play is
        // pressed.
        pick(1);
        runUntil(() -> manager.getPlaybackState() == PlaybackState.Prepared);
        screen.findViewById(R.id.nowplaying_play).performClick();
        playing(manager, "live.wav");
        runUntil(() -> screen.findViewById(R.id.media_playback_live_badge).getVisibility() == View.VISIBLE);
        // For the live item the badge is shown and the elapsed time is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.nowplaying_elapsed).getVisibility());

        MediaActivity video = play("video", "video.json", "service.webm");
        assertEquals(View.VISIBLE, video.findViewById(R.id.media_video_view).getVisibility());
        assertEquals("Sunday Service", text(video, R.id.title));
        // Keep-screen-on is read from the video window's layout flags.
        assertTrue((video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        video.findViewById(R.id.nowplaying_play).performClick();
        // Tapping play/pause on the playing video hides the video view, which is awaited with
        // runUntil.
        runUntil(() -> video.findViewById(R.id.media_video_view).getVisibility() == View.GONE);
    }
}
