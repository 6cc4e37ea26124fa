/*
 * Holds a handler string and a link string and builds a NavigationItem from them once both are
 * non-empty. The item is built eagerly when the link is set, or lazily on first read, so handler
 * and link may be set in either order. Copies share the built item.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

public class HandlerField extends Field {

    /**
     * Transient, so Gson and Java serialization skip it and it is rebuilt on demand from
     * handlerName and link.
     */
    private transient NavigationItem navigationItem;

    // values set by parser
    private String handlerName;
    private String link;

    private NavigationItem createNavigationItem(String name, String handlerJson, String link) {
        NavigationItem item = new NavigationItem(false);
        item.setName(name);
        NavigationHandler handler = NavigationHandler.CreateHandler(handlerJson, link);
        item.setNavigationHandler(handler);

        return item;
    }


    private void setNavigationItemIfPossible() {
        if (handlerName != null && !handlerName.equals("")) {
            if (link != null && !link.equals("")) {

                // Uses the field's inherited name as the item's label.
                navigationItem = createNavigationItem(name, handlerName, link);
            }
        }
    }

    protected void copyTo(HandlerField copy) {
        super.copyTo(copy);
        // Assigns the same NavigationItem reference, so the original and the copy share it.
        copy.navigationItem = navigationItem;
        copy.handlerName = handlerName;
        copy.link = link;
    }

    /**
     * get the NavigationItem for this field, or null if it can't be created
     */
    public NavigationItem getNavigationItem() {
        // Stays null while either the handler or the link is null or empty.
        if (navigationItem == null) {
            setNavigationItemIfPossible();
        }
        return navigationItem;
    }

    /**
     * Set the handler name for this field
     */
    public void setHandler(String handlerJson) {
        // Does not rebuild an item already built, so getNavigationItem keeps returning the older
        // item.
        handlerName = handlerJson;
    }

    /**
     * Set the link string for this field
     */
    public void setLink(String link) {
        this.link = link;

        setNavigationItemIfPossible();
    }

    public String toString() {
        return String.format("%s Handler: %s Link: %s",
                super.toString(),
                handlerName,
                link);
    }

    @Override
    public HandlerField copy() {
        HandlerField copy = new HandlerField();
        copyTo(copy);
        return copy;
    }
}
