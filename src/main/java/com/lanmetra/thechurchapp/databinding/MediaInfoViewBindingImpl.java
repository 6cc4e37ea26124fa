/*
 * Binding for the media info view layout, which binds no variables; StaticBinding does all the
 * work.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class MediaInfoViewBindingImpl extends StaticBinding {

    public MediaInfoViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
