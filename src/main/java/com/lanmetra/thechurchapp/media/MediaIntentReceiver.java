/*
 * Maps media button broadcasts to calls on the shared MediaPlaybackManager. Only key-down events
 * act, so a press-and-release pair triggers once.
 */
package com.lanmetra.thechurchapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lanmetra.util.PlaybackState;

/**
 * Receives media button presses (headset, remote control, notification) and applies them to the player.
 */
public class MediaIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcast actions are ignored.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Key-up and missing events are dropped; acting on both down and up would run each command
        // twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        switch (event.getKeyCode()) {
            // The headset hook falls through to play/pause, so a single-button headset toggles.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                manager.togglePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                manager.onPlaybackStateRequested(PlaybackState.Started);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                manager.onPlaybackStateRequested(PlaybackState.Paused);
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                manager.onPlaybackStateRequested(PlaybackState.Stopped);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                manager.playNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // Goes back one item and stops at the first: index 3 plays 2, and index 0 replays
                // 0.
                manager.playItemAt(Math.max(manager.getPlaylistIndex() - 1, 0));
                break;
            default:
                break;
        }
    }
}
