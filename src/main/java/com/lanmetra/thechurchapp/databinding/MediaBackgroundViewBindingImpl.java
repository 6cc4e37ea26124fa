/*
 * Binding for a multi-root layout that binds no variables; StaticBinding handles it, with the
 * first root as the main view.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class MediaBackgroundViewBindingImpl extends StaticBinding {

    public MediaBackgroundViewBindingImpl(DataBindingComponent bindingComponent, View[] roots) {
        super(bindingComponent, roots);
    }
}
