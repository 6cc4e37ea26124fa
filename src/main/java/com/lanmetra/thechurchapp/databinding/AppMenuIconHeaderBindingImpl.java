/*
 * Binding for the app menu icon header layout; every behaviour comes from HeaderBinding, which
 * receives the constructor's arguments.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class AppMenuIconHeaderBindingImpl extends HeaderBinding {

    public AppMenuIconHeaderBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
