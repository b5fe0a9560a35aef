/*
 * A minimal host activity whose whole content is one Login button. onCreate also hands this
 * activity and a callback to the SDK singleton's configure. Every callback override only prints a
 * line prefixed "game:", and those lines are what the example test's output shows.
 */
package com.lorvania.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorvania.sdkv5.LorvaniaSDK;
import com.lorvania.sdkv5.LorvaniaSDKCallback;
import com.lorvania.sdkv5.model.GMOPaymentResult;
import com.lorvania.sdkv5.model.LorvaniaLoginResult;

/**
 * A game's part: start the SDK, offer a login button, print what the SDK reports.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button login = new Button(this);
        login.setText("Login");
        // A click can only be delivered after onCreate returns, so by then configure below has
        // already been called.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LorvaniaSDK.getInstance().showLogin();
            }
        });
        setContentView(login);

        // All seven overrides only print. A real game replaces these bodies to react to start-up,
        // login, cancel, errors, payments and phone updates.
        LorvaniaSDK.getInstance().configure(this, new LorvaniaSDKCallback() {
            @Override
            public void onSdkInitSuccess() {
                System.out.println("game: onSdkInitSuccess");
            }

            @Override
            public void onLoginSuccess(LorvaniaLoginResult loginResult) {
                // String concatenation prints a null name or id as "null" rather than failing.
                System.out.println("game: onLoginSuccess " + loginResult.getUserName() + " (" + loginResult.getUserId() + ")");
            }

            @Override
            public void onCancel() {
                System.out.println("game: onCancel");
            }

            @Override
            public void onError(Exception error) {
                System.out.println("game: onError " + error);
            }

            @Override
            public void onPaymentSuccess(GMOPaymentResult paymentResult, String productId) {
                System.out.println("game: onPaymentSuccess " + productId);
            }

            @Override
            public void onClosePaymentView() {
                System.out.println("game: onClosePaymentView");
            }

            @Override
            public void onUpdatePhoneNumber(String phoneNumber) {
                System.out.println("game: onUpdatePhoneNumber " + phoneNumber);
            }
        });
    }
}
