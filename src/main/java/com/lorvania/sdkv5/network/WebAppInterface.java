/*
 * Bridge object that the WebView exposes to page JavaScript. Each annotated method only re-posts
 * its arguments to the matching GMOWebAppCallback method on the activity's UI thread, so the
 * callback may touch views. Only methods marked @JavascriptInterface can be reached from the page.
 */
package com.lorvania.sdkv5.network;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.lorvania.sdkv5.GMOWebAppCallback;

/**
 * The "Android" object of the browser's pages. The page calls it on a background thread, so each
 * call is handed to the callback on the activity's UI thread.
 */
public class WebAppInterface {
    private final Activity activity;
    private final GMOWebAppCallback callback;

    public WebAppInterface(Activity activity, GMOWebAppCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @JavascriptInterface
    public void onInappBilling(final String packageItem) {
        // The arguments are final so the Runnable can capture them; when this already runs on the
        // UI thread, runOnUiThread runs it at once instead of posting it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onInappBilling(packageItem);
            }
        });
    }

    @JavascriptInterface
    public void onLogout() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onLogout();
            }
        });
    }

    @JavascriptInterface
    public void callbackURI(final String phoneNumber, final String token) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.callbackURI(phoneNumber, token);
            }
        });
    }
}
