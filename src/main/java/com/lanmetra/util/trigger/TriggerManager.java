package com.lanmetra.util.trigger;

import android.app.Activity;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the showcase triggers of an app, anchors them to views and dispatches them.
 */
public class TriggerManager {
    private final List<TriggerItem> triggers = new ArrayList<>();

    public void loadTriggers(String json) {
        List<TriggerItem> items = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(HandlerTypeAdapter.adapterFactory)
                .create()
                .fromJson(json, new TypeToken<List<TriggerItem>>() {}.getType());

        triggers.clear();
        if (items != null) {
            triggers.addAll(items);
        }
    }

    public void registerTrigger(TriggerKey triggerKey, int viewId) {
        for (TriggerItem item : triggers) {
            if (item.triggerKey == triggerKey) {
                item.targetViewId = viewId;
            }
        }
    }

    /**
     * Executes, once each, the triggers without a key and those whose target view is registered.
     */
    public void dispatch(final Activity activity) {
        if (activity == null) {
            return;
        }

        Iterator<TriggerItem> iterator = triggers.iterator();
        while (iterator.hasNext()) {
            final TriggerItem item = iterator.next();
            if (item.triggerKey != null && item.targetViewId == -1) {
                continue;
            }

            iterator.remove();
            item.setActionForOnPreparedTargetView(activity, new TriggerItem.ActionCallback() {
                @Override
                public void onTargetViewPrepared() {
                    item.execute(activity);
                }
            });
        }
    }
}
