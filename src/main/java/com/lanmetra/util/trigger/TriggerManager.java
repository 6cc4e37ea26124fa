/*
 * Keeps the pending showcase triggers and the view ids registered per TriggerKey. loadTriggers
 * replaces the list from JSON and reapplies earlier registrations, and registerTrigger anchors
 * matching items to a view. dispatch runs each ready trigger once and removes it from the list.
 * After a dispatch with a non-null activity, each later registration dispatches again so that
 * newly anchored triggers run.
 */
package com.lanmetra.util.trigger;

import android.app.Activity;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the showcase triggers of an app, anchors them to views and dispatches them.
 */
public class TriggerManager {
    private final List<TriggerItem> triggers = new ArrayList<>();
    /**
     * Kept across loadTriggers so that views registered before the JSON arrives still anchor the
     * new items.
     */
    private final Map<TriggerKey, Integer> registeredViewIds = new EnumMap<>(TriggerKey.class);
    private boolean dispatched;

    public void loadTriggers(String json) {
        List<TriggerItem> items = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(HandlerTypeAdapter.adapterFactory)
                .create()
                .fromJson(json, new TypeToken<List<TriggerItem>>() {}.getType());

        triggers.clear();
        // Reset so that re-registering the stored views in the loop below does not dispatch the
        // new list early.
        dispatched = false;
        if (items != null) {
            triggers.addAll(items);
        }
        for (Map.Entry<TriggerKey, Integer> registered : registeredViewIds.entrySet()) {
            registerTrigger(registered.getKey(), registered.getValue());
        }
    }

    public void registerTrigger(TriggerKey triggerKey, int viewId) {
        registeredViewIds.put(triggerKey, viewId);
        for (TriggerItem item : triggers) {
            if (item.triggerKey == triggerKey) {
                item.targetViewId = viewId;
            }
        }
        if (dispatched) {
            dispatch(TheChurchApp.getCurrentActivity());
        }
    }

    /**
     * Executes, once each, the triggers without a key and those whose target view is registered; a view registered
     * later executes its triggers then.
     */
    public void dispatch(final Activity activity) {
        if (activity == null) {
            return;
        }
        dispatched = true;

        Iterator<TriggerItem> iterator = triggers.iterator();
        while (iterator.hasNext()) {
            final TriggerItem item = iterator.next();
            // A keyed trigger whose view is not registered yet (-1) stays in the list for a later
            // registration. Triggers without a key run on the first dispatch.
            if (item.triggerKey != null && item.targetViewId == -1) {
                continue;
            }

            // Removed through the iterator before scheduling, so the loop is not disturbed and
            // later dispatches do not run it again.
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
