/*
 * Full-screen host for the error page. onCreate inflates a fragment container and adds an
 * ErrorFragment under the tag "FragmentContent", passing the intent extras as its arguments. The
 * top and bottom bar themes come from that fragment when it is present. The extras
 * "showOptionsMenu" and "showNowPlayingButton", both true when absent, decide whether the action
 * bar, the app menu and the now-playing button appear.
 */
package com.lanmetra.thechurchapp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BottomBarTheme;
import com.lanmetra.util.DeviceUtils;

/**
 * ErrorActivity hosts an {@link ErrorFragment}.
 */
public class ErrorActivity extends BaseActivity
{
    private ErrorFragment errorFragment = null;
    /**
     * Recomputed in onCreate; onPrepareOptionsMenu reads it.
     */
    private boolean showNowPlayingButton = true;

    @Override
    public BottomBarTheme.BottomBarThemeBuilder createBottomBar()
    {
        // Same tag as the add in onCreate; until that transaction has run, the lookup is null and
        // the base theme is used.
        final HandlerFragment fragment = (HandlerFragment) getSupportFragmentManager().findFragmentByTag("FragmentContent");

        if (fragment != null)
        {
            return fragment.getThemeBuilderForBottomBar();
        }
        else
        {
            return super.createBottomBar();
        }
    }

    @Override
    public BottomBarTheme.BottomBarThemeBuilder createTopBar()
    {
        final HandlerFragment fragment = (HandlerFragment) getSupportFragmentManager().findFragmentByTag("FragmentContent");

        if (fragment != null)
        {
            return fragment.getThemeBuilderForTopBar();
        }
        else
        {
            return super.createTopBar();
        }
    }

    @Override
    protected boolean hasAppMenu()
    {
        // The app menu appears only when the action bar itself is shown.
        return super.hasAppMenu() && shouldShowActionBar();
    }

    @Override
    public boolean shouldShowActionBar()
    {
        final Bundle args = getIntent().getExtras();

        // All three must hold: the base check, the current instance's showTopBar option and the
        // extra.
        return super.shouldShowActionBar()
                && ApplicationInstance.getCurrentInstance().displayOptions.showTopBar
                && args.getBoolean("showOptionsMenu", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keep phones in portrait mode
        if (!DeviceUtils.isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.fragment_host_activity);

        Bundle args = getIntent().getExtras();
        // The button needs the action bar as well as its own extra.
        showNowPlayingButton = shouldShowActionBar() && args.getBoolean("showNowPlayingButton", true);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        errorFragment = new ErrorFragment();
        // The fragment reads its error title, text, image and retry keys from these same extras.
        errorFragment.setArguments(args);

        fragmentTransaction.add(R.id.fragment_container, errorFragment, "FragmentContent");
        fragmentTransaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first closes an open app menu and consumes the key; otherwise normal back handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && isMenuOpen())
        {
            dismissAppMenu();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The id check keeps repeated prepare calls from adding a second button.
        if (showNowPlayingButton && menu.findItem(R.id.nowPlayingButton) == null)
        {
            MenuItem nowPlayingButton = menu.add(Menu.NONE, R.id.nowPlayingButton, Menu.NONE, R.string.nowplaying_button);
            nowPlayingButton.setIcon(R.drawable.title_bar_now_playing);
            androidx.core.view.MenuItemCompat.setShowAsAction(nowPlayingButton, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }
}
