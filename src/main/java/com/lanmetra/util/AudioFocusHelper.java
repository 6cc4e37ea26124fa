package com.lanmetra.util;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.lang.ref.WeakReference;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    public WeakReference<PlaybackController> controller = null;
    public WeakReference<FocusClient> client = null;
    private boolean hasFocus = false;
    public boolean allowDucking = false;
    public boolean focusLost = false;
    private boolean resumeAfterFocus = false;


    public void abandonFocus() {
        if (!hasFocus) {
            return;
        }

        hasFocus = false;
        AudioManager audioManager = (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
    }

    public void requestFocus() {

        if (hasFocus) {
            return;
        }
        hasFocus = true;

        AudioManager audioManager = (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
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
                if (resumeAfterFocus) {

                    controller.setPlaybackState(PlaybackState.Started);
                    resumeAfterFocus = false;
                }

                if (client.isPlaying2()) {
                    controller.setVolume(1.0f);
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focusLost = true;
                if (client.isPlaying2()) {
                    resumeAfterFocus = true;
                }
                controller.setPlaybackState(PlaybackState.Stopped);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusLost = true;
                if (client.isPlaying2()) {
                    resumeAfterFocus = true;
                }
                controller.setPlaybackState(PlaybackState.Paused);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                if (client.isPlaying2()) {
                    controller.setVolume(0.1f);
                }

                break;
            default:
                break;
        }
    }

    public interface PlaybackController {
        void setVolume(float volume);
        void setPlaybackState(PlaybackState playbackState);
    }

    public interface FocusClient {
        boolean isPlaying2();
        boolean isFocusEnabled();
    }
}
