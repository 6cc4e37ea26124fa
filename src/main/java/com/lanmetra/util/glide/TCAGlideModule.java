package com.lanmetra.util.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.util.cache.CacheItem;

import java.io.InputStream;

import imageloading.DefaultTransformation;
import imageloading.HttpImageModel;

import k1.j_2;

public class TCAGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        registry.o(HttpImageModel.class, InputStream.class, new HttpModelLoader.HttpModelLoaderFactory());
        registry.d(CacheItem.class, InputStream.class, new CacheItemModelLoader.CacheItemLoaderFactory());
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        builder.setDefaultRequestOptions(new RequestOptions()
                .g(j_2.a)
                .d0(new DefaultTransformation()));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
