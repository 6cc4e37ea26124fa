/*
 * Shows one screen whose NavigationHandler arrives as a parcelable intent extra. onCreate unpacks
 * the handler, resets and starts its data load, and places the handler's HandlerFragment in the
 * fragment container. After that the handler is the only shared state. The top and bottom bar
 * themes, back-key handling and permission results all ask it for its fragment on each call. When
 * there is no handler or no fragment, they fall back to the BaseActivity behaviour or do nothing.
 */
package com.lanmetra.thechurchapp;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.BottomBarTheme;

/**
 * Hosts the HandlerFragment of the NavigationHandler passed in the intent; the default target of pushed screens.
 */
public class FragmentHostActivity extends BaseActivity {
    /**
     * Tag under which the content fragment is added; each replace swaps out whatever fragment the
     * container held.
     */
    private static final String FRAGMENT_TAG = "FragmentContent";

    /**
     * Stays null when the intent carries no handler extra; the bar, back-key and permission
     * methods then use the base behaviour or skip the fragment.
     */
    public NavigationHandler navigationHandler = null;

    protected int getLayoutId() {
        return R.layout.fragment_host_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        navigationHandler = getIntent().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        if (navigationHandler != null) {
            HandlerFragment fragment = navigationHandler.getFragment();
            if (fragment != null) {
                // The state is reset before loadData so the unparcelled handler starts from
                // NOT_LOADED, whatever state it was parcelled with. Without a fragment, nothing is
                // loaded or shown.
                navigationHandler.dataState = ActionHandler.DataState.NOT_LOADED;
                navigationHandler.loadData();
                showFragment(fragment);
            }
        }

        // Called on every path, including when no handler or no fragment was found.
        updateContentLayout();
    }

    public void showFragment(HandlerFragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment, FRAGMENT_TAG)
                .commit();
    }

    private HandlerFragment getHandlerFragment() {
        return navigationHandler != null ? navigationHandler.getFragment() : null;
    }

    @Override
    public NavigationHandler getNavigationHandler() {
        return navigationHandler;
    }

    @Override
    public NavigationHandler getTopBarHandler() {
        return navigationHandler;
    }

    @Override
    public BottomBarTheme.BottomBarThemeBuilder createTopBar() {
        HandlerFragment fragment = getHandlerFragment();
        // Each bar theme comes from the current fragment when there is one; otherwise the base
        // activity's default builder is used.
        return fragment != null ? fragment.getThemeBuilderForTopBar() : super.createTopBar();
    }

    @Override
    public BottomBarTheme.BottomBarThemeBuilder createBottomBar() {
        HandlerFragment fragment = getHandlerFragment();
        return fragment != null ? fragment.getThemeBuilderForBottomBar() : super.createBottomBar();
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on this activity's window only.
     */
    public void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Keeps the screen on while a video is showing.
     */
    public void setVideoMode(boolean videoMode) {
        setKeepScreenOn(videoMode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in order. An open app menu is closed first. Then the fragment may claim
        // the key by returning true. Only if neither does the key reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMenuOpen()) {
                dismissAppMenu();
                return true;
            }

            HandlerFragment fragment = getHandlerFragment();
            if (fragment != null && fragment.onBackKeyPressed()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go to the base class first, then to the content fragment so it can react to the
        // grant; nothing is forwarded without a fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        HandlerFragment fragment = getHandlerFragment();
        if (fragment != null) {
            fragment.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
