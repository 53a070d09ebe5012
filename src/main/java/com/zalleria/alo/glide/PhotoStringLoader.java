/*
 * Glide stream loader for plain URL strings that works like PhotoModelLoader and shares
 * PhotoModelCache with it. A string and a Photo with the same URL and size therefore resolve to
 * the same UrlModel and ETag. Each request yields a PhotoStreamFetcher around the loader's OkHttp
 * client. Factory supplies that client, either passed in or a lazily created default.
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

public class PhotoStringLoader implements StreamModelLoader<String> {
    private static final String TAG = "PhotoStringLoader";
    private final OkHttpClient mClient;
    private final PhotoModelCache mModelCache = PhotoModelCache.instance();

    public PhotoStringLoader(OkHttpClient client) {
        mClient = client;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(String model, int width, int height) {
        // The cache is consulted before the empty check, so null is returned only when the URL is
        // empty and nothing is cached under it for this size.
        String selectedUrl = model;
        UrlModel urlModel = mModelCache.get(selectedUrl, width, height);
        if (urlModel == null) {
            if (TextUtils.isEmpty(selectedUrl)) {
                return null;
            }
            urlModel = new UrlModel(selectedUrl);
            // Cached so later loads of this URL at this size reuse the UrlModel and the ETag it
            // gathers.
            mModelCache.put(selectedUrl, width, height, urlModel);
        }
        return new PhotoStreamFetcher(mClient, urlModel);
    }

    public static class Factory implements ModelLoaderFactory<String, InputStream> {
        /**
         * This is separate from PhotoModelLoader.Factory's sClient, so the no-argument
         * constructors of the two factories create two distinct default clients.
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
         * Double-checked creation of the default client. The lock is PhotoModelLoader.Factory's
         * class object, not this Factory's.
         */
        private static OkHttpClient getClient() {
            if (sClient == null) {
                synchronized (PhotoModelLoader.Factory.class) {
                    if (sClient == null) {
                        sClient = new OkHttpClient();
                    }
                }
            }
            return sClient;
        }

        @Override
        public ModelLoader<String, InputStream> build(Context context,
                GenericLoaderFactory factories) {
            // Each loader built here shares mClient and its response cache.
            return new PhotoStringLoader(mClient);
        }

        @Override
        public void teardown() {
            // Do nothing, this instance doesn't own the client.
        }
    }
}
