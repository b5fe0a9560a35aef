/*
 * An immutable record of one logged receipt row: purchase data, state, target, signature and
 * timestamp, all kept as strings. Its constructor takes them in the same order as the columns of
 * LogReceiptHelper's table.
 */
package com.lorvania.sdkv5.database;

/**
 * A Google Play receipt whose confirmation could not reach the SDK server or was refused by it.
 */
public class LogReceipt {
    private final String responseData;
    private final String state;
    private final String target;
    private final String signature;
    /**
     * The timestamp is held as text, not as a number, matching its TEXT column.
     */
    private final String timeStamp;

    public LogReceipt(String responseData, String state, String target, String signature, String timeStamp) {
        this.responseData = responseData;
        this.state = state;
        this.target = target;
        this.signature = signature;
        this.timeStamp = timeStamp;
    }

    public String getResponseData() {
        return responseData;
    }

    public String getState() {
        return state;
    }

    public String getTarget() {
        return target;
    }

    public String getSignature() {
        return signature;
    }

    public String getTimeStamp() {
        return timeStamp;
    }
}
