/*
 * A mutable bean filled through setters and passed to the game's onPaymentSuccess together with a
 * product id. Fields that are never set stay null for the strings and zero for the time and state.
 */
package com.lorvania.sdkv5.model;

/**
 * A Google Play purchase that the SDK server confirmed, handed to the game.
 */
public class GMOPaymentResult {
    private String packageName;
    private String productId;
    private long purchaseTime;
    private int purchaseState;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }
}
