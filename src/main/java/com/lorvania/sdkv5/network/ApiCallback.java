/*
 * Adapts Retrofit's Callback to two abstract methods. Every HTTP response, error statuses
 * included, goes to onSuccess, and only transport or conversion failures reach onError. Subclasses
 * therefore check response.isSuccessful themselves.
 */
package com.lorvania.sdkv5.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback in the shape LorvaniaSDK uses: the response, or the error that stopped it.
 */
public abstract class ApiCallback<T> implements Callback<T> {

    public abstract void onSuccess(Response<T> response);

    public abstract void onError(Throwable e);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onSuccess(response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onError(t);
    }
}
