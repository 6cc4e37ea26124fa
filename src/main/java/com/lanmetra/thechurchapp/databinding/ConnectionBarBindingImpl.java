/*
 * Drives the connection bar TextView from two variables. setVariable stores the data or the
 * palette, marks the binding dirty and requests a rebind; executeBindings later applies colours,
 * visibility and text. Only the data object is observed, in slot 0, so its changes also mark the
 * binding dirty.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;

/**
 * connection_bar: variable 2 is the bar's state, 11 the palette it is drawn in.
 */
public class ConnectionBarBindingImpl extends StaticBinding {
    private final TextView bar;
    private ConnectionBarData data;
    private ColorPalette palette;
    /**
     * Starts true so the first executeBindings runs before any variable is set.
     */
    private boolean dirty = true;

    public ConnectionBarBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        bar = (TextView) root;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == 2) {
            data = (ConnectionBarData) variable;
            // Observes the new data in slot 0, so its property changes reach onFieldChange.
            updateRegistration(0, data);
        } else if (variableId == 11) {
            palette = (ColorPalette) variable;
        } else {
            return false;
        }
        dirty = true;
        requestRebind();
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any change from the observed data marks the binding dirty; returning true makes the base
        // class request a rebind.
        dirty = true;
        return true;
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        // Colours change only when a palette is set; without one the bar keeps its current
        // colours. With no data the bar is hidden and its text cleared.
        if (palette != null) {
            bar.setBackgroundColor(palette.getBlockColor());
            bar.setTextColor(palette.getBlockAccentColor());
        }
        bar.setVisibility(data != null && data.isVisible() ? View.VISIBLE : View.GONE);
        bar.setText(data == null ? null : data.getText());
    }
}
