/*
 * Binding for the settings icon header layout; HeaderBinding supplies all behaviour from the
 * constructor's arguments.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class SettingsIconHeaderBindingImpl extends HeaderBinding {

    public SettingsIconHeaderBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
