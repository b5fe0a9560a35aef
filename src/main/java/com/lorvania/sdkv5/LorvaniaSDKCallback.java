package com.lorvania.sdkv5;

import com.lorvania.sdkv5.model.GMOPaymentResult;
import com.lorvania.sdkv5.model.LorvaniaLoginResult;

/**
 * Receives SDK results. LorvaniaSDK calls only onSdkInitSuccess and onLoginSuccess; the payment and
 * browser screens call the other three.
 */
public interface LorvaniaSDKCallback {

    void onSdkInitSuccess();

    void onLoginSuccess(LorvaniaLoginResult loginResult);

    void onCancel();

    void onError(Exception error);

    void onPaymentSuccess(GMOPaymentResult paymentResult, String productId);

    void onClosePaymentView();

    void onUpdatePhoneNumber(String phoneNumber);

}
