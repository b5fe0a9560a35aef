/*
 * Plain stand-in for Google Play's billing service, a billing service that is not rebuilt here
 * (README). It answers unpaid (billing unavailable) unless a test's own call sets it to sell.
 * When it sells, a buy intent is followed by the purchase that Play would hand back, and a
 * purchase can be consumed once.
 */
package com.lorvania.stubs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final Context context;
    private boolean selling;
    private String pendingSku;
    private final Set<String> unconsumed = new HashSet<>();

    private PlayBillingStandIn(Context context) {
        this.context = context;
    }

    /** Binds this stand-in for the intent the payment screen binds Play's billing with. */
    public static PlayBillingStandIn installFor(Context context) {
        PlayBillingStandIn billing = new PlayBillingStandIn(context);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    /** Only a test's own call makes it sell. */
    public void setSelling(boolean selling) {
        this.selling = selling;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // apiVersion and type are not looked at, where Play's answer depends on them too.
        return selling ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!selling) {
            bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return bundle;
        }
        pendingSku = sku;
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // This intent starts no purchase screen; a test takes Play's answer from purchaseResult
        // instead.
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.PURCHASE"),
                PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** What Play hands back once the player has paid for the last buy intent. */
    public Intent purchaseResult() throws JSONException {
        String token = UUID.randomUUID().toString();
        unconsumed.add(token);
        // The purchase data has no developerPayload, which Play includes, and the signature below
        // is not one that Play's key would verify.
        String purchase = new JSONObject()
                .put("orderId", "GPA." + token.substring(0, 8))
                .put("packageName", context.getPackageName())
                .put("productId", pendingSku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", token)
                .toString();
        return new Intent()
                .putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", "sig-" + token);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return unconsumed.remove(purchaseToken) ? BILLING_RESPONSE_RESULT_OK : 8;
    }

    public boolean hasUnconsumedPurchases() {
        return !unconsumed.isEmpty();
    }
}
