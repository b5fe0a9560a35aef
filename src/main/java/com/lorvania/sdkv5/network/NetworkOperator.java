/*
 * Lazily created singleton that turns each screen request into one ApiService call and enqueues it
 * with the caller's CancelableCallback, so every answer arrives asynchronously through that
 * callback. init must run first: it takes the service from ApiClient's initialised instance, and
 * until then service is null and every request method throws a NullPointerException. Apart from
 * that field the class holds no state, and generateTokenPayment does no network work.
 */
package com.lorvania.sdkv5.network;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;

/**
 * The screens' requests, over ApiClient's service.
 */
public final class NetworkOperator {
    private static NetworkOperator instance;

    /**
     * Set only by init and shared by every request method.
     */
    private ApiService service;

    /**
     * The unlocked check skips the lock once the instance exists; the locked check stops two first
     * callers from each making an instance.
     */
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

    /**
     * Returns this so getInstance().init(context) can be chained; calling it again replaces
     * service with whatever ApiClient returns then.
     */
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

    public void getUserInfo(String accessToken, CancelableCallback<ResponseBody> callback) {
        service.getUserInfo(accessToken).enqueue(callback);
    }

    /**
     * data is the JSON of the fields to change; oldPassword goes with a password change, and null
     * leaves it out.
     */
    public void updateUserInfo(String accessToken, String data, String oldPassword, CancelableCallback<ResponseBody> callback) {
        service.updateUserInfo(accessToken, data, oldPassword).enqueue(callback);
    }

    public void clientGetPaymentConfig(CancelableCallback<ResponseBody> callback) {
        service.getPaymentConfig().enqueue(callback);
    }

    public void confirmPayment(String receipt, String signature, String state, String target, CancelableCallback<ResponseBody> callback) {
        service.confirmPayment(receipt, signature, state, target).enqueue(callback);
    }

    public void logReceiptConfirm(String receipt, String state, String target, String signature, CancelableCallback<ResponseBody> callback) {
        service.logReceipt(receipt, state, target, signature).enqueue(callback);
    }

    public void getAccessToken(String clientId, String grantType, String requestToken, CancelableCallback<ResponseBody> callback) {
        service.getAccessToken(clientId, grantType, requestToken).enqueue(callback);
    }

    public void getInfoUser(String accessToken, CancelableCallback<ResponseBody> callback) {
        service.getInfoUser(accessToken).enqueue(callback);
    }

    /**
     * The token that the drawer's payment pages get: the advertising id and platform, URL-safe
     * Base64 encoded.
     */
    public String generateTokenPayment(String adsId, String platform) {
        // Joins the two values with a colon before encoding, so an empty adsId with platform
        // "android" encodes the string ":android". NO_WRAP keeps the result on one line, and
        // URL_SAFE avoids characters that would need escaping in a query parameter.
        return Base64.encodeToString((adsId + ":" + platform).getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
