/*
 * Callbacks for what a page asks: billing, logout, or passing back a phone number with a token.
 */
package com.lorvania.sdkv5;

/**
 * What a web page in the SDK's browser asks of the app through its "Android" JavaScript bridge.
 */
public interface GMOWebAppCallback {

    void onInappBilling(String packageItem);

    void onLogout();

    void callbackURI(String phoneNumber, String token);
}
