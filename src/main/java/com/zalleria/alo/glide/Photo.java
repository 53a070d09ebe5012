package com.zalleria.alo.glide;

/**
 * Glide model of a profile photo: its URL. Equal URLs are the same photo.
 */
public class Photo {
    private final String mUrl;

    public Photo(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Photo && mUrl.equals(((Photo) o).mUrl);
    }

    @Override
    public int hashCode() {
        return mUrl.hashCode();
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
