/*
 * Requests and gives up audio focus for a player, using AudioFocusRequest on API 26 and later and
 * the older stream-based call below it. Focus changes are turned into calls on a
 * PlaybackController (pause, stop, resume, volume) depending on whether the FocusClient is busy.
 * Both are held only weakly, so this helper does not keep the player alive. setController and
 * setClient must be called before requestFocus, because onAudioFocusChange reads both references.
 */
package com.lanmetra.util;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.lang.ref.WeakReference;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    public WeakReference<PlaybackController> controller = null;
    public WeakReference<FocusClient> client = null;
    /**
     * Covers a delayed grant as well as a full grant; requestFocus and abandonFocus use it so that
     * repeated calls do nothing.
     */
    private boolean hasFocus = false;
    public boolean allowDucking = false;
    public boolean focusLost = false;
    /**
     * Set when focus is lost while the client is busy; a later gain restarts playback and clears
     * it.
     */
    public boolean resumePending = false;
    public boolean requestPending = false;
    /**
     * Kept so that abandonFocus can release the same request object on API 26 and later.
     */
    private AudioFocusRequest focusRequest = null;


    public void abandonFocus() {
        if (!hasFocus) {
            return;
        }

        hasFocus = false;
        requestPending = false;
        AudioManager audioManager = (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }

    public void requestFocus() {

        if (hasFocus) {
            return;
        }
        // Set before the request so that re-entrant calls return early; it is corrected from the
        // result below.
        hasFocus = true;

        AudioManager audioManager = (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // A delayed grant counts as held but pending; onFocusGained is called when the real gain
        // arrives.
        requestPending = result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        // Only FAILED clears the flag, so GRANTED and DELAYED both leave it set.
        hasFocus = result != AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("AudioManager", "Could not get audio focus");
        }
    }

    public void setController(PlaybackController controller) {
        this.controller = new WeakReference<>(controller);
    }

    public void setClient(FocusClient client) {
        this.client = new WeakReference<>(client);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Once either weak reference is cleared, focus changes are ignored.
        PlaybackController controller = this.controller.get();
        FocusClient client = this.client.get();

        if (controller == null ||
                client == null) {
            return;
        }
        if (!client.isFocusEnabled()){
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusLost = false;
                if (requestPending) {
                    requestPending = false;
                    client.onFocusGained();
                }
                if (resumePending) {

                    // Playback resumes only if focus was lost while busy.
                    controller.onPlaybackStateRequested(PlaybackState.Started);
                    resumePending = false;
                }

                if (client.isBusy()) {
                    // Undoes the 0.1 duck volume set below.
                    controller.setVolume(1.0f);
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focusLost = true;
                if (client.isBusy()) {
                    resumePending = true;
                }
                // A permanent loss stops playback; a transient loss only pauses it.
                controller.onPlaybackStateRequested(PlaybackState.Stopped);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusLost = true;
                if (client.isBusy()) {
                    resumePending = true;
                }
                controller.onPlaybackStateRequested(PlaybackState.Paused);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                if (client.isBusy()) {
                    // Ducks to one tenth of full volume instead of pausing.
                    controller.setVolume(0.1f);
                }

                break;
            default:
                break;
        }
    }

    public interface PlaybackController {
        void setVolume(float volume);
        void onPlaybackStateRequested(PlaybackState playbackState);
    }

    public interface FocusClient {
        boolean isBusy();
        boolean isFocusEnabled();
        void onFocusGained();
    }
}
