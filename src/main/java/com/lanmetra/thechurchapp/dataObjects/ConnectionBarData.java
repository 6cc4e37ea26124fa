/*
 * Holds the connection bar's state (visibility, whether it is expanded and can expand, and its
 * text) as plain fields with getters and setters for data binding. The setters store values
 * without calling BaseObservable's notify methods.
 */
package com.lanmetra.thechurchapp.dataObjects;

import androidx.databinding.BaseObservable;

/**
 * Observable state of the connection bar ("Offline", "Trying to connect...").
 */
public class ConnectionBarData extends BaseObservable {
    private boolean visible;
    private boolean expanded;
    private boolean expandable;
    private String text;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
