/*
 * Configures Glide for the whole app. Requests for GlideUrl models are routed through
 * HttpModelLoader, and CacheItem objects become loadable as input streams. Every request by
 * default caches both source and transformed data on disk, with DefaultTransformation applied as
 * an optional transform.
 */
package com.lanmetra.util.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.util.cache.CacheItem;

import java.io.InputStream;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

@GlideModule
public class TCAGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        // replace drops Glide's built-in GlideUrl-to-stream loaders, so network loads of GlideUrl
        // go only through HttpModelLoader.
        registry.replace(GlideUrl.class, InputStream.class, new HttpModelLoader.HttpModelLoaderFactory());
        // append adds a loader without removing any, so CacheItem instances can be passed straight
        // to Glide.load.
        registry.append(CacheItem.class, InputStream.class, new CacheItemModelLoader.CacheItemLoaderFactory());
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        builder.setDefaultRequestOptions(new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .optionalTransform(new DefaultTransformation()));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from scanning the manifest for older-style modules, so only
        // this annotated module configures Glide.
        return false;
    }
}
