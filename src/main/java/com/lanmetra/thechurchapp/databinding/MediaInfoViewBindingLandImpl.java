/*
 * Binding for the landscape media info view layout; it binds nothing and relies on StaticBinding.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class MediaInfoViewBindingLandImpl extends StaticBinding {

    public MediaInfoViewBindingLandImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
