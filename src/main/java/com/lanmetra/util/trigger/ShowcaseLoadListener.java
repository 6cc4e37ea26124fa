/*
 * When a trigger's content handler has loaded, asks the trigger to wait for its target view to be
 * prepared. It then shows a ShowcaseDialogFragment for that handler.
 */
package com.lanmetra.util.trigger;

import android.content.Context;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;
import com.lanmetra.widgets.showcase.ShowcaseDialogFragment;

import java.lang.ref.WeakReference;

/**
 * Shows a trigger's showcase once its content has loaded and its target view is laid out.
 */
class ShowcaseLoadListener implements ContentHandler.OnContentLoadedListener {
    final TriggerItem triggerItem;
    /**
     * Held weakly so that a pending load does not keep the context alive; once the context is
     * collected, the showcase is silently skipped.
     */
    final WeakReference<Context> contextRef;

    ShowcaseLoadListener(TriggerItem item, Context context) {
        triggerItem = item;
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onContentLoaded(final ContentHandler handler) {
        Context context = contextRef.get();
        if (null == context) return;

        triggerItem.setActionForOnPreparedTargetView(context, new TriggerItem.ActionCallback() {
            @Override
            public void onTargetViewPrepared() {
                // Checked again because the target view may be prepared later, after the context
                // is gone.
                Context callbackContext = contextRef.get();
                if (null == callbackContext) return;

                // The handler is cast, so it must be a ShowcaseContentHandler.
                new ShowcaseDialogFragment(callbackContext, (ShowcaseContentHandler) handler).show();
            }
        });
    }
}
