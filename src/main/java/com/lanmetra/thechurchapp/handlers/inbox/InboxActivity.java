package com.lanmetra.thechurchapp.handlers.inbox;

import android.os.Bundle;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;

/**
 * Inbox activity, for messages/notifications.
 */
public class InboxActivity extends FragmentHostActivity {
    //--------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------
    private void setupInboxHandler() {
        InboxHandler handler = new InboxHandler();
        navigationHandler = handler;
        HandlerFragment fragment = handler.getFragment();
        handler.loadData();
        showFragment(fragment);
    }

    //--------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (navigationHandler == null) {
            setupInboxHandler();
        }
    }
}
