/*
 * Login tab of the Entry screen. It keeps RegisterFragment's behaviour but inflates its own
 * layout, whose button sends the typed user name and password to the inherited login method.
 */
package com.lorvania.sdkv5.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.lorvania.sdkv5.R;

/**
 * Login tab: the same login request and session saving as the register tab's, with the typed
 * user name and password.
 */
public class LoginFragment extends RegisterFragment {
    private EditText editUserName;
    private EditText editPassword;
    private Button btnLogin;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The root goes into mParent, the field the BaseFragment subclasses share; passing false
        // leaves attaching the view to the fragment manager.
        mParent = inflater.inflate(R.layout.com_lorvania_fragment_login, container, false);

        editUserName = ButterKnife.findById(mParent, R.id.com_lorvania_edit_username);
        editPassword = ButterKnife.findById(mParent, R.id.com_lorvania_editPassword);
        btnLogin = ButterKnife.findById(mParent, R.id.com_lorvania_btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at tap time, so the latest typed text is sent; empty fields
                // are passed on as empty strings.
                login(editUserName.getText().toString(), editPassword.getText().toString());
            }
        });

        return mParent;
    }
}
