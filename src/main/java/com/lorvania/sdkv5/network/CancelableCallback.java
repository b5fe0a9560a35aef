/*
 * Adapts Retrofit's two-method Callback so that a call cancelled by its caller is dropped.
 * onResponse forwards to onSuccess only for calls that are still live. onFailure logs the
 * cancelled request's URL under tag instead of forwarding it.
 */
package com.lorvania.sdkv5.network;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback in the shape the screens use. A cancelled call reaches neither method.
 */
public abstract class CancelableCallback<T> implements Callback<T> {
    private final String tag;

    public CancelableCallback() {
        this("CancelableCallback");
    }

    public CancelableCallback(String tag) {
        this.tag = tag;
    }

    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onFailure(Throwable error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!call.isCanceled()) {
            onSuccess(call, response);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Retrofit reports a cancelled call through onFailure, so this branch keeps a screen from
        // treating its own cancel as an error.
        if (call.isCanceled()) {
            Log.i(tag, "request cancelled: " + call.request().url());
            return;
        }
        onFailure(t);
    }
}
