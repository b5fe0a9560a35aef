/*
 * Turns a Google Play billing response code into a long toast, taking the message from a
 * string-array resource.
 */
package com.lorvania.sdkv5.commons;

import android.content.Context;
import android.widget.Toast;

import com.lorvania.sdkv5.R;

/**
 * Tells the player what Google Play billing answered.
 */
public final class BillingHelper {

    private BillingHelper() {
    }

    public static void displayMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The message for a Google Play billing response code (1 to 8); others are a general error.
     */
    public static void showResponseCode(Context context, int responseCode) {
        String[] messages = context.getResources().getStringArray(R.array.com_lorvania_billing_responses);
        // A code maps to array index code minus one: code 1 shows messages[0], and with eight
        // entries code 8 shows messages[7]. Zero, negative codes and anything past the array's
        // length show the generic error string instead.
        if (responseCode > 0 && responseCode <= messages.length) {
            displayMessage(context, messages[responseCode - 1]);
        } else {
            displayMessage(context, context.getString(R.string.com_lorvania_error));
        }
    }
}
