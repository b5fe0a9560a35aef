/*
 * Shows a web page inside an alert, loading the url found under the "webview" key of the JSON
 * passed in the arguments, and finishes the host activity when the close button is pressed.
 * NewInstance stores the JSON and an action type, onCreate reads them back, and onCreateView
 * parses the JSON, sets a fixed title and configures the WebView before loading the page. Links
 * clicked in the page stay inside the same WebView through the nested client.
 */
package com.lorvania.sdkv5.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorvania.sdkv5.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertWebviewFragment extends BaseFragment implements View.OnClickListener {

    private String jsonStringData, actionType;
    private WebView alertWebView;
    private ImageButton btnClose;
    private ScrollView scrollView;
    private TextView alertTitle;

    public static AlertWebviewFragment NewInstance(String jsonStringData, String actionType) {
        Bundle args = new Bundle();
        args.putString("jsonStringData", jsonStringData);
        args.putString("actionType", actionType);
        AlertWebviewFragment fragment = new AlertWebviewFragment();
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
        Bundle args = getArguments();
        jsonStringData = args.getString("jsonStringData");
        actionType = args.getString("actionType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_lorvania_fragment_alert_webview, container, false);
        ButterKnife.bind(this, mParent);

        alertWebView = ButterKnife.findById(mParent, R.id.alertWebView);
        alertTitle = ButterKnife.findById(mParent, R.id.alertTitle);
        btnClose = ButterKnife.findById(mParent, R.id.com_lorvania_btnClose);
        scrollView = ButterKnife.findById(mParent, R.id.scrollView);

        // Empty data skips the WebView setup. The close listener below is still attached, whether
        // parsing succeeds or fails with JSONException, so the screen can be dismissed.
        if (!TextUtils.isEmpty(jsonStringData)) {
            try {
                JSONObject alertJSObject = new JSONObject(jsonStringData);

                if (alertJSObject != null && alertJSObject.has("webview")) {
                    // The value is read as a string and parsed again, so either a nested object or
                    // a JSON string works. A missing url key throws and leaves the page unloaded.
                    String alertWeview = alertJSObject.getString("webview");
                    if (!TextUtils.isEmpty(alertWeview)) {
                        JSONObject alertWebviewJSObject = new JSONObject(alertWeview);
                        //Get url
                        String alertWebviewUrl = alertWebviewJSObject.getString("url");

                        // The title comes from a string resource, not from the JSON.
                        alertTitle.setText(getString(R.string.com_lorvania_alert_title));

                        // The client is set before loadUrl so that navigations which follow the
                        // first load go through MyBrowser.
                        alertWebView.setWebViewClient(new MyBrowser());
                        alertWebView.getSettings().setLoadsImagesAutomatically(true);
                        // JavaScript is turned on so that pages which rely on scripts can run them
                        // in this view.
                        alertWebView.getSettings().setJavaScriptEnabled(true);
                        alertWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                        alertWebView.loadUrl(alertWebviewUrl);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        btnClose.setOnClickListener(this);

        return mParent;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.com_lorvania_btnClose) {
            getActivity().finish();
        }
    }

    /**
     * Loading the url itself and returning true keeps every navigation inside this WebView instead
     * of handing it to an external browser.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
