package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of a layout that binds no variables. The bindings of this package are written by hand:
 * no data binding compiler runs in this build.
 */
public class StaticBinding extends ViewDataBinding {

    public StaticBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, 0);
    }

    protected StaticBinding(DataBindingComponent bindingComponent, View root, int observedFieldCount) {
        super(bindingComponent, root, observedFieldCount);
        root.setTag(null);
        setRootTag(root);
    }

    public StaticBinding(DataBindingComponent bindingComponent, View[] roots) {
        super(bindingComponent, roots[0], 0);
        roots[0].setTag(null);
        setRootTag(roots);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
