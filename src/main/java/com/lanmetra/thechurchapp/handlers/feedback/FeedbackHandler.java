/*
 * Navigation handler that loads nothing itself: navigate ignores its codes and opens ApiClient's
 * feedback URL through a new "externalBrowser" handler.
 */
package com.lanmetra.thechurchapp.handlers.feedback;

import android.content.Context;

import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * This is a handler that automatically navigates user to the feedback web page.
 */
public class FeedbackHandler extends NavigationHandler {

    public FeedbackHandler() {
        super();

        type = HandlerType.Feedback;
        handlerName = "feedback";
    }

    @Override
    public void navigate(Context context, int requestCode, int resultCode) {
        NavigationHandler nav = NavigationHandler.CreateHandler("externalBrowser", ApiClient.getFeedbackUrl());
        nav.navigate(context);
    }

    @Override
    public boolean hasData() {
        // Always true, because the URL is only read when navigation happens.
        return true;
    }
}
