/*
 * Binding for a layout with several root views and no variables; StaticBinding does the work,
 * treating the first root as the main one.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class MediaAlbumViewBindingImpl extends StaticBinding {

    public MediaAlbumViewBindingImpl(DataBindingComponent bindingComponent, View[] roots) {
        super(bindingComponent, roots);
    }
}
