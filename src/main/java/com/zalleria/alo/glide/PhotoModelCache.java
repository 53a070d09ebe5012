/*
 * Process-wide singleton that maps a URL plus target width and height to up to 500 UrlModel
 * objects. Loaders therefore reuse one UrlModel, and the ETag stored on it, for repeated loads of
 * the same image at the same size. The Photo overloads key by photo.getUrl(), so a Photo and a
 * plain string with the same URL share entries.
 */
package com.zalleria.alo.glide;

import com.bumptech.glide.load.model.ModelCache;

public final class PhotoModelCache {
    private static final int MODEL_CACHE_SIZE = 500;
    private static final PhotoModelCache sInstance = new PhotoModelCache();
    private final ModelCache<String, UrlModel> mModelCache = new ModelCache<>(MODEL_CACHE_SIZE);

    private PhotoModelCache() {
    }

    public static PhotoModelCache instance() {
        return sInstance;
    }

    public UrlModel get(String url, int width, int height) {
        return mModelCache.get(url, width, height);
    }

    public UrlModel get(Photo photo, int width, int height) {
        return mModelCache.get(photo.getUrl(), width, height);
    }

    public void put(String url, int width, int height, UrlModel model) {
        mModelCache.put(url, width, height, model);
    }

    public void put(Photo photo, int width, int height, UrlModel model) {
        mModelCache.put(photo.getUrl(), width, height, model);
    }
}
