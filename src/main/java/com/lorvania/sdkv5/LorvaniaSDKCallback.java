package com.lorvania.sdkv5;

import com.lorvania.sdkv5.model.LorvaniaLoginResult;

/**
 * Receives SDK results. LorvaniaSDK calls only onSdkInitSuccess and onLoginSuccess.
 */
public interface LorvaniaSDKCallback {

    void onSdkInitSuccess();

    void onLoginSuccess(LorvaniaLoginResult loginResult);

    void onCancel();

    void onError(Exception error);

}
