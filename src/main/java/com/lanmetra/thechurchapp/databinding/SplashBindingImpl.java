/*
 * Binding for the splash layout, which binds no variables; StaticBinding does all the work.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class SplashBindingImpl extends StaticBinding {

    public SplashBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
