/*
 * Configures Glide's caches and decoding, and routes Photo models through an OkHttp-backed loader.
 * Glide gets a 100 MiB internal disk cache, a memory cache and bitmap pool each 1.2 times the
 * sizes MemorySizeCalculator suggests, and ARGB_8888 decoding. Photo loads go through
 * PhotoModelLoader using one OkHttp client with its own 100 MiB response cache.
 */
package com.zalleria.alo.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

import java.io.File;
import java.io.InputStream;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class MyGlideModule implements GlideModule {
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, which fits in an int.
     */
    private static final int GLIDE_DISK_CACHE_SIZE = 100 * 1024 * 1024;
    private static final int RESPONSE_CACHE_SIZE = 100 * 1024 * 1024;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        final MemorySizeCalculator calculator = new MemorySizeCalculator(context);
        
        double memoryCacheSize = calculator.getMemoryCacheSize();
        double bitmapPoolSize = calculator.getBitmapPoolSize();
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, GLIDE_DISK_CACHE_SIZE));
        // The sizes are scaled up by 20% and truncated by the cast. For example, a suggested
        // 20,000,000 bytes becomes 24,000,000.
        builder.setMemoryCache(new LruResourceCache((int) (1.2 * memoryCacheSize)));
        builder.setBitmapPool(new LruBitmapPool((int) (1.2 * bitmapPoolSize)));
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // This HTTP response cache is separate from Glide's disk cache. PhotoStreamFetcher depends
        // on it to reload a body with onlyIfCached after a 304.
        OkHttpClient client = new OkHttpClient.Builder()
            .cache(new Cache(new File(context.getCacheDir(), "okhttp_response_cache"), RESPONSE_CACHE_SIZE))
            .build();
        glide.register(Photo.class, InputStream.class, new PhotoModelLoader.Factory(client));

    }
}
