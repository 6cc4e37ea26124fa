package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.lanmetra.thechurchapp.media.MediaPlaybackManager;

/**
 * media_bottom_controls (all its variants): variable 10 is the playback manager; MediaBottomControls updates the views.
 */
public class MediaBottomControlsBindingImpl extends StaticBinding {
    private MediaPlaybackManager manager;

    public MediaBottomControlsBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != 10) {
            return false;
        }
        manager = (MediaPlaybackManager) variable;
        return true;
    }
}
