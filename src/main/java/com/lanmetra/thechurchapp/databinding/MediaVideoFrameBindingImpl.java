/*
 * Binding for the multi-root media video frame layout; it binds nothing and relies on
 * StaticBinding.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class MediaVideoFrameBindingImpl extends StaticBinding {

    public MediaVideoFrameBindingImpl(DataBindingComponent bindingComponent, View[] roots) {
        super(bindingComponent, roots);
    }
}
