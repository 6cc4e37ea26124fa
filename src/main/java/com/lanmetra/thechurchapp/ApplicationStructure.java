/*
 * Home navigation handler whose "items" JSON list becomes navigationItems. Its Gson builder reads
 * only @Expose fields, resolves handler types through HandlerTypeAdapter, and hands Gson this
 * object as the instance to fill, so parsing populates the existing handler rather than a new one.
 * Navigating to it opens MainActivity for the home instance's app key.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;

import java.lang.reflect.Type;
import java.util.List;

public class ApplicationStructure extends NavigationHandler
{
    @Expose
    @SerializedName("items")
    public List<NavigationItem> navigationItems;

    public ApplicationStructure() {
        super.type = HandlerType.Home;
        super.handlerName = "home";
    }

    @Override
    public GsonBuilder createBaseGsonBuilder()
    {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(HandlerTypeAdapter.adapterFactory);
    }

    @Override
    public GsonBuilder createGsonBuilder()
    {
        final ApplicationStructure self = this;
        // Returning self from the InstanceCreator makes Gson write the parsed fields into this
        // very object.
        return createBaseGsonBuilder()
                .registerTypeAdapter(getClass(), new InstanceCreator<ApplicationStructure>() {
                    @Override
                    public ApplicationStructure createInstance(Type type) {
                        return self;
                    }
                });
    }

    @Override
    public Intent getIntent(Context context)
    {
        Intent intent = super.getIntent(context);
        // setFlags replaces any flags the parent intent carried; CLEAR_TOP with SINGLE_TOP brings
        // back an existing MainActivity instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appKey", ApplicationInstance.getHomeInstance().getAppKey());
        return intent;
    }

    @Override
    public boolean hasData()
    {
        // Reports data for every instance, even with no items; hasContent is the check on the
        // list.
        return true;
    }

    public boolean hasContent()
    {
        // False for both a null and an empty list.
        return navigationItems != null && navigationItems.size() > 0;
    }

    @Override
    public Class<?> getTargetActivityClass()
    {
        return MainActivity.class;
    }

    @Override
    public Parser getParser()
    {
        return new StructureParser();
    }
}
