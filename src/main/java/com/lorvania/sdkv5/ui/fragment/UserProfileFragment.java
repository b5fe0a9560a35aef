/*
 * Shows and edits the signed-in user's profile inside a host activity. initVariables sets up the
 * preferences helper, the network operator, the progress dialog and Custom Tabs, and reads the
 * firstLogin flag that onCreateView and updateUserInfo rely on. loadData fetches the profile with
 * the stored access token and fills the email, phone, name and avatar views. The update button
 * sends only the non-empty fields back to the server, and on success clears the first-login and
 * update flags and closes the activity. Logout asks for confirmation, posts a tagged event on the
 * default EventBus and finishes the activity; the help button opens a bottom sheet of support
 * links.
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
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.cocosw.bottomsheet.BottomSheet;
import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.commons.ErrorNotifier;
import com.lorvania.sdkv5.commons.LorvaniaPreferencesHelper;
import com.lorvania.sdkv5.commons.JsonUtil;
import com.lorvania.sdkv5.network.CancelableCallback;
import com.lorvania.sdkv5.network.NetworkOperator;
import com.squareup.picasso.Picasso;
import com.tooltip.Tooltip;

import me.zhanghai.android.customtabshelper.CustomTabsHelperFragment;

import mehdi.sakout.fancybuttons.FancyButton;

import okhttp3.ResponseBody;

import org.chromium.customtabsclient.CustomTabsActivityHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

import static butterknife.ButterKnife.findById;

public class UserProfileFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton btnClose;
    private ImageButton btnHelp;

    /**
     * Time in elapsedRealtime milliseconds of the last accepted tap on a help sheet item; zero
     * means no tap has been accepted yet.
     */
    private long mLastClickTime = 0;

    private TextView tvUsername;
    private TextView tvGameName;
    private EditText editUserName;
    private EditText editEmail;
    private EditText editPhone;
    private TextView tvLogout;
    private Button btnUpdate;
    private Button btnChangePass;
    private ImageView avatar;
    private FancyButton btnInvite;

    private LorvaniaPreferencesHelper preferenceHelper;
    private ProgressDialog progressDialog;
    private NetworkOperator networkOperator;

    /**
     * Built once in initVariables and reused by every Custom Tabs launch in this fragment, so they
     * all share the same toolbar colour, hidden title and hiding URL bar.
     */
    private CustomTabsIntent mCustomTabsIntent;
    private CustomTabsHelperFragment mCustomTabsHelperFragment;
    /**
     * Used when Custom Tabs cannot be opened: it sends a plain ACTION_VIEW intent instead, and if
     * no activity can handle the URI it only prints the stack trace, so the tap has no visible
     * effect.
     */
    private final CustomTabsActivityHelper.CustomTabsFallback mCustomTabsFallback =
            new CustomTabsActivityHelper.CustomTabsFallback() {
                @Override
                public void openUri(Activity activity, Uri uri) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            };

    /**
     * Set in onCreateView from the "shouldUpdateInfo" preference, which is the same flag that
     * hides the change-password button.
     */
    private boolean requireUpdatePassword;
    /**
     * Copied from the "firstLogin" preference; a value of 1 turns on username editing and makes a
     * username required when saving, and any other value, the default 0 included, leaves the
     * username read-only.
     */
    private int firstLogin;

    /**
     * Must run before onCreateView, because onCreateView reads firstLogin and attaches click
     * handlers that use mCustomTabsIntent and the preferences helper set up here.
     */
    @Override
    public void initVariables() {
        preferenceHelper = LorvaniaPreferencesHelper.getInstance().init(mContext);
        firstLogin = encryptedPreferences.getInt("firstLogin", 0);
        // Attaches the helper fragment to this fragment so that later calls to
        // CustomTabsHelperFragment.open can use it.
        mCustomTabsHelperFragment = CustomTabsHelperFragment.attachTo(this);
        mCustomTabsIntent = new CustomTabsIntent.Builder()
                .enableUrlBarHiding()
                .setToolbarColor(ContextCompat.getColor(mContext, R.color.blue))
                .setShowTitle(false)
                .build();
        networkOperator = NetworkOperator.getInstance().init(mContext);

        // One dialog is kept for the profile fetch, while updateUserInfo creates a new one on each
        // call.
        progressDialog = new ProgressDialog(mContext);
    }

    /**
     * Loading the screen is only the profile fetch; nothing here saves or changes data.
     */
    @Override
    public void loadData() {
        getUserInfo();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_lorvania_fragment_user_profile, container, false);
        // Binding runs first, but every view below is still looked up by hand with findById, so
        // the fields are set even if no annotated bindings exist.
        ButterKnife.bind(this, mParent);

        btnClose = (ImageButton) findById(mParent, R.id.com_lorvania_btnClose);
        btnHelp = (ImageButton) findById(mParent, R.id.com_lorvania_btn_help);
        btnInvite = findById(mParent, R.id.com_lorvania_btn_invite);
        editUserName = (EditText) findById(mParent, R.id.com_lorvania_editUserName);
        editEmail = (EditText) findById(mParent, R.id.com_lorvania_editEmail);
        editPhone = (EditText) findById(mParent, R.id.com_lorvania_editPhone);
        btnUpdate = (Button) findById(mParent, R.id.com_lorvania_btn_update);
        btnChangePass = (Button) findById(mParent, R.id.com_lorvania_btn_change_pass);
        tvLogout = (TextView) findById(mParent, R.id.com_lorvania_logout);
        tvGameName = (TextView) findById(mParent, R.id.tvGameName);
        tvUsername = (TextView) findById(mParent, R.id.tvUsername);
        avatar = (ImageView) findById(mParent, R.id.com_lorvania_logo);
        // The header label and the username field are both filled from the same stored "userName",
        // defaulting to an empty string when nothing is stored.
        tvUsername.setText(encryptedPreferences.getString("userName", ""));

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            btnInvite.setVisibility(View.GONE);
        } else {
            btnInvite.setVisibility(View.GONE);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelp();
            }
        });

        // The update button uses the fragment's own onClick, which checks the view id, while the
        // other buttons use their own inline listeners.
        btnUpdate.setOnClickListener(this);

        // On a first login the username field is editable and a tooltip prompts the user to choose
        // one; tapping the tooltip or cancelling it dismisses it.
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

        // When "shouldUpdateInfo" is true the change-password button is hidden and gets no
        // listener; otherwise it opens the account page in a Custom Tab, falling back to a plain
        // view intent.
        boolean shouldUpdatePassword = encryptedPreferences.getBoolean("shouldUpdateInfo", false);
        if (shouldUpdatePassword) {
            btnChangePass.setVisibility(View.GONE);
            requireUpdatePassword = true;
        } else {
            requireUpdatePassword = false;
            btnChangePass.setVisibility(View.VISIBLE);
            btnChangePass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent,
                            Uri.parse("https://accounts.example"), mCustomTabsFallback);
                }
            });
        }

        editUserName.setText(encryptedPreferences.getString("userName", ""));

        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });
        return mParent;
    }

    /**
     * Shows a yes/cancel dialog that shares one listener, which checks the pressed button.
     */
    private void logout() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        EventBus.getDefault().post(true, "EventLogout");
                        getActivity().finish();
                        break;

                    // Cancel does nothing extra; AlertDialog buttons close the dialog themselves.
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.com_lorvania_logout_confirm))
                .setPositiveButton(mContext.getString(R.string.com_lorvania_logout_confirm_yes), dialogClickListener)
                .setNegativeButton(mContext.getString(R.string.com_lorvania_logout_confirm_cancel), dialogClickListener)
                .show();
    }

    /**
     * Fetches the profile with the stored access token, or an empty string if none is stored, and
     * fills the views only when the reply has status true and error_code 0; other replies just
     * dismiss the progress dialog.
     */
    private void getUserInfo() {
        // Checking isShowing stops a second call from showing the dialog again while a fetch is
        // already running.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        networkOperator.getUserInfo(encryptedPreferences.getString("accessToken", ""), new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        int code = jsonObject.getInt("error_code");
                        boolean status = jsonObject.getBoolean("status");
                        if (status && code == 0) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String email = data.getString("email");
                            String phone = data.getString("phone");
                            // The phone number is saved before any view is updated, so if a later
                            // key such as "fullname" is missing, the JSONException still leaves
                            // the new phone stored while the email and phone fields keep their old
                            // text.
                            encryptedPreferences.edit().putString("phone", phone).apply();

                            tvGameName.setText(data.getString("fullname"));
                            // A non-empty avatar URL is loaded with the default avatar as both
                            // placeholder and error image; an empty string loads the bundled
                            // default avatar directly.
                            if (!TextUtils.isEmpty(data.getString("avatar"))) {
                                Picasso.with(mContext).load(data.getString("avatar"))
                                        .placeholder(R.drawable.avatar)
                                        .error(R.drawable.avatar)
                                        .into(avatar);
                            } else {
                                Picasso.with(mContext).load(R.drawable.avatar)
                                        .placeholder(R.drawable.avatar)
                                        .into(avatar);
                            }
                            editEmail.setText(email);
                            editPhone.setText(phone);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // On a network failure the dialog is dismissed without an isShowing check and a
            // generic network-error toast is shown; the views keep whatever they held before.
            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                progressDialog.dismiss();
                ErrorNotifier.showErrorToast(mContext, getString(R.string.com_lorvania_network_error));
            }
        });
    }

    /**
     * Only the update button is registered with this listener, and clicks from any other view id
     * are ignored.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.com_lorvania_btn_update) {
            updateUserInfo();
        }
    }

    private void updateUserInfo() {
        // A new progress dialog is created and shown on every call, and each path below has to
        // dismiss it.
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.show();
        String email = editEmail.getText().toString();
        String phone = editPhone.getText().toString();

        JSONObject data = new JSONObject();
        try {
            if (!TextUtils.isEmpty(email)) {
                data.put("email", email);
            }
            if (!TextUtils.isEmpty(phone)) {
                data.put("phone", phone);
            }

            // On a first login a username is required: an empty field dismisses the dialog, shows
            // a toast and returns before any network call; otherwise the username is added to the
            // body.
            if (firstLogin == 1) {
                if (TextUtils.isEmpty(editUserName.getText().toString())) {
                    dialog.dismiss();
                    Toast.makeText(mContext, R.string.com_lorvania_username_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                data.put("username", editUserName.getText().toString());
            }

            // The third argument is passed as null; the body is sent as a JSON string together
            // with the stored access token.
            networkOperator.updateUserInfo(encryptedPreferences.getString("accessToken", ""), data.toString(), null, new CancelableCallback<ResponseBody>() {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    dialog.dismiss();
                    JSONObject jsonObject = JsonUtil.getResponseData(response);

                    if (jsonObject != null) {
                        try {
                            int code = jsonObject.getInt("error_code");
                            boolean status = jsonObject.getBoolean("status");
                            String message = jsonObject.getString("message");
                            // The server message is shown whatever the status, so a rejected
                            // update still shows the server's own text; if "message" is missing,
                            // the JSONException branch shows a generic error toast.
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                            // Only a full success clears both flags, so on the next open the
                            // username is read-only and the change-password button is shown again;
                            // then the activity closes.
                            if (status && code == 0) {
                                encryptedPreferences.edit()
                                        .putBoolean("shouldUpdateInfo", false)
                                        .putInt("firstLogin", 0)
                                        .apply();
                                getActivity().finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ErrorNotifier.showErrorToast(mContext, getString(R.string.com_lorvania_error));
                        }
                    } else {
                        // A null result from JsonUtil.getResponseData gets the same generic error
                        // toast as a reply that cannot be parsed.
                        ErrorNotifier.showErrorToast(mContext, getString(R.string.com_lorvania_error));
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    error.printStackTrace();
                    dialog.dismiss();
                    ErrorNotifier.showErrorToast(mContext, getString(R.string.com_lorvania_network_error));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the support sheet from the menu resource; the listener receives the chosen item's id
     * in which and matches it against the action ids.
     */
    private void showHelp() {
        new BottomSheet.Builder(getActivity()).title("GMOGameSDK 5.0.12")
                .sheet(R.menu.menu_support).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                // The time is stored only after the one-second check passes, so taps that are
                // ignored do not push the window forward.
                mLastClickTime = SystemClock.elapsedRealtime();

                if (which == R.id.com_lorvania_action_call) {
                    // ACTION_DIAL opens the dialer with the support number filled in after the
                    // "tel:" prefix; it does not place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + preferenceHelper.getSupportPhone()));
                    startActivity(intent);
                } else if (which == R.id.com_lorvania_action_website) {
                    // The website, group, fan page, messenger and forgot-password items each open
                    // a URL read from the preferences helper in a Custom Tab, using the same
                    // fallback as the rest of the fragment.
                    CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent,
                            Uri.parse(preferenceHelper.getSupportWebsite()), mCustomTabsFallback);
                } else if (which == R.id.com_lorvania_action_fbgroup) {
                    CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent,
                            Uri.parse(preferenceHelper.getSupportFbGroup()), mCustomTabsFallback);
                } else if (which == R.id.com_lorvania_action_fan_page) {
                    CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent,
                            Uri.parse(preferenceHelper.getSupportFanpage()), mCustomTabsFallback);
                } else if (which == R.id.com_lorvania_action_messager) {
                    CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent,
                            Uri.parse(preferenceHelper.getSupportMessenger()), mCustomTabsFallback);
                } else if (which == R.id.com_lorvania_action_forgot) {
                    CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent,
                            Uri.parse(preferenceHelper.getSupportForgotPassword()), mCustomTabsFallback);
                }
            }
        }).show();
    }
}
