/*
 * Holds one row's id, title resource, button drawable, and enabled and checked flags for
 * ListPopupDialog. Once the dialog's addItem has set the owner, setChecked, setButtonDrawable and
 * setTitle refresh the dialog's list, but only when the value actually changes.
 */
package com.lanmetra.widgets;

public class PopupItem {

    /**
     * Stays null until the item is added to a dialog, so until then the setters change the value
     * without any refresh.
     */
    ListPopupDialog owner;

    int itemId;
    int title;
    int buttonDrawable;
    boolean enabled = true;
    /**
     * New items start enabled and unchecked unless the four-argument constructor sets checked.
     */
    boolean checked = false;

    public PopupItem() {

    }

    private void notifyOwnerChanged() {
        if (owner != null) {
            owner.notifyDataChanged();
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getButtonDrawable() { return buttonDrawable; }

    public int getItemId() {
        return itemId;
    }

    public int getTitle() { return title; }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            notifyOwnerChanged();
        }
    }

    public void setButtonDrawable(int drawable) {
        if (this.buttonDrawable != drawable) {
            this.buttonDrawable = drawable;
            notifyOwnerChanged();
        }
    }

    public void setTitle(int title) {
        if (this.title != title) {
            this.title = title;
            notifyOwnerChanged();
        }
    }

    public PopupItem(int menuId, int menuTitle, int buttonDrawable) {
        this.itemId = menuId;
        this.title = menuTitle;
        this.buttonDrawable = buttonDrawable;
    }

    public PopupItem(int menuId, int menuTitle, int buttonDrawable, boolean checked) {
        this.itemId = menuId;
        this.title = menuTitle;
        this.buttonDrawable = buttonDrawable;
        this.checked = checked;
    }
}
