/*
 * Describes an app-detail navigation step: it carries the app data, title and icon flag read by
 * AppDetailFragment, supplies an AppDetailParser, and builds its fragment lazily, reusing it until
 * resetFragment clears it.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class AppDetailHandler extends NavigationHandler {

    public AppDetailInfo app;
    public String theme;
    public String title;
    public boolean iconPreRendered;
    protected HandlerFragment fragment = null;

    public AppDetailHandler() {
        super();
        this.type = HandlerType.AppDetail;
        // Starts with an empty AppDetailInfo so app is non-null from construction.
        this.app = new AppDetailInfo();
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    @Override
    public Parser getParser() {
        return new AppDetailParser();
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null)
            fragment = new AppDetailFragment(this);
        return fragment;
    }

}
