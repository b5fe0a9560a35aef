/*
 * A lazily created singleton holding the Retrofit ApiService. init builds it once, with an OkHttp
 * interceptor and a callback executor that posts to the main looper. The interceptor adds ads_id
 * and action query parameters, reading the instance's fields when each request is sent. Call init
 * before using service, which stays null until then. setRequestParams affects every request sent
 * afterwards, including calls already enqueued but not yet sent.
 */
package com.lorvania.sdkv5.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;

/**
 * The one HTTP client of the SDK. Every request carries the advertising id and the action last
 * given to setRequestParams, and every callback runs on the main thread.
 */
public final class ApiClient {
    private static ApiClient instance;

    /**
     * Public and mutable; null until the first init call.
     */
    public ApiService service;

    /**
     * Starts as "", so requests sent before setRequestParams still carry ads_id and action, just
     * with empty values.
     */
    private String adsId = "";
    private String action = "";

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the service once, for the address that the host's manifest gives.
     */
    public ApiClient init(Context context) {
        // Later init calls keep the first service, so a different context or manifest address
        // after the first call has no effect.
        if (service == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // addQueryParameter appends rather than replaces. The config request, for
                    // example, goes out as config?ads_id=<adsId>&action=<action>, and a URL
                    // already holding ads_id would carry it twice.
                    HttpUrl url = request.url().newBuilder()
                            .addQueryParameter("ads_id", adsId)
                            .addQueryParameter("action", action)
                            .build();
                    return chain.proceed(request.newBuilder().url(url).build());
                }
            }).build();
            service = new Retrofit.Builder()
                    .baseUrl(getApiUrl(context))
                    .client(client)
                    .callbackExecutor(new Executor() {
                        // A Handler bound to the main looper, shared by every callback this
                        // executor receives.
                        private final Handler mainHandler = new Handler(Looper.getMainLooper());

                        @Override
                        public void execute(Runnable command) {
                            // Retrofit hands each callback to this executor, so ApiCallback
                            // methods always run on the main thread and may touch views.
                            mainHandler.post(command);
                        }
                    })
                    .build()
                    .create(ApiService.class);
        }
        return this;
    }

    public void setRequestParams(String adsId, String action) {
        this.adsId = adsId;
        this.action = action;
    }

    /**
     * The "com.gmo.apiUrl" meta-data in the manifest, then the built-in default when that entry is
     * absent.
     */
    private static String getApiUrl(Context context) {
        String apiUrl = null;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                // getString gives null when the entry is absent or is not a string, and both cases
                // fall through to the default address.
                apiUrl = bundle.getString("com.gmo.apiUrl");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // fall back to the default address below
        }
        if (apiUrl == null) {
            // Endpoint paths such as "config" resolve against this base, and Retrofit requires a
            // base URL ending in "/", so a manifest value must end that way too.
            apiUrl = "https://api.example/";
        }
        return apiUrl;
    }
}
