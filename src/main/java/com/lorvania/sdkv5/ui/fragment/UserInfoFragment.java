/*
 * Shows the signed-in user's account details and sends edits to them to the server. At creation
 * the fields are filled from values cached in encryptedPreferences, and then getUserInfo refreshes
 * the email and phone from the server. The update button collects the email, the phone, and
 * sometimes a password or username into one JSON string and sends it with the stored access token.
 * A success clears the shouldUpdateInfo and firstLogin flags and closes the host activity. A
 * separate dialog changes the password, and a bottom sheet opens support channels by phone dial or
 * in a browser tab.
 */
package com.lorvania.sdkv5.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.bottomsheet.BottomSheet;
import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.commons.ErrorNotifier;
import com.lorvania.sdkv5.commons.LorvaniaPreferencesHelper;
import com.lorvania.sdkv5.commons.JsonUtil;
import com.lorvania.sdkv5.commons.Util;
import com.lorvania.sdkv5.network.CancelableCallback;
import com.lorvania.sdkv5.network.NetworkOperator;
import com.tooltip.Tooltip;

import me.zhanghai.android.customtabshelper.CustomTabsHelperFragment;

import mehdi.sakout.fancybuttons.FancyButton;

import okhttp3.ResponseBody;

import org.chromium.customtabsclient.CustomTabsActivityHelper;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Handles clicks for the close, help and update buttons through onClick. The change-password
 * button also gets this listener, but onCreateView replaces it with showChangePass whenever that
 * button is visible.
 */
public class UserInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Editable only when firstLogin is 1, so the user can choose a username; otherwise it just
     * displays the stored name.
     */
    private EditText editUserName;
    /**
     * Visible only when the stored shouldUpdateInfo flag is true; its text is then required by the
     * update button.
     */
    private EditText editPassword;
    private EditText editEmail;
    private EditText editPhone;

    private ImageButton btnClose;
    private ImageButton btnHelp;
    private FancyButton btnUpdate;
    private FancyButton btnChangePass;
    private ImageView ivLogo;

    private NetworkOperator networkOperator;
    private LorvaniaPreferencesHelper preferenceHelper;
    /**
     * Read from encryptedPreferences in initVariables; the value 1 unlocks the username field,
     * shows the tooltip and makes updateUserInfo send a username.
     */
    private int firstLogin;

    /**
     * Elapsed-realtime milliseconds of the last bottom-sheet tap that was acted on; 0 until the
     * first accepted tap.
     */
    private long mLastClickTime = 0;

    private CustomTabsHelperFragment mCustomTabsHelperFragment;
    private CustomTabsIntent mCustomTabsIntent;
    /**
     * Mirrors the shouldUpdateInfo preference as read in onCreateView; onClick checks it to decide
     * whether a password must be entered and sent.
     */
    private boolean requireUpdatePassword;
    /**
     * Comes from the fragment arguments; when true the close button is hidden, so the screen can
     * only be left through a successful update.
     */
    private boolean isForceUpdate;
    /**
     * Used by CustomTabsHelperFragment.open when a custom tab cannot be shown; it hands the URI to
     * any app that handles ACTION_VIEW instead.
     */
    private final CustomTabsActivityHelper.CustomTabsFallback mCustomTabsFallback = new CustomTabsActivityHelper.CustomTabsFallback() {
        @Override
        public void openUri(Activity activity, Uri uri) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                // If no app can view the URI, the exception is only logged, and the tap does
                // nothing visible.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void initVariables() {
        preferenceHelper = LorvaniaPreferencesHelper.getInstance().init(mContext);
        // firstLogin defaults to 0, so a missing key keeps the username field locked.
        firstLogin = encryptedPreferences.getInt("firstLogin", 0);
        // Attaches the helper fragment that the static CustomTabsHelperFragment.open calls in
        // showHelp rely on.
        mCustomTabsHelperFragment = CustomTabsHelperFragment.attachTo(this);
        // One shared intent is reused for every support link: the URL bar hides on scroll, the
        // toolbar uses the blue colour and no page title is shown.
        mCustomTabsIntent = new CustomTabsIntent.Builder()
                .enableUrlBarHiding()
                .setToolbarColor(ContextCompat.getColor(mContext, R.color.blue))
                .setShowTitle(false)
                .build();
        networkOperator = NetworkOperator.getInstance().init(mContext);

    }

    @Override
    public void loadData() {
        getUserInfo();
    }

    private void getUserInfo() {
        // An empty string is sent when no accessToken is stored. The fields are only refreshed
        // when the response parses and reports success; every other case leaves the cached values
        // on screen.
        networkOperator.getUserInfo(encryptedPreferences.getString("accessToken", ""), new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        int code = jsonObject.getInt("error_code");
                        boolean status = jsonObject.getBoolean("status");
                        // Success needs both status true and error_code 0; a body with status true
                        // but code 3, for example, changes nothing.
                        if (status && code == 0) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String email = data.getString("email");
                            String phone = data.getString("phone");
                            // Only the phone is cached, under the same "phone" key that
                            // onCreateView reads. The email is shown but not written back to
                            // preferences.
                            encryptedPreferences.edit().putString("phone", phone).apply();
                            editEmail.setText(email);
                            editPhone.setText(phone);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Builds the fragment with its isForceUpdate flag in the arguments, which onCreate reads back;
     * this is the path that supplies those arguments.
     */
    public static UserInfoFragment NewInstance(boolean isForceUpdate) {
        Bundle args = new Bundle();
        args.putBoolean("isForceUpdate", isForceUpdate);

        UserInfoFragment fragment = new UserInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Reads the flag before onCreateView needs it to decide the close button's visibility.
        isForceUpdate = args.getBoolean("isForceUpdate", false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_lorvania_fragment_user_info, container, false);
        ButterKnife.bind(this, mParent);
        editUserName = (EditText) ButterKnife.findById(mParent, R.id.com_lorvania_editUserName);
        editPassword = (EditText) ButterKnife.findById(mParent, R.id.com_lorvania_edit_password);
        editEmail = (EditText) ButterKnife.findById(mParent, R.id.com_lorvania_editEmail);
        editPhone = (EditText) ButterKnife.findById(mParent, R.id.com_lorvania_editPhone);

        btnClose = (ImageButton) ButterKnife.findById(mParent, R.id.com_lorvania_btn_close);
        btnHelp = (ImageButton) ButterKnife.findById(mParent, R.id.com_lorvania_btn_help);
        btnUpdate = ButterKnife.findById(mParent, R.id.com_lorvania_btn_update);
        btnChangePass = ButterKnife.findById(mParent, R.id.com_lorvania_btn_change_pass);
        ivLogo = (ImageView) ButterKnife.findById(mParent, R.id.com_lorvania_logo);
        // The logo is only shown in landscape; in portrait it is GONE and takes no space.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            ivLogo.setVisibility(View.VISIBLE);
        else ivLogo.setVisibility(View.GONE);

        // The help button's right margin depends on whether the close button is shown: 5dp when it
        // is hidden and 50dp when it is visible.
        if (isForceUpdate) {
            btnClose.setVisibility(View.GONE);
            // Converts dp to pixels so the margin stays the same physical size; for example, 5dp
            // is about 15px at a density of 3.
            int pxMarginRight = Util.convertDPToPixels(mContext, 5);
            ViewGroup.MarginLayoutParams helpMargins = (ViewGroup.MarginLayoutParams) btnHelp.getLayoutParams();
            helpMargins.setMargins(0, 0, pxMarginRight, 0);
            btnHelp.setLayoutParams(helpMargins);
        } else {
            btnClose.setVisibility(View.VISIBLE);
            int pxMarginRight = Util.convertDPToPixels(mContext, 50);
            ViewGroup.MarginLayoutParams helpMargins = (ViewGroup.MarginLayoutParams) btnHelp.getLayoutParams();
            helpMargins.setMargins(0, 0, pxMarginRight, 0);
            btnHelp.setLayoutParams(helpMargins);
        }

        // The change-password listener set here stays only while the button is hidden; the else
        // branch below replaces it.
        btnChangePass.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        btnHelp.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        // On a first login the username becomes editable, and a dismissable bold tooltip points
        // the user to it.
        if (firstLogin == 1) {
            editUserName.setEnabled(true);
            new Tooltip.Builder(editUserName)
                    .setBackgroundColor(ContextCompat.getColor(mContext, R.color.blue))
                    .setTextColor(ContextCompat.getColor(mContext, R.color.white))
                    .setTypeface(Typeface.DEFAULT_BOLD)
                    .setText(getString(R.string.com_lorvania_setup_username_notice))
                    .setCancelable(true)
                    .setDismissOnClick(true)
                    .show();
        } else {
            editUserName.setEnabled(false);
        }
        // Despite the local name, the flag read is shouldUpdateInfo. It either shows the inline
        // password field or offers the separate change-password dialog, never both.
        boolean shouldUpdatePassword = encryptedPreferences.getBoolean("shouldUpdateInfo", false);
        if (shouldUpdatePassword) {
            editPassword.setVisibility(View.VISIBLE);
            btnChangePass.setVisibility(View.GONE);
            requireUpdatePassword = true;
        } else {
            editPassword.setVisibility(View.GONE);
            requireUpdatePassword = false;
            btnChangePass.setVisibility(View.VISIBLE);
            btnChangePass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showChangePass();
                }
            });
        }
        // The cached values fill the fields at once; the later getUserInfo response may overwrite
        // email and phone.
        editUserName.setText(encryptedPreferences.getString("userName", ""));
        editEmail.setText(encryptedPreferences.getString("userEmail",""));
        editPhone.setText(encryptedPreferences.getString("phone",""));
        return mParent;
    }

    private void showChangePass() {
        // Inflated with no parent because MaterialDialog adds the view itself as its custom
        // content.
        View view = LayoutInflater.from(mContext).inflate(R.layout.com_lorvania_layout_change_pass, null);
        final EditText editOldPass = view.findViewById(R.id.com_lorvania_edit_old_pass);
        final EditText editNewPass = view.findViewById(R.id.com_lorvania_edit_new_pass);
        FancyButton btnChangePass = view.findViewById(R.id.com_lorvania_btn_update);
        // Only a negative "close" button is defined; the layout's own update button drives the
        // request.
        final MaterialDialog materialDialog = new MaterialDialog.Builder(mContext)
                .customView(view, true)
                .negativeText(R.string.com_lorvania_close).build();
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        btnChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the old and the new password must be non-empty; each failure shows the same
                // toast and sends nothing.
                if (TextUtils.isEmpty(editOldPass.getText().toString())) {
                    Toast.makeText(mContext, R.string.com_lorvania_password_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(editNewPass.getText().toString())) {
                    Toast.makeText(mContext, R.string.com_lorvania_password_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                progressDialog.show();
                JSONObject data = new JSONObject();
                try {
                    // The new password travels inside the JSON data, while the old password is
                    // passed as its own argument to updateUserInfo.
                    data.put("password", editNewPass.getText().toString());
                    networkOperator.updateUserInfo(encryptedPreferences.getString("accessToken",""),
                            data.toString(), editOldPass.getText().toString(), new CancelableCallback<ResponseBody>() {
                        @Override
                        public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // The progress dialog is dismissed before parsing, so it closes even
                            // when the body cannot be read.
                            progressDialog.dismiss();
                            JSONObject jsonObject = JsonUtil.getResponseData(response);
                            if (jsonObject != null) {
                                try {
                                    int code = jsonObject.getInt("error_code");
                                    boolean status = jsonObject.getBoolean("status");
                                    // The server message is shown whatever the outcome. Only a
                                    // success closes the dialog, so after a rejected old password
                                    // the user can edit and retry.
                                    Toast.makeText(mContext, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    if (status && code == 0) {
                                        materialDialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(mContext, R.string.com_lorvania_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // A network failure leaves the change-password dialog open with the
                            // typed values intact.
                            progressDialog.dismiss();
                            error.printStackTrace();
                            Toast.makeText(mContext, R.string.com_lorvania_network_error, Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        materialDialog.show();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.com_lorvania_btn_close) {
            // Closing finishes the whole host activity, not just this fragment.
            getActivity().finish();
        } else if (viewId == R.id.com_lorvania_btn_help) {
            showHelp();
        } else if (viewId == R.id.com_lorvania_btn_update) {
            // password stays null unless the inline field is shown, and updateUserInfo then leaves
            // the "password" key out of the request.
            String password = null;
            if (requireUpdatePassword) {
                if (TextUtils.isEmpty(editPassword.getText().toString())) {
                    Toast.makeText(mContext, R.string.com_lorvania_password_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                password = editPassword.getText().toString();
            }
            updateUserInfo(password);
        }
    }

    private void showHelp() {
        // The sheet's items come from the menu resource; its listener receives the tapped item's
        // id as which.
        new BottomSheet.Builder(getActivity()).title("GMOGameSDK 5.0.12").sheet(R.menu.menu_support)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ignore repeated taps within one second
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        // Only taps that are acted on move the window. For example, with a tap
                        // accepted at 5000ms, a tap at 5600 is ignored (600 < 1000), while one at
                        // 6100 is handled.
                        mLastClickTime = SystemClock.elapsedRealtime();
                        if (which == R.id.com_lorvania_action_call) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            // ACTION_DIAL only opens the dialer with the support number filled in;
                            // the user still has to place the call.
                            intent.setData(Uri.parse("tel:" + preferenceHelper.getSupportPhone()));
                            startActivity(intent);
                        } else if (which == R.id.com_lorvania_action_website) {
                            // Each support link is parsed from a URL stored in the preferences
                            // helper and opened with the shared custom-tab intent and the
                            // fallback.
                            CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportWebsite()), mCustomTabsFallback);
                        } else if (which == R.id.com_lorvania_action_fbgroup) {
                            CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportFbGroup()), mCustomTabsFallback);
                        } else if (which == R.id.com_lorvania_action_fan_page) {
                            CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportFanpage()), mCustomTabsFallback);
                        } else if (which == R.id.com_lorvania_action_messager) {
                            CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportMessenger()), mCustomTabsFallback);
                        } else if (which == R.id.com_lorvania_action_forgot) {
                            CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportForgotPassword()), mCustomTabsFallback);
                        }
                    }
                }).show();
    }

    private void updateUserInfo(String password) {
        // The progress dialog appears before validation, so every early exit below must dismiss
        // it.
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.show();
        String email = editEmail.getText().toString();
        String phone = editPhone.getText().toString();
        JSONObject data = new JSONObject();
        try {
            if (!TextUtils.isEmpty(email)){
                data.put("email", email);
            }
            if (!TextUtils.isEmpty(phone)){
                data.put("phone", phone);
            }
            if (password != null) {
                data.put("password", password);
            }
            // On a first login a username is required; leaving it empty stops the update before
            // any request is sent.
            if (firstLogin == 1) {
                if (TextUtils.isEmpty(editUserName.getText().toString())) {
                    dialog.dismiss();
                    Toast.makeText(mContext, R.string.com_lorvania_username_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                data.put("username", editUserName.getText().toString());
            }
            // The old-password argument is null here; only the change-password dialog supplies
            // one.
            networkOperator.updateUserInfo(encryptedPreferences.getString("accessToken", ""), data.toString(), null, new CancelableCallback<ResponseBody>() {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    dialog.dismiss();
                    JSONObject jsonObject = JsonUtil.getResponseData(response);
                    if (jsonObject != null) {
                        try {
                            int code = jsonObject.getInt("error_code");
                            boolean status = jsonObject.getBoolean("status");
                            Toast.makeText(mContext, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            // Only a reply with status true and error_code 0 counts as success.
                            // Any other parsed reply just shows its message and keeps the screen
                            // open for corrections.
                            if (status && code == 0) {
                                // Clearing both flags means that, read from preferences the next
                                // time, the inline password field and the username setup no longer
                                // appear.
                                encryptedPreferences.edit().putBoolean("shouldUpdateInfo", false)
                                        .putInt("firstLogin", 0)
                                        .apply();
                                getActivity().finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ErrorNotifier.showErrorToast(mContext, getString(R.string.com_lorvania_error));
                        }
                    } else {
                        // A body that cannot be parsed as a response object gets the generic error
                        // toast instead of a server message.
                        ErrorNotifier.showErrorToast(mContext, getString(R.string.com_lorvania_error));
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    error.printStackTrace();
                    // The dialog is dismissed on failure too, so the user can edit the fields and
                    // press update again.
                    dialog.dismiss();
                    ErrorNotifier.showErrorToast(mContext, getString(R.string.com_lorvania_network_error));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
