/*
 * GlideUrl that also carries a mutable ETag, which PhotoStreamFetcher reads and updates. The
 * accessors are synchronized because one cached instance can be used by several fetchers at once.
 */
package com.zalleria.alo.glide;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

public class UrlModel extends GlideUrl {
    private String mETag;

    public UrlModel(String url) {
        super(url);
    }

    public UrlModel(String url, Headers headers) {
        super(url, headers);
    }

    public synchronized String getETag() {
        return mETag;
    }

    public synchronized void setETag(String eTag) {
        mETag = eTag;
    }
}
