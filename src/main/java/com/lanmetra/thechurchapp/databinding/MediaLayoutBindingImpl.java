/*
 * Binding for the media layout's several root views; it binds no variables and relies on
 * StaticBinding.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class MediaLayoutBindingImpl extends StaticBinding {

    public MediaLayoutBindingImpl(DataBindingComponent bindingComponent, View[] roots) {
        super(bindingComponent, roots);
    }
}
