/*
 * Shows an error either as a dialog with one OK button or as a short toast. The dialog form needs
 * a context that can show windows, which in practice means an activity.
 */
package com.lorvania.sdkv5.commons;

import android.content.Context;
import android.app.AlertDialog;
import android.widget.Toast;

import com.lorvania.sdkv5.R;

/**
 * Shows an error to the player, as a dialog with one OK button or as a short toast.
 */
public final class ErrorNotifier {

    private ErrorNotifier() {
    }

    public static void showErrorDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showErrorToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
