/*
 * A lazily created singleton wrapping an EncryptedPreferences store. init builds the store with
 * the SDK's password, saveConfig writes seven string keys from a config object, and each getter
 * reads one key back with "" as its default. init must run before saveConfig or any getter, since
 * until then the store field is null; calling init again builds a fresh store object.
 */
package com.lorvania.sdkv5.commons;

import android.content.Context;

import com.lorvania.sdkv5.LorvaniaSDK;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import org.json.JSONObject;

/**
 * The support links and the float-menu JSON from the config that start-up loads.
 */
public final class LorvaniaPreferencesHelper {
    private static LorvaniaPreferencesHelper instance;

    private EncryptedPreferences preferences;

    public static LorvaniaPreferencesHelper getInstance() {
        if (instance == null) {
            // The second null check inside the lock keeps two threads that both saw null from
            // creating two instances.
            synchronized (LorvaniaPreferencesHelper.class) {
                if (instance == null) {
                    instance = new LorvaniaPreferencesHelper();
                }
            }
        }
        return instance;
    }

    public LorvaniaPreferencesHelper init(Context context) {
        preferences = new EncryptedPreferences.Builder(context)
                .withEncryptionPassword(LorvaniaSDK.PREFERENCES_PASSWORD).build();
        return this;
    }

    /**
     * Keeps the config's support links and float menu; absent ones are stored empty.
     */
    public void saveConfig(JSONObject config) {
        // optString yields "" for a missing key, so a config without a key overwrites its earlier
        // value with empty. A nested object or array under floatMenu is stored as its JSON text.
        // apply writes to disk in the background.
        preferences.edit()
                .putString("supportPhone", config.optString("supportPhone"))
                .putString("supportWebsite", config.optString("supportWebsite"))
                .putString("supportFbGroup", config.optString("supportFbGroup"))
                .putString("supportFanpage", config.optString("supportFanpage"))
                .putString("supportMessenger", config.optString("supportMessenger"))
                .putString("supportForgotPassword", config.optString("supportForgotPassword"))
                .putString("floatMenu", config.optString("floatMenu"))
                .apply();
    }

    public String getSupportPhone() {
        return preferences.getString("supportPhone", "");
    }

    public String getSupportWebsite() {
        return preferences.getString("supportWebsite", "");
    }

    public String getSupportFbGroup() {
        return preferences.getString("supportFbGroup", "");
    }

    public String getSupportFanpage() {
        return preferences.getString("supportFanpage", "");
    }

    public String getSupportMessenger() {
        return preferences.getString("supportMessenger", "");
    }

    public String getSupportForgotPassword() {
        return preferences.getString("supportForgotPassword", "");
    }

    /**
     * Returns the JSON text saved by saveConfig, or "" before any save; parsing it is left to the
     * caller.
     */
    public String getFloatMenuJsonString() {
        return preferences.getString("floatMenu", "");
    }
}
