/*
 * Glide stream loader for Photo models. For each request it finds or creates the shared UrlModel
 * for the photo's URL and size in PhotoModelCache, then hands it with the OkHttp client to a new
 * PhotoStreamFetcher. Factory builds loaders around a single client: either one passed in, as
 * MyGlideModule does, or a lazily created default shared by no-argument factories.
 */
package com.zalleria.alo.glide;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

import okhttp3.OkHttpClient;

class PhotoModelLoader implements StreamModelLoader<Photo> {
    private final OkHttpClient mClient;
    private final PhotoModelCache mModelCache = PhotoModelCache.instance();

    /**
     * Private, so loaders are created only through Factory.build.
     */
    private PhotoModelLoader(OkHttpClient client) {
        mClient = client;
    }

    /**
     * Returns null for an empty URL so no fetch starts, then looks up by URL and size. A new
     * UrlModel is cached so later loads reuse its ETag.
     */
    @Override
    public DataFetcher<InputStream> getResourceFetcher(Photo model, int width, int height) {
        String selectedUrl = model.getUrl();
        if (TextUtils.isEmpty(selectedUrl)) {
            return null;
        }
        UrlModel urlModel = mModelCache.get(model, width, height);
        if (urlModel == null) {
            urlModel = new UrlModel(selectedUrl);
            mModelCache.put(model, width, height, urlModel);
        }
        return new PhotoStreamFetcher(mClient, urlModel);
    }

    public static class Factory implements ModelLoaderFactory<Photo, InputStream> {
        /**
         * Marked volatile so the double-checked locking in getClient publishes a fully constructed
         * client to other threads.
         */
        private volatile static OkHttpClient sClient;
        private OkHttpClient mClient;

        public Factory() {
            this(getClient());
        }

        public Factory(OkHttpClient client) {
            mClient = client;
        }

        /**
         * The first caller creates the client under the class lock, and later callers skip the
         * lock and reuse it.
         */
        private static OkHttpClient getClient() {
            if (sClient == null) {
                synchronized (Factory.class) {
                    if (sClient == null) {
                        sClient = new OkHttpClient();
                    }
                }
            }
            return sClient;
        }

        @Override
        public ModelLoader<Photo, InputStream> build(Context context, GenericLoaderFactory factories) {
            // Every loader built by this factory shares mClient and therefore its response cache.
            return new PhotoModelLoader(mClient);
        }

        @Override
        public void teardown() {
            // Do nothing, this instance doesn't own the client.
        }
    }
}
