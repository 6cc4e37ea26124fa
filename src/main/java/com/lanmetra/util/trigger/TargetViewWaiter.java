/*
 * Runs on the main thread to decide when the target rectangle can be measured. If the main toolbar
 * is attached, laid out and not mid-layout, it measures at once; otherwise it hands off to a
 * PreDrawWaiter that retries before each draw. Nothing happens if the context is gone, is not an
 * Activity, or has no toolbar.
 */
package com.lanmetra.util.trigger;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;

import com.lanmetra.thechurchapp.resources.R;

import java.lang.ref.WeakReference;

class TargetViewWaiter implements Runnable {
    final TriggerItem.ActionCallback callback;
    final WeakReference contextRef;
    final TriggerItem triggerItem;

    TargetViewWaiter(TriggerItem item, TriggerItem.ActionCallback actionCallback, WeakReference weakRef) {
        triggerItem = item;
        callback = actionCallback;
        contextRef = weakRef;
    }

    @Override
    public void run() {

        // handle null callback
        if (null == callback) return;

        Context context = (Context) contextRef.get();
        View toolbar = context instanceof Activity ? ((Activity) context).findViewById(R.id.main_toolbar) : null;

        if (null != toolbar) {
            if (ViewCompat.isAttachedToWindow(toolbar) && ViewCompat.isLaidOut(toolbar) && !ViewCompat.isInLayout(toolbar)) {
                if (null != triggerItem.updateTargetViewRect(context)) {
                    // A null rectangle here skips the callback with no retry.
                    callback.onTargetViewPrepared();
                }
            } else {
                ViewTreeObserver observer = toolbar.getViewTreeObserver();
                observer.addOnPreDrawListener(new PreDrawWaiter(this, toolbar));
            }
        }
    }
}
