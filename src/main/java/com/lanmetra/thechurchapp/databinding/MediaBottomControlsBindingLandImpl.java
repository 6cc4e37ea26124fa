/*
 * Landscape variant of the bottom controls binding; it behaves exactly as
 * MediaBottomControlsBindingImpl.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class MediaBottomControlsBindingLandImpl extends MediaBottomControlsBindingImpl {

    public MediaBottomControlsBindingLandImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
