/*
 * Builds and caches one Retrofit-backed endpoint per integer API type for the whole app, reached
 * through the single static instance from get(). A caller asks getApi(type), and the base URL
 * comes from the application prefs or the default_rest_url resource. The type is checked with
 * RestApiEndpoint.isValidType, and the first request for a type builds the endpoint in createApi
 * and stores it in mApis. Later requests for that type return the stored endpoint, so the URL used
 * when it was first built stays in effect for the life of the process.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;
import android.util.SparseArray;

import com.zalleria.alo.R;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.network.endpoint.AbuseApiEndpoint;
import com.zalleria.alo.network.endpoint.AuthApiEndpoint;
import com.zalleria.alo.network.endpoint.ChatApiEndpoint;
import com.zalleria.alo.network.endpoint.CommonApiEndpoint;
import com.zalleria.alo.network.endpoint.FriendsApiEndpoint;
import com.zalleria.alo.network.endpoint.HistoryApiEndpoint;
import com.zalleria.alo.network.endpoint.InAppApiEndpoint;
import com.zalleria.alo.network.endpoint.InventoryApiEndpoint;
import com.zalleria.alo.network.endpoint.ItemApiEndpoint;
import com.zalleria.alo.network.endpoint.ParamsApiEndpoint;
import com.zalleria.alo.network.endpoint.ProfileApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;
import com.zalleria.alo.network.endpoint.UrlCallApiEndpoint;
import com.zalleria.alo.network.endpoint.UserApiEndpoint;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RestApiFactory {

    /**
     * Created when the class is initialised, so get() never returns null and needs no lazy setup.
     */
    private static RestApiFactory sInstance = new RestApiFactory();
    /**
     * Cache keyed by API type. Entries are added by getApi and are never removed or replaced in
     * this class.
     */
    private SparseArray<RestApiEndpoint<?>> mApis;

    /**
     * Private so that sInstance is the only factory and every caller shares one cache.
     */
    private RestApiFactory() {
        mApis = new SparseArray<>();
    }

    public static RestApiFactory get() {
        return sInstance;
    }

    /**
     * Reads the configured URL on every call, even when the endpoint for this type is already
     * cached. An empty URL setting therefore makes this throw IllegalArgumentException even for
     * types that were built earlier.
     */
    public RestApiEndpoint<?> getApi(int type) {
        return getApi(getRestUrl(), type);
    }

    public RestApiEndpoint<?> getApi(String restUrl, int type) {
        RestApiEndpoint<?> result = null;
        if (RestApiEndpoint.isValidType(type)) {
            result = mApis.get(type);
            // If createApi returns null, that null is stored and found again next time, so the
            // build is retried on every call.
            if (result == null) {
                result = createApi(restUrl, type);
                mApis.put(type, result);
            }
        }
        return result;
    }

    /**
     * Builds a fresh endpoint without reading or updating the cache, so calling it directly gives
     * a separate instance each time, each with its own OkHttpClient. The type selects the endpoint
     * interface, and a type with no matching case returns null.
     */
    public RestApiEndpoint<?> createApi(String restUrl, int type) {
        RestApiEndpoint<?> result = null;

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request());
                    }
                }).build();

        // Every case uses the same client and the RxJava call adapter, so endpoint methods return
        // Observables that send the request only when subscribed. Every case except type 5 uses
        // the Gson converter.
        switch (type) {
            case 0:
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl(restUrl)
                        .client(okClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(AuthApiEndpoint.class));
                break;

            case 1:
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl(restUrl)
                        .client(okClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(CommonApiEndpoint.class));
                break;

            case 2:
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl(restUrl)
                        .client(okClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(ParamsApiEndpoint.class));
                break;

            case 3:
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl(restUrl)
                        .client(okClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(InAppApiEndpoint.class));
                break;


            case 4:
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl(restUrl)
                        .client(okClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(InventoryApiEndpoint.class));
                break;

            // Type 5 alone parses with Jackson, so ItemApiEndpoint models are mapped by Jackson's
            // rules rather than Gson's.
            case 5:
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl(restUrl)
                        .client(okClient)
                        .addConverterFactory(JacksonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(ItemApiEndpoint.class));
                break;

            case 6:
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl(restUrl)
                        .client(okClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(ProfileApiEndpoint.class));
                break;

            case 7:
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl(restUrl)
                        .client(okClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(ChatApiEndpoint.class));
                break;

            case 8:
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl(restUrl)
                        .client(okClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(FriendsApiEndpoint.class));
                break;

            case 9:
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl(restUrl)
                        .client(okClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(HistoryApiEndpoint.class));
                break;

            case 10:
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl(restUrl)
                        .client(okClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(AbuseApiEndpoint.class));
                break;

            // Types 11 and 12 build the same UrlCallApiEndpoint interface and differ only in base
            // URL. The cache keeps them as separate entries.
            case 11:
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl(restUrl)
                        .client(okClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(UrlCallApiEndpoint.class));
                break;

            case 12:
                // url call endpoints use a fixed server instead of the configured rest url
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl("https://www.api.example:30443")
                        .client(okClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(UrlCallApiEndpoint.class));
                break;

            case 13:
                result = RestApiEndpoint.create(type, new Retrofit.Builder()
                        .baseUrl(restUrl)
                        .client(okClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build().create(UserApiEndpoint.class));
        }

        return result;
    }

    /**
     * "app_rest_url" from the application prefs, else the default_rest_url setting. An empty
     * value throws IllegalArgumentException instead of handing an empty base URL on.
     */
    private String getRestUrl() {
        String restUrl = SoftFactory.get().getApplicationPrefs()
                .getString("app_rest_url", AndroidContext.instance().getApplication().getString(R.string.default_rest_url));

        if (TextUtils.isEmpty(restUrl)) {
            throw new IllegalArgumentException("REST server url is not available. "
                    + "please, try to set the rest server url first.");
        }

        return restUrl;
    }
}
