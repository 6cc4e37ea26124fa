/*
 * Variant of the bottom controls binding for the sw720dp layout; it behaves exactly as
 * MediaBottomControlsBindingImpl.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class MediaBottomControlsBindingSw720dpImpl extends MediaBottomControlsBindingImpl {

    public MediaBottomControlsBindingSw720dpImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
