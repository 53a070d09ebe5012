/*
 * Downloads the image bytes for one UrlModel with OkHttp, using the ETag stored on the model to
 * make conditional requests. A 304 whose ETag matches the stored one is answered from OkHttp's
 * local cache, and the fetcher falls back to a full unconditional download when nothing is cached.
 * Any other success stores the response's ETag on the model for later loads. getId builds Glide's
 * cache id from the URL cache key and the current ETag. cleanup and cancel release whatever call
 * and body are current.
 */
package com.zalleria.alo.glide;

import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class PhotoStreamFetcher implements DataFetcher<InputStream> {
    private static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    private static final String RESPONSE_HEADER_ETAG = "ETag";
    private final OkHttpClient mClient;
    private final UrlModel mUrl;
    /**
     * Marked volatile because cancel may run on another thread, and this field is replaced on each
     * fallback request.
     */
    private volatile Call mCall;
    private InputStream mStream;
    private ResponseBody mResponseBody;
    /**
     * Random for each instance, so when no ETag is known no two fetchers return the same getId.
     */
    private String mTag;

    PhotoStreamFetcher(OkHttpClient client, UrlModel url) {
        mClient = client;
        mUrl = url;
        // Fallback id used while no ETag is known
        mTag = UUID.randomUUID().toString();
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        Request.Builder requestBuilder = new Request.Builder().url(mUrl.toStringUrl());

        // Caps at 365 days the age of a cached response that OkHttp may reuse for this request.
        requestBuilder.cacheControl(new CacheControl.Builder().maxAge(365, TimeUnit.DAYS).build());

        // Headers supplied with the UrlModel are sent on every request, including the
        // unconditional retry, which reuses this builder.
        for (Map.Entry<String, String> headerEntry : mUrl.getHeaders().entrySet()) {
            requestBuilder.addHeader(headerEntry.getKey(), headerEntry.getValue());
        }

        // If-None-Match asks the server to reply 304 instead of a body when its current ETag
        // matches.
        String eTag = mUrl.getETag();
        if (!TextUtils.isEmpty(eTag)) {
            requestBuilder.addHeader(HEADER_IF_NONE_MATCH, eTag);
        }
        Request request = requestBuilder.build();

        mCall = mClient.newCall(request);
        Response response = mCall.execute();
        mResponseBody = response.body();

        int code = response.code();
        String eTagFromHeader = response.header(RESPONSE_HEADER_ETAG);
        // Requires the 304's ETag to equal the stored one. TextUtils.equals also treats two nulls
        // as a match.
        if (code == 304 && TextUtils.equals(mUrl.getETag(), eTagFromHeader)) {
            // Not modified: reload the body from the local cache only.
            cancel();
            // The first call and its body are released before mResponseBody is reassigned. mStream
            // is still null here, so only the body is closed.
            cleanup();

            Request offlineRequest = new Request.Builder()
                    .url(mUrl.toStringUrl())
                    .cacheControl(new CacheControl.Builder()
                            .onlyIfCached()
                            .maxStale(365, TimeUnit.DAYS)
                            .build())
                    .build();
            // When no cached copy exists, OkHttp answers an onlyIfCached request with an
            // unsuccessful response (504) instead of going to the network.
            mCall = mClient.newCall(offlineRequest);
            response = mCall.execute();
            mResponseBody = response.body();
            if (!response.isSuccessful()) {
                // Nothing cached locally: fetch the full body from the network instead.
                mResponseBody.close();
                // Reuses the original builder without If-None-Match, so the same URL and headers
                // are sent and the server returns the full body.
                mCall = mClient.newCall(requestBuilder.removeHeader(HEADER_IF_NONE_MATCH).build());
                response = mCall.execute();
                mResponseBody = response.body();
                if (!response.isSuccessful()) {
                    mResponseBody.close();
                    throw new IOException("Request failed with code: " + response.code());
                }
                // Stores the ETag from the full response, or null when the header is absent.
                mUrl.setETag(response.header(RESPONSE_HEADER_ETAG));
            }
        } else {
            if (!response.isSuccessful()) {
                mResponseBody.close();
                // A 304 for another ETag: the stored one is dropped, so the next load asks for the full body.
                if (code == 304) {
                    mUrl.setETag(null);
                }
                throw new IOException("Request failed with code: " + code);
            }
            // Any other successful response replaces the stored ETag, with null when the header is absent.
            mUrl.setETag(eTagFromHeader);
        }

        // contentLength is -1 when the body's length is unknown. The stream is kept in mStream so
        // cleanup can close it.
        long contentLength = mResponseBody.contentLength();
        mStream = ContentLengthInputStream.obtain(mResponseBody.byteStream(), contentLength);
        return mStream;
    }

    @Override
    public void cleanup() {
        try {
            if (mStream != null) {
                mStream.close();
            }
        } catch (IOException e) {
            // Ignored
        }
        if (mResponseBody != null) {
            mResponseBody.close();
        }
    }

    @Override
    public String getId() {
        return mUrl.getCacheKey() + getPhotoTag();
    }

    @Override
    public void cancel() {
        // Copies the volatile field once so the null check and cancel act on the same call, even
        // if loadData replaces it concurrently.
        Call temp = mCall;
        if (temp != null) {
            temp.cancel();
        }
    }

    private String getPhotoTag() {
        String eTag = mUrl.getETag();
        return TextUtils.isEmpty(eTag) ? mTag : eTag;
    }
}
