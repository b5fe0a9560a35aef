package com.lorvania.sdkv5.network;

import android.content.Context;

import okhttp3.ResponseBody;

/**
 * The screens' requests, over ApiClient's service.
 */
public final class NetworkOperator {
    private static NetworkOperator instance;

    private ApiService service;

    public static NetworkOperator getInstance() {
        if (instance == null) {
            synchronized (NetworkOperator.class) {
                if (instance == null) {
                    instance = new NetworkOperator();
                }
            }
        }
        return instance;
    }

    public NetworkOperator init(Context context) {
        service = ApiClient.getInstance().init(context).service;
        return this;
    }

    public void register(String username, String password, String email, CancelableCallback<ResponseBody> callback) {
        service.register(username, password, email).enqueue(callback);
    }

    public void login(String username, String password, CancelableCallback<ResponseBody> callback) {
        service.login(username, password).enqueue(callback);
    }
}
