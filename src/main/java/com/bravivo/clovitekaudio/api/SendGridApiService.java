package com.bravivo.clovitekaudio.api;

import com.bravivo.clovitekaudio.api.model.SendEmail;

import io.reactivex.Single;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Client of the mail API's send call (v3/mail/send, the API key as a bearer token). The base URL
 * and the key are settings, the system properties mail.api.url (the real service by default) and
 * mail.api.key (empty by default); runs and tests point them at this machine.
 */
public class SendGridApiService {

    public static final String TAG = SendGridApiService.class.getSimpleName();

    private static SendGridApiService sInstance;

    private final SendGridApi mApi;

    private SendGridApiService() {
        String key = System.getProperty("mail.api.key", "");
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "Bearer " + key).build()))
                .build();
        mApi = new Retrofit.Builder()
                .baseUrl(System.getProperty("mail.api.url", "https://api.sendgrid.com/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(SendGridApi.class);
    }

    public static synchronized SendGridApiService getInstance() {
        if (sInstance == null) {
            sInstance = new SendGridApiService();
        }
        return sInstance;
    }

    public SendGridApi getApi() {
        return mApi;
    }

    public interface SendGridApi {
        @POST("v3/mail/send")
        Single<ResponseBody> sendUserMail(@Body SendEmail email);
    }
}
