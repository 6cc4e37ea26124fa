/*
 * Holds a trigger read by Gson; execute acts only on the first action, and only if that action is
 * a ShowcaseContentHandler. Callers can wait until the target view is measured, through a
 * TargetViewWaiter posted to the main thread. They then read its window-relative bounds from
 * updateTargetViewRect, which caches them in targetViewRect.
 */
package com.lanmetra.util.trigger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TriggerItem {
    @Expose
    @SerializedName("sapid")
    public String showcaseId;

    @Expose
    @SerializedName("trigger_key")
    public TriggerKey triggerKey;

    public interface ActionCallback {
        void onTargetViewPrepared();
    }

    @Expose
    @SerializedName("actions")
    public ArrayList<ActionHandler> actions;

    /**
     * -1 means no target view: the wait completes at once and the cached rectangle is never
     * recalculated.
     */
    public int targetViewId = -1;
    public Rect targetViewRect = null;

    public ActionHandler getHandler() {
        return null != actions && !actions.isEmpty() ? actions.get(0) : null;
    }

    public void execute(Context context) {
        if (getHandler() instanceof ShowcaseContentHandler) {
            ShowcaseContentHandler handler = (ShowcaseContentHandler) getHandler();
            // The listener is set before loadData, so a load that finishes immediately still
            // reaches it.
            handler.setOnContentLoadedListener(new ShowcaseLoadListener(this, context));
            handler.loadData();
        }
    }

    public void setActionForOnPreparedTargetView(Context context, ActionCallback callback) {
        if (-1 == targetViewId) {
            // With no target, the callback runs synchronously on the caller's thread instead of
            // being posted.
            if (null != callback) callback.onTargetViewPrepared();
            return;
        }

        // Only a weak reference travels with the posted task, so the Activity can still be
        // released while the wait is pending.
        WeakReference contextRef = new WeakReference<>(context);

        // wait on the main thread until the toolbar has been laid out
        new Handler(Looper.getMainLooper()).post(new TargetViewWaiter(this, callback, contextRef));
    }

    public Rect updateTargetViewRect(Context context) {

        if ((-1 == targetViewId) || !(context instanceof Activity)) return targetViewRect;

        Activity activity = (Activity) context;
        View targetView = activity.findViewById(targetViewId);

        if (null != targetView) {

            //find location in window
            int[] viewLocation = new int[2];
            targetView.getLocationInWindow(viewLocation);

            int left = viewLocation[0];
            int top = viewLocation[1];

            // Except for the chat menu item, the origin shifts by half the padding difference:
            // window position (100, 40) with left padding 8 and right padding 4 gives left = 100 +
            // (8 - 4) / 2 = 102. Java division truncates, so (3 - 4) / 2 is 0.
            if(targetViewId != R.id.menuitem_chat) {
                left += (targetView.getPaddingLeft() - targetView.getPaddingRight()) / 2;
                top += (targetView.getPaddingTop() - targetView.getPaddingBottom()) / 2;
            }

            targetViewRect = new Rect(
                    //left
                    left,
                    //top
                    top,
                    //right
                    left + targetView.getWidth(),
                    //bottom
                    top + targetView.getHeight());
        } else {
            // A missing view clears the cache, so callers get null.
            targetViewRect = null;
        }

        return targetViewRect;
    }
}
