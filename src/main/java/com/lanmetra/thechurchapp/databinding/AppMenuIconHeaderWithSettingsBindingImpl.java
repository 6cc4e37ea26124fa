/*
 * Binding for the app menu icon header with settings layout; HeaderBinding, which gets the
 * constructor's arguments, supplies the behaviour.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class AppMenuIconHeaderWithSettingsBindingImpl extends HeaderBinding {

    public AppMenuIconHeaderWithSettingsBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
