/*
 * Opens a showcase dialog when this Prompt-type navigation runs, using a ShowcaseContentHandler
 * that is either passed to the constructor or built from feedUri on the first navigate call.
 * navigate sets a load listener on that handler and then starts loading, and the listener shows
 * the dialog once content arrives.
 */
package com.lanmetra.widgets.showcase;

import android.content.Context;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.lang.ref.WeakReference;

public class PromptHandler extends NavigationHandler {

    /**
     * Set by the second constructor or filled lazily in navigate; later navigate calls reuse it.
     */
    private ShowcaseContentHandler showcaseHandler = null;

    public PromptHandler() {
        super();
        this.type = HandlerType.Prompt;
    }

    public PromptHandler(ShowcaseContentHandler showcaseHandler) {
        super();
        this.type = HandlerType.Prompt;
        this.showcaseHandler = showcaseHandler;
    }

    @Override
    public void navigate(Context context, int requestCode, int flags) {
        // With neither a feed nor a handler there is nothing to load, so navigation does nothing.
        if (feedUri == null && showcaseHandler == null) return;
        // An existing handler takes precedence over feedUri, so a feed-based handler is only
        // created when none was supplied.
        if (feedUri != null && showcaseHandler == null) {
            ContentHandler loaderHandler = ContentHandler.CreateHandler("showcase", feedUri);
            if (loaderHandler instanceof ShowcaseContentHandler) {
                showcaseHandler = (ShowcaseContentHandler) loaderHandler;
            }
        }

        // Held weakly so the pending load does not keep the context alive.
        final WeakReference<Context> contextRef = new WeakReference(context);

        ContentHandler.OnContentLoadedListener contentLoadedListener = new ContentHandler.OnContentLoadedListener() {
            @Override
            public void onContentLoaded(ContentHandler contentHandler) {
                Context callbackContext = contextRef.get();
                // If the context was collected before loading finished, no dialog is shown.
                if (callbackContext == null) return;

                ShowcaseDialogFragment showcaseDialog = new ShowcaseDialogFragment(callbackContext, showcaseHandler);
                showcaseDialog.show();
            }
        };

        // Set before loadData, which can reach onParseCompleted within this same call when content
        // is already present.
        showcaseHandler.setOnContentLoadedListener(contentLoadedListener);
        showcaseHandler.loadData();

    }

}
