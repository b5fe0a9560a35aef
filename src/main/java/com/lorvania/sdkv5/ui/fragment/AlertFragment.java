/*
 * Shows a native alert built from a JSON string passed in the fragment arguments, and closes the
 * host activity when one of its buttons is pressed. NewInstance stores the JSON and an action type
 * in the arguments, onCreate reads them back, and onCreateView parses the "native" object to fill
 * the title and content and to choose which of the OK and Cancel buttons appear. onCreateView also
 * records the OK flag and an optional url in fields that onClick reads later, so click behaviour
 * depends on that parse having run. Cancel also sends a close broadcast carrying the action type.
 */
package com.lorvania.sdkv5.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorvania.sdkv5.R;

import org.chromium.customtabsclient.CustomTabsActivityHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The JSON and action type come from the arguments. urlAlertNativeData is set only while
     * parsing, and stays null if the "button" value is empty or parsing stops before it.
     */
    private String jsonStringData, actionType, urlAlertNativeData;
    private TextView tvAlertNativeContent, alertTitle;
    private Button dialogButtonOK, dialogButtonCancel;
    private LinearLayout dialogButton;
    private ScrollView scrollView;

    private CustomTabsIntent mCustomTabsIntent;

    /**
     * Holds the parsed value of button.ok. 1 means OK is shown, and it stays 0 when the key is
     * absent or parsing stops early.
     */
    private int btnOKData;
    private long mLastClickTime = 0;

    /**
     * Opens a uri with a plain ACTION_VIEW intent and logs, instead of crashing, when no installed
     * app can handle it.
     */
    private final CustomTabsActivityHelper.CustomTabsFallback mCustomTabsFallback = new CustomTabsActivityHelper.CustomTabsFallback() {
        @Override
        public void openUri(Activity activity, Uri uri) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * The values go into the arguments Bundle rather than fields so that they survive the system
     * recreating the fragment. Either string may be null.
     */
    public static AlertFragment NewInstance(String jsonStringData, String actionType) {
        Bundle args = new Bundle();
        args.putString("jsonStringData", jsonStringData);
        args.putString("actionType", actionType);
        AlertFragment fragment = new AlertFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initVariables() {
    }

    @Override
    public void loadData() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the two values NewInstance stored. Either one is null if null was passed in.
        Bundle args = getArguments();
        jsonStringData = args.getString("jsonStringData");
        actionType = args.getString("actionType");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_lorvania_fragment_alert, container, false);
        ButterKnife.bind(this, mParent);

        tvAlertNativeContent = ButterKnife.findById(mParent, R.id.tvAlertNativeContent);
        alertTitle = ButterKnife.findById(mParent, R.id.alertTitle);
        dialogButtonOK = ButterKnife.findById(mParent, R.id.dialogButtonOK);
        dialogButtonCancel = ButterKnife.findById(mParent, R.id.dialogButtonCancel);
        dialogButton = ButterKnife.findById(mParent, R.id.dialogButton);
        scrollView = ButterKnife.findById(mParent, R.id.scrollView);


        // A null or empty string skips parsing entirely, leaving the views as inflated and
        // attaching no click listeners.
        if (!TextUtils.isEmpty(jsonStringData)) {
            try {
                // Malformed JSON, or a missing title, content or button key, throws JSONException,
                // which is caught below. Views already changed before the throw keep their new
                // state.
                JSONObject alertJSObject = new JSONObject(jsonStringData);
                if (alertJSObject != null && alertJSObject.has("native")) {
                    String alertNative = alertJSObject.getString("native");
                    
                    if (alertNative != null && !TextUtils.isEmpty(alertNative)) {
                        tvAlertNativeContent.setVisibility(View.VISIBLE);
                        dialogButton.setVisibility(View.VISIBLE);
                        
                        // The native value was read as a string and is parsed again here, so it
                        // can be a nested object or a string that holds JSON.
                        JSONObject alertNativeJSObject = new JSONObject(alertNative);
                        //Gettitle, content, button, url
                        String alertNativeTitle = alertNativeJSObject.getString("title");
                        String alertNativeContent = alertNativeJSObject.getString("content");

                        alertTitle.setText(alertNativeTitle);
                        tvAlertNativeContent.setText(alertNativeContent);

                        //Button
                        String buttonAlert = alertNativeJSObject.getString("button");
                        // The buttons are configured, the url is read and the listeners are
                        // attached only when button is non-empty.
                        if (!TextUtils.isEmpty(buttonAlert)) {
                            JSONObject buttonAlertJSObject = new JSONObject(buttonAlert);

                            //Btn OK
                            if (buttonAlertJSObject.has("ok")) {
                                // Any value other than 1, for example 0 or 2, hides the OK button,
                                // and onClick then takes its plain finish branch.
                                btnOKData = buttonAlertJSObject.getInt("ok");
                                if (btnOKData == 1) {
                                    dialogButtonOK.setVisibility(View.VISIBLE);
                                } else {
                                    dialogButtonOK.setVisibility(View.GONE);
                                }
                            } else {
                                dialogButtonOK.setVisibility(View.GONE);
                            }

                            //Btn cancel
                            if (buttonAlertJSObject.has("cancel")) {
                                int btnCancel = buttonAlertJSObject.getInt("cancel");
                                if (btnCancel == 1) {
                                    dialogButtonCancel.setVisibility(View.VISIBLE);
                                } else {
                                    dialogButtonCancel.setVisibility(View.GONE);
                                }
                            } else {
                                dialogButtonCancel.setVisibility(View.GONE);
                            }

                            //Need get url
                            if (alertNativeJSObject.has("url")) {
                                // The url is read from the native object, not from button. A
                                // missing key gives an empty string, which onClick treats the same
                                // as having no url.
                                urlAlertNativeData = alertNativeJSObject.getString("url");
                            } else {
                                urlAlertNativeData = "";
                            }

                            dialogButtonOK.setOnClickListener(this);
                            dialogButtonCancel.setOnClickListener(this);

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mParent;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the view id decides the action.
        int viewId = v.getId();
        if (viewId == R.id.dialogButtonOK) {
            // With a url, OK opens it and then finishes the activity. Without one, or when no app
            // opens it, it only finishes.
            if (btnOKData == 1) {
                if (!TextUtils.isEmpty(urlAlertNativeData)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAlertNativeData));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                getActivity().finish();
            } else {
                getActivity().finish();
            }
        } else if (viewId == R.id.dialogButtonCancel) {
            // Cancel is the only path that sends the close broadcast. OK only finishes the
            // activity.
            getActivity().finish();
            sendBroadCastClose(actionType);
        }

    }

    /**
     * Implicit broadcast on "com.lorvania.sdk.close". Every registered receiver gets actionType,
     * which may be null.
     */
    private void sendBroadCastClose(String actionType) {
        Intent intent = new Intent();
        intent.setAction("com.lorvania.sdk.close");
        intent.putExtra("actionType", actionType);
        mContext.sendBroadcast(intent);
    }
}
