/*
 * Stateless static helpers over Android system services, manifest meta-data, org.json and
 * javax.crypto. Most of them turn a failure into an empty string instead of throwing. The
 * exception is SHA1, which raises IllegalStateException when the digest algorithm is unavailable.
 */
package com.lorvania.sdkv5.commons;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.TypedValue;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Util {

    private Util() {
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null. A network that is still connecting also counts
        // as not connected.
        return info != null && info.isConnected();
    }

    public static int convertDPToPixels(Context context, int dp) {
        // Example: 16 dp at density 2.0 gives 32 px, and 3 dp at density 1.5 gives 4.5, which the
        // int cast truncates to 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Decrypts a value the SDK server encrypted: Base64 of a 16-byte IV followed by the AES/CBC
     * (PKCS#5 padding) ciphertext, with the Base64-given key. Empty when it cannot be decrypted.
     */
    public static String getDecryptData(String key, String data) {
        try {
            byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
            // The decoded data must hold the IV in its first 16 bytes and the ciphertext after it.
            // Bad Base64, a key of the wrong size, input shorter than 16 bytes, or bad padding all
            // end in the catch and return "".
            byte[] input = Base64.decode(data, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(input, 0, 16)));
            // Decrypts from offset 16 to the end and reads the plaintext as UTF-8.
            return new String(cipher.doFinal(input, 16, input.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The purchase token of a Google Play purchase's data; empty when it has none.
     */
    public static String getPurchaseToken(String purchaseData) {
        try {
            // A missing purchaseToken field gives "", as does text that is not a JSON object.
            return new JSONObject(purchaseData).optString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Seconds since the epoch.
     */
    public static int getTimeStamp() {
        // Milliseconds are divided by 1000 before the int cast, which holds values up to
        // 2147483647 seconds.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * The game's Facebook app id, the "com.facebook.sdk.ApplicationId" meta-data; empty without it.
     */
    public static String getFacebookAppId(Context context) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Uses get rather than getString because a numeric manifest value arrives in the
            // Bundle as a number; toString covers both that and text.
            Object appId = app.metaData == null ? null : app.metaData.get("com.facebook.sdk.ApplicationId");
            return appId == null ? "" : appId.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The SHA-1 digest of the text's UTF-8 bytes, as lower-case hex.
     */
    public static String SHA1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Formatting a byte with %02x treats it as unsigned, so byte -1 becomes "ff". The
                // 20-byte digest always yields 40 hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
