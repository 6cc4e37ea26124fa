package com.lanmetra.thechurchapp;

/**
 * The main activity of a sub-app launched from a network app; a separate activity so it stacks above the root app's main activity.
 */
public class SubAppMainActivity extends MainActivity {
}
