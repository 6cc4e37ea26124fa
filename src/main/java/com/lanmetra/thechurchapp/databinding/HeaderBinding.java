/*
 * Binds a header layout by hand. setVariable stores a value under its numeric variable id and
 * requests a rebind. executeBindings then copies the stored colours and titles onto the root view
 * and the two text views.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.s_3DD475.R;

/**
 * The header layouts: 3 is the block colour, 19 the text colour, 7 the header item and 15 the secondary item.
 */
public class HeaderBinding extends StaticBinding {
    private final View root;
    private final TextView title;
    private final TextView subtitle;
    /**
     * The colours stay null until they are set, and while null, executeBindings leaves the view's
     * current colour in place.
     */
    private Integer blockColor;
    private Integer textColor;
    private HeaderItem headerItem;
    private HeaderItem secondaryItem;
    private boolean dirty;

    public HeaderBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        this.root = root;
        title = root.findViewById(R.id.header_title);
        subtitle = root.findViewById(R.id.header_subtitle);
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids not listed return false without marking the binding dirty. A value of the wrong type
        // throws ClassCastException at the cast.
        switch (variableId) {
            case 3:
                blockColor = (Integer) variable;
                break;
            case 19:
                textColor = (Integer) variable;
                break;
            case 7:
                headerItem = (HeaderItem) variable;
                break;
            case 15:
                secondaryItem = (HeaderItem) variable;
                break;
            default:
                return false;
        }
        dirty = true;
        requestRebind();
        return true;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        if (blockColor != null) {
            root.setBackgroundColor(blockColor);
        }
        if (textColor != null) {
            title.setTextColor(textColor);
            subtitle.setTextColor(textColor);
        }
        // The titles are always written, so a null item clears the text.
        title.setText(headerItem == null ? null : headerItem.title);
        subtitle.setText(secondaryItem == null ? null : secondaryItem.title);
    }
}
