/*
 * Builds one Retrofit client for the receiver's form and JSON calls and hands it out through a
 * lazily created, synchronized singleton. Each Api method passes its full URL through @Url. An
 * OkHttp interceptor turns user info in that URL into a basic auth header. Every call returns a
 * cold Single that sends nothing until it is subscribed.
 */
package com.bravivo.clovitekaudio.api;

import com.bravivo.clovitekaudio.core.model.Settings;

import java.util.Map;

import io.reactivex.Single;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The receiver's HTTP API. Every call carries its full URL, so one client serves every base URL
 * that getInstance is given; user info in a URL (admin:admin@host) is sent as basic auth.
 */
public class ApiService {

    private static final String PLACEHOLDER_BASE_URL = "http://localhost/";

    private static ApiService sInstance;

    private final Api mApi;

    private ApiService() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    HttpUrl url = request.url();
                    // With no user info, the request goes out unchanged.
                    if (url.username().isEmpty()) {
                        return chain.proceed(request);
                    }
                    return chain.proceed(request.newBuilder()
                            .url(url.newBuilder().username("").password("").build())
                            .header("Authorization", Credentials.basic(url.username(), url.password()))
                            .build());
                })
                .build();
        mApi = new Api(new Retrofit.Builder()
                .baseUrl(PLACEHOLDER_BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ReceiverApi.class));
    }

    public static synchronized ApiService getInstance(String baseUrl) {
        // The first call builds the client; every later call returns that same instance.
        if (sInstance == null) {
            sInstance = new ApiService();
        }
        return sInstance;
    }

    public Api getApi() {
        return mApi;
    }

    /**
     * The calls the app makes; each one carries its full URL.
     */
    public static class Api {

        private final ReceiverApi mReceiverApi;

        Api(ReceiverApi receiverApi) {
            mReceiverApi = receiverApi;
        }

        public Single<AddRemoveResult> add(String url, String time, String ip) {
            return mReceiverApi.add(url, time, ip);
        }

        public Single<AddRemoveResult> remove(String url, String ip) {
            return mReceiverApi.remove(url, ip);
        }

        public Single<Answer> checkPassword(String url, DevicePassword password) {
            return mReceiverApi.checkPassword(url, password);
        }

        /**
         * Sends the fields of settings.toMap(), after normalize() has replaced the nulls.
         */
        public Single<Answer> saveSettings(String url, Settings settings) {
            // Runs as soon as saveSettings is called, before the returned Single is subscribed.
            settings.normalize();
            return mReceiverApi.saveSettings(url, settings.toMap());
        }
    }

    interface ReceiverApi {

        @FormUrlEncoded
        @POST
        Single<AddRemoveResult> add(@Url String url, @Field("time") String time, @Field("ip") String ip);

        @FormUrlEncoded
        @POST
        Single<AddRemoveResult> remove(@Url String url, @Field("ip") String ip);

        @POST
        Single<Answer> checkPassword(@Url String url, @Body DevicePassword password);

        /**
         * Each map entry becomes one form field.
         */
        @FormUrlEncoded
        @POST
        Single<Answer> saveSettings(@Url String url, @FieldMap Map<String, String> fields);
    }
}
