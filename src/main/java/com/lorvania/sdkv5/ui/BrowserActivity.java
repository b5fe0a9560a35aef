/*
 * Hosts a full-screen WebView that opens the URL and title passed in the launching Intent, under a
 * toolbar and a navigation drawer built from a menu JSON held by LorvaniaPreferencesHelper. Page
 * navigation is intercepted: a link to the sso.example host starts a token exchange and user
 * lookup that stores the session in encrypted preferences and posts a LoginSuccess event. A link
 * with the app-specific scheme reports a signed phone number. Logout, from the drawer or from the
 * page's JavaScript bridge, is confirmed in a dialog and then posted as an EventLogout event. One
 * progressDialog field is shared by page loads and network calls.
 */
package com.lorvania.sdkv5.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvania.sdkv5.LorvaniaSDK;
import com.lorvania.sdkv5.GMOWebAppCallback;
import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.adapter.CustomDrawerAdapter;
import com.lorvania.sdkv5.commons.ErrorNotifier;
import com.lorvania.sdkv5.commons.LorvaniaPreferencesHelper;
import com.lorvania.sdkv5.commons.JsonUtil;
import com.lorvania.sdkv5.commons.Util;
import com.lorvania.sdkv5.model.DrawerItem;
import com.lorvania.sdkv5.model.LorvaniaLoginResult;
import com.lorvania.sdkv5.network.CancelableCallback;
import com.lorvania.sdkv5.network.NetworkOperator;
import com.lorvania.sdkv5.network.WebAppInterface;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class BrowserActivity extends AppCompatActivity {
    private static final String TAG = "LorvaniaSDK_" + BrowserActivity.class.getSimpleName();
    private Context mContext;
    private WebView webView;
    /**
     * Used only if onCreate never runs; onCreate replaces it with the "url" extra, which is null
     * when the extra is absent.
     */
    private String urlLink = "https://portal.example";
    private String title = "game";
    private NetworkOperator networkOperator;
    private EncryptedPreferences encryptedPreferences;
    private Picasso picasso;
    /**
     * Stays null until getListMenu finds a stored menu; the drawer click handlers index into it by
     * list position.
     */
    List<DrawerItem> dataList;
    private ListView mDrawerList;
    CustomDrawerAdapter adapter;
    DrawerLayout drawer;
    Toolbar toolbar;
    /**
     * startWebView replaces this with a new dialog each time, so later dismiss calls act on the
     * most recent one.
     */
    private ProgressDialog progressDialog;

    private LorvaniaPreferencesHelper preferenceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// ẩn thành bar.
        setContentView(R.layout.com_lorvania_activity_browser);
        // Runs before initInstances because getListMenu reads preferenceHelper,
        // encryptedPreferences, networkOperator and picasso.
        initService();
        Intent i = getIntent();
        title = i.getStringExtra("title");
        urlLink = i.getStringExtra("url");
        initInstances();
        // The WebView must be looked up before startWebView, which configures it and loads the
        // first page.
        webView = findViewById(R.id.webView1);
        startWebView(urlLink);
    }

    private void initService() {
        mContext = BrowserActivity.this;
        preferenceHelper = LorvaniaPreferencesHelper.getInstance().init(mContext);
        picasso = Picasso.with(mContext);
        progressDialog = new ProgressDialog(mContext);
        networkOperator = NetworkOperator.getInstance().init(mContext);
        // Built with the SDK-wide password so that values such as adsId, stored under the same
        // password, can be read back here.
        encryptedPreferences = new EncryptedPreferences.Builder(mContext).withEncryptionPassword(LorvaniaSDK.PREFERENCES_PASSWORD).build();

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void startWebView(String url) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Exposes WebAppInterface to page JavaScript under the name "Android"; of its callbacks,
        // only onLogout has an effect here.
        webView.addJavascriptInterface(new WebAppInterface(BrowserActivity.this, new GMOWebAppCallback() {
            @Override
            public void onInappBilling(String packageItem) {

            }

            @Override
            public void onLogout() {
                confirmLogout();
            }

            @Override
            public void callbackURI(String phoneNumber, String token) {

            }
        }), "Android");
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // A fresh dialog is shown for the first page; onPageFinished dismisses it once loading
        // completes.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        webView.setWebViewClient(new WebViewClient() {

            // Loads the URL in this same WebView, then inspects it; returning true tells WebView
            // not to load it again itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                view.loadUrl(url);
                Uri uriInfo = Uri.parse(url);
                String scheme = uriInfo.getScheme();
                // For example, if getFacebookAppId returns "123", a URL with scheme "fb123" takes
                // this branch; the activity finishes whether or not the signature matches.
                if (scheme.equals("fb" + Util.getFacebookAppId(mContext))) {
                    String phone = uriInfo.getQueryParameter("gmoSDKPhone");
                    String sign = uriInfo.getQueryParameter("gmoSDKSign");
                    // The expected signature is the SHA1 of the phone value joined to a fixed
                    // salt; on a mismatch the callback is skipped without any error shown.
                    String genGmoSDKSign = Util.SHA1(phone + "YOUR_SIGN_SALT");
                    if (genGmoSDKSign.equals(sign)) {
                        if (LorvaniaSDK.getInstance().sdkCallback != null) {
                            LorvaniaSDK.getInstance().sdkCallback.onUpdatePhoneNumber(phone);
                        }
                    }
                    finish();
                }
                String host = uriInfo.getHost();
                // The host is checked separately from the scheme, so a URL can pass both checks;
                // the request token leads into the getAccessToken, getInfoUser, loginSuccess
                // chain.
                if ("sso.example".equals(host)) {
                    String request_token = uriInfo.getQueryParameter("request_token");
                    getAccessToken("YOUR_CLIENT_ID", "access_token", request_token);
                }
                return true;
            }

            public void onLoadResource(WebView view, String url) {
            }

            public void onPageFinished(WebView view, String url) {
                // Dismisses only if still showing, so repeated page-finished callbacks do nothing
                // extra.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();

                }
            }

            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
            }
        });
        webView.loadUrl(url);
    }

    /**
     * First step of login: swaps the request token for an access token, then passes it to
     * getInfoUser.
     */
    private void getAccessToken(String client_id, String grant_type, String request_token) {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        networkOperator.getAccessToken(client_id, grant_type, request_token, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                // A null response body leaves the dialog dismissed but shows no error and posts no
                // event, so the activity stays open.
                if (jsonObject != null) {
                    try {
                        // A missing "access_token" key throws here and is reported below as a
                        // toast plus a LoginError event.
                        String access_token = jsonObject.getString("access_token");
                        getInfoUser(access_token);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorNotifier.showErrorToast(mContext, getString(R.string.com_lorvania_error));
                        EventBus.getDefault().post(getString(R.string.com_lorvania_error), "LoginError");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                progressDialog.dismiss();
                t.printStackTrace();
                ErrorNotifier.showErrorToast(mContext, getString(R.string.com_lorvania_error));
                EventBus.getDefault().post(getString(R.string.com_lorvania_error), "LoginError");
            }
        });
    }

    /**
     * Second step of login; access_token is final so the callback can hand it on to loginSuccess
     * along with the user JSON.
     */
    private void getInfoUser(final String access_token) {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        networkOperator.getInfoUser(access_token, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                try {
                    // A null body or a missing user_id or username throws inside loginSuccess and
                    // is reported here as a LoginError.
                    loginSuccess(access_token, JsonUtil.getResponseData(response));
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorNotifier.showErrorToast(mContext, getString(R.string.com_lorvania_error));
                    EventBus.getDefault().post(getString(R.string.com_lorvania_error), "LoginError");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                progressDialog.dismiss();
                t.printStackTrace();
                ErrorNotifier.showErrorToast(mContext, getString(R.string.com_lorvania_error));
                EventBus.getDefault().post(getString(R.string.com_lorvania_error), "LoginError");
            }
        });
    }

    /**
     * Only email is optional and defaults to an empty string; user_id and username must be
     * present, or JSONException reaches the caller.
     */
    private void loginSuccess(String access_token, JSONObject jsonObject) throws JSONException {
        String loginType = "login_appota";
        String email = "";
        if (jsonObject.has("email")) {
            email = jsonObject.getString("email");
        }
        // apply() writes asynchronously, so readers on other threads may briefly see the old
        // session values.
        encryptedPreferences.edit()
                .putString("accessToken", access_token)
                .putString("userId", jsonObject.getString("user_id"))
                .putString("userName", jsonObject.getString("username"))
                .putString("userEmail", email)
                .putString("loginType", loginType)
                .putBoolean("isLogin", true)
                .apply();

        LorvaniaLoginResult result = new LorvaniaLoginResult();
        result.setUserName(jsonObject.getString("username"));
        result.setLoginType(loginType);
        result.setUserId(jsonObject.getString("user_id"));
        result.setEmail(email);
        result.setAccessToken(access_token);
        result.setPackageName(mContext.getPackageName());
        // The event carries the same values just stored; finish() then closes the browser and
        // returns to the caller.
        EventBus.getDefault().post(result, "LoginSuccess");
        finish();
    }

    /**
     * setSupportActionBar runs first so getSupportActionBar returns the toolbar's action bar
     * instead of null.
     */
    private void initInstances() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(title);
        // Called after the toolbar is set, because the drawer toggle built in getListMenu attaches
        // to it.
        getListMenu();
    }

    /**
     * Type "lo" marks the Logout row that getListMenu always appends; any other row loads its link
     * in the WebView.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (dataList.get(position).getType().equals("lo")) {
                confirmLogout();
            } else {
                SelectItem(position);
            }
        }
    }

    /**
     * Only the positive button acts: it posts EventLogout and closes the activity; the negative
     * button just dismisses the dialog.
     */
    private void confirmLogout() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        EventBus.getDefault().post(true, "EventLogout");
                        finish();
                        //Yes button clicked
                        break;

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
     * Reuses startWebView, so each selection shows a new progress dialog and reinstalls the
     * WebView client and JavaScript bridge.
     */
    public void SelectItem(int possition) {
        getSupportActionBar().setTitle(dataList.get(possition).getItemName());
        startWebView(dataList.get(possition).getLink());
        mDrawerList.setItemChecked(possition, true);
        drawer.closeDrawer(mDrawerList);
    }

    /**
     * When no menu string is stored, nothing here runs, so dataList, drawer and mDrawerList stay
     * null and the drawer is never wired.
     */
    private void getListMenu() {
        try {
            String decrypt_data = preferenceHelper.getFloatMenuJsonString();
            if (!TextUtils.isEmpty(decrypt_data)) {
                JSONObject jsonObject = new JSONObject(decrypt_data);
                JSONArray jsonArray = jsonObject.getJSONArray("listFunction");
                dataList = new ArrayList<>();
                int length = jsonArray.length();
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        JSONObject itemsObj = jsonArray.getJSONObject(i);
                        String image = "";
                        if (itemsObj.has("image")) {
                            image = itemsObj.getString("image");
                        }

                        String linkMenu = itemsObj.getString("link");
                        if (itemsObj.getString("type").equals("ng")) {
                            String adsId = encryptedPreferences.getString("adsId", "");
                            String token = networkOperator.generateTokenPayment(adsId, "android");
                            linkMenu = itemsObj.getString("link") + "?token=" + token;
                        } else if (itemsObj.getString("type").equals("na")) {
                            String adsId = encryptedPreferences.getString("adsId", "");
                            String token = networkOperator.generateTokenPayment(adsId, "");
                            linkMenu = itemsObj.getString("link") + "?token=" + token;
                        }
                        // title, link, type, category and status are required; a missing one
                        // throws JSONException, which drops the whole menu and shows an error
                        // toast.
                        dataList.add(new DrawerItem(itemsObj.getString("title"), image, linkMenu, itemsObj.getString("type"), itemsObj.getString("category"), itemsObj.getString("status")));
                    }
                }

                // Setup Custom Slider List
                dataList.add(new DrawerItem("Logout", "", "", "lo", "lo", "on"));

                // The drawer views are looked up only on this path, and SelectItem needs both of
                // them.
                drawer = findViewById(R.id.drawer_layout);
                mDrawerList = findViewById(R.id.left_drawer);
                adapter = new CustomDrawerAdapter(mContext, R.layout.custom_drawer_item, dataList, picasso);
                mDrawerList.setAdapter(adapter);
                mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
                // The cast holds because mContext is set to this activity in initService.
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle((Activity) mContext, drawer,
                        toolbar, R.string.com_lorvania_account, R.string.com_lorvania_account);
                drawer.setDrawerListener(toggle);
                // Matches the toolbar's drawer icon to the drawer's current open or closed state.
                toggle.syncState();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_error));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        // Returning true makes the inflated menu visible in the action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.browser_menu_close) {
            // The close item ends the browser without posting any login or logout event.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down events are handled, so each back press acts once rather than on both down
        // and up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    //Device Back Button Pressed
                    if (webView.canGoBack()) {
                        // goBack returns before the previous page has loaded, so the dialog is
                        // shown and then dismissed within the same call.
                        progressDialog.setMessage("Loading...");
                        progressDialog.show();
                        webView.goBack();
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    } else {
                        finish();
                    }

                    // Consumes the back key in both cases, so the default back handling never
                    // runs.
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the window goes away, which avoids a leaked-window error for
        // a dialog still showing.
        progressDialog.dismiss();
        super.onDestroy();
    }


}
