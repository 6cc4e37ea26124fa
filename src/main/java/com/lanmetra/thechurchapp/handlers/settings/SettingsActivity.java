package com.lanmetra.thechurchapp.handlers.settings;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Settings activity, hosts the SettingsFragment of a SettingsHandler.
 */
public class SettingsActivity extends FragmentHostActivity {
}
