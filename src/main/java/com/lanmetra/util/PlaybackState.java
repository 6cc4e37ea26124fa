package com.lanmetra.util;

/**
 * States of the media player's state machine.
 */
public enum PlaybackState {
    Idle,
    Preparing,
    Prepared,
    Started,
    Paused,
    Stopped,
    Seeking,
    PlaybackCompleted,
    Error,
    End,
    PlaybackLocationChanged
}
