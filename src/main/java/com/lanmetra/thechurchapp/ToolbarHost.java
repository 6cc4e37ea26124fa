package com.lanmetra.thechurchapp;

import android.view.MenuInflater;

import androidx.lifecycle.LifecycleOwner;

/**
 * An activity that hosts the app toolbar (navigation bar) and its menu.
 */
public interface ToolbarHost extends LifecycleOwner {
    MenuInflater getMenuInflater();

    ToolbarController getToolbarController();

    interface ToolbarController {
        boolean isNavBarShown();

        void showNavBar();

        void hideNavBar();
    }
}
