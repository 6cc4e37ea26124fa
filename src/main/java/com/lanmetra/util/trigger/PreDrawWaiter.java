/*
 * Watches the toolbar's pre-draw pass and retries the target rectangle lookup each time. Once a
 * rectangle comes back, it unregisters itself and fires the waiter's callback.
 */
package com.lanmetra.util.trigger;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

class PreDrawWaiter implements ViewTreeObserver.OnPreDrawListener {
    final TargetViewWaiter waiter;
    final View view;

    PreDrawWaiter(TargetViewWaiter waiter, View view) {
        this.waiter = waiter;
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        if (null != waiter.triggerItem.updateTargetViewRect((Context) waiter.contextRef.get())) {
            if (view.getViewTreeObserver().isAlive())
                view.getViewTreeObserver().removeOnPreDrawListener(this);
            waiter.callback.onTargetViewPrepared();
        }
        // Returning true lets every frame draw, whether or not the target was found.
        return true;
    }
}
