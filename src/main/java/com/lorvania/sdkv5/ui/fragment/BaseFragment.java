/*
 * Shared lifecycle for the SDK screens. onCreate captures the host activity as mContext and opens
 * the encrypted preferences before calling initVariables, so subclasses can use both there.
 * loadData follows from onViewCreated, once the inflated views exist.
 */
package com.lorvania.sdkv5.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lorvania.sdkv5.LorvaniaSDK;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;

/**
 * Base of the SDK screens. initVariables runs in onCreate, before the view is made; loadData runs
 * once the view exists.
 */
public abstract class BaseFragment extends Fragment {
    protected View mParent;
    protected Context mContext;
    protected EncryptedPreferences encryptedPreferences;

    public abstract void initVariables();

    public abstract void loadData();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // A new instance is built for each fragment; any other reader must use the same
        // LorvaniaSDK.PREFERENCES_PASSWORD to decrypt what is written here.
        encryptedPreferences = new EncryptedPreferences.Builder(mContext)
                .withEncryptionPassword(LorvaniaSDK.PREFERENCES_PASSWORD).build();
        initVariables();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }
}
