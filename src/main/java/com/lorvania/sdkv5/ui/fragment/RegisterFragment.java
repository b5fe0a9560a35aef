/*
 * Collects a username, password and email, checks them locally, registers the account through
 * NetworkOperator and, on success, logs in with the returned username and the typed password. A
 * successful login saves the token and profile in encryptedPreferences, posts a
 * LorvaniaLoginResult on the EventBus under the "LoginSuccess" tag and finishes the host activity.
 * initVariables has to run before a register click, because it creates the network operator and
 * the progress dialog that the requests and callbacks use. Each network step shows that shared
 * dialog and dismisses it in both its success and failure callbacks.
 */
package com.lorvania.sdkv5.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.commons.ErrorNotifier;
import com.lorvania.sdkv5.commons.JsonUtil;
import com.lorvania.sdkv5.commons.Util;
import com.lorvania.sdkv5.model.LorvaniaLoginResult;
import com.lorvania.sdkv5.network.CancelableCallback;
import com.lorvania.sdkv5.network.NetworkOperator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterFragment extends BaseFragment {
    private static final String TAG = RegisterFragment.class.getSimpleName();

    private EditText editUserName;
    private EditText editEmail;
    private EditText editPassword;
    private Button btnRegister;

    private NetworkOperator networkOperator;
    private int firstLogin;
    /**
     * Saved with the session and copied into the login result. login() sets it again before each
     * request.
     */
    private String loginType = "login_appota";
    private ProgressDialog progressDialog;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public void initVariables() {
        firstLogin = encryptedPreferences.getInt("firstLogin", 0);
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
    }

    @Override
    public void loadData() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_lorvania_fragment_register, container, false);

        ButterKnife.bind(this, mParent);

        editUserName = ButterKnife.findById(mParent, R.id.com_lorvania_edit_username);
        editPassword = ButterKnife.findById(mParent, R.id.com_lorvania_editPassword);
        editEmail = ButterKnife.findById(mParent, R.id.com_lorvania_edit_email);
        btnRegister = ButterKnife.findById(mParent, R.id.com_lorvania_btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });

        return mParent;
    }

    /**
     * The checks run in order and stop at the first failure, marking only that field. For example,
     * a 5-character username is rejected before the password is looked at.
     */
    private void doRegister() {
        // Matches any whitespace character. It is used below to reject passwords that contain
        // spaces, tabs or newlines.
        Pattern pattern = Pattern.compile("\\s");

        //User name
        if (editUserName.getText().toString().length() < 6 || editUserName.getText().toString().length() > 16) {
            editUserName.setError(mContext.getString(R.string.username_characters));
            return;
        }


        // The password only has a minimum of 6 characters; there is no upper bound.
        if (editPassword.getText().toString().length() < 6) {
            editPassword.setError(mContext.getString(R.string.password_characters));
            return;
        }

        Matcher matcher = pattern.matcher(editPassword.getText().toString());
        if (matcher.find()) {
            editPassword.setError(mContext.getString(R.string.password_contain_white_space));
            return;
        }

        if (TextUtils.isEmpty(editEmail.getText().toString())) {
            editEmail.setError(mContext.getString(R.string.email_empty));
            return;
        }

        // EMAIL_ADDRESS has to match the whole string, so leading or trailing spaces make the
        // email invalid.
        if (!(Patterns.EMAIL_ADDRESS.matcher(editEmail.getText().toString()).matches())) {
            editEmail.setError(mContext.getString(R.string.email_invalid));
            return;
        }

        register();
    }

    private void register() {
        // No request is sent while offline. The user sees a dialog and can press register again.
        if (!Util.isNetworkConnected(mContext)) {
            ErrorNotifier.showErrorDialog(mContext, mContext.getString(R.string.no_network_connection));
            return;
        }

        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }

        // The password is read from the field again when registration succeeds, so any edit made
        // while the request is in flight changes what login sends.
        networkOperator.register(editUserName.getText().toString(), editPassword.getText().toString(), editEmail.getText().toString(), new CancelableCallback<ResponseBody>(TAG) {

            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();

                // When getResponseData returns null, the dialog is dismissed but no message is
                // shown.
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        boolean status = jsonObject.getBoolean("status");
                        int code = jsonObject.getInt("error_code");
                        // Success needs both status true and error_code 0. For example, status
                        // true with code 5 shows the server message instead.
                        if (status && code == 0) {
                            // Login uses the username returned by the server, not the one typed in
                            // the field.
                            login(jsonObject.getString("username"), editPassword.getText().toString());
                        } else {
                            ErrorNotifier.showErrorToast(mContext, jsonObject.getString("message"));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_error));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                progressDialog.dismiss();
                error.printStackTrace();
                ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_error));
            }
        });
    }

    /**
     * Checks the network again because it sends a separate request. It shows the dialog again
     * because register's success callback has just dismissed it.
     */
    void login(String username, String password) {
        if (!Util.isNetworkConnected(mContext)) {
            ErrorNotifier.showErrorDialog(mContext, mContext.getString(R.string.no_network_connection));
            return;
        }

        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }

        loginType = "login_appota";

        networkOperator.login(username, password, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();

                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        boolean status = jsonObject.getBoolean("status");
                        int code = jsonObject.getInt("error_code");
                        if (status && code == 0) {
                            // Profile fields may sit under data or at the top level, and
                            // loginSuccess receives whichever object holds them.
                            if (jsonObject.has("data")) {
                                jsonObject = jsonObject.getJSONObject("data");
                            }
                            loginSuccess(jsonObject);
                        } else {
                            ErrorNotifier.showErrorToast(mContext, jsonObject.getString("message"));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_error));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                progressDialog.dismiss();
                error.printStackTrace();
                ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_error));
            }
        });

    }

    /**
     * Every getString runs while the edit chain is being built, before apply, so a missing key
     * throws before anything is saved. The caller's catch then shows the generic toast.
     */
    private void loginSuccess(JSONObject jsonObject) throws JSONException {
        encryptedPreferences.edit()
                .putString("accessToken", jsonObject.getString("access_token"))
                .putString("userId", jsonObject.getString("user_id"))
                .putString("userName", jsonObject.getString("username"))
                .putString("userEmail", jsonObject.getString("email"))
                .putString("loginType", loginType)

                .putBoolean("isLogin", true)
                .apply();

        LorvaniaLoginResult result = new LorvaniaLoginResult();
        result.setUserName(jsonObject.getString("username"));
        result.setLoginType(loginType);
        result.setUserId(jsonObject.getString("user_id"));
        result.setEmail(jsonObject.getString("email"));
        result.setAccessToken(jsonObject.getString("access_token"));
        result.setPackageName(mContext.getPackageName());

        // The result is posted before the activity finishes, tagged "LoginSuccess", and carries
        // the same fields that were just saved along with the package name.
        EventBus.getDefault().post(result, "LoginSuccess");

        getActivity().finish();
    }

}
