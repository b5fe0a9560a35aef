/*
 * Plain stand-in for Google's ad conversion tracker, an ad service that is not rebuilt here
 * (README): it takes the conversion id, label and value, and reporting only logs them.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class a {
    private final String id;
    private final String label;
    private final String value;

    public a(Context context, String id, String label, String value) {
        this.id = id;
        this.label = label;
        this.value = value;
    }

    public void a() {
        Log.i("ConversionTracking", "conversion " + id + "/" + label + " = " + value);
    }
}
