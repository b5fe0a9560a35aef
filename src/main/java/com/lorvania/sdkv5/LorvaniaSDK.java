/*
 * Sets up a game-facing login SDK as one shared object: configure stores the host activity and
 * callback, subscribes to the event bus, starts AppsFlyer and Facebook tracking and opens
 * encrypted preferences, then gets an advertising id (cached or fetched in the background) and
 * passes it to loadConfig. loadConfig requests remote configuration and, on a good reply, applies
 * tracking keys and saves the config. It then restores a saved login from preferences, opens the
 * Entry screen, or reports plain initialization. Restored logins and event-bus LoginSuccess posts
 * both reach the callback's onLoginSuccess and, when enabled, add one floating menu to the
 * activity's content view after 500 ms. The static flags set through the chained setters are read
 * later; keepLoginSession must be set before configure to decide whether saved data is wiped.
 */
package com.lorvania.sdkv5;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.lorvania.sdkv5.commons.ErrorNotifier;
import com.lorvania.sdkv5.commons.JsonUtil;
import com.lorvania.sdkv5.commons.LorvaniaPreferencesHelper;
import com.lorvania.sdkv5.network.ApiCallback;
import com.lorvania.sdkv5.network.ApiClient;
import com.lorvania.sdkv5.network.ApiService;
import com.lorvania.sdkv5.model.LorvaniaLoginResult;
import com.lorvania.sdkv5.ui.BaseActivity;
import com.lorvania.sdkv5.widget.SatelliteMenu;
import com.google.ads.conversiontracking.a;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.io.IOException;

import retrofit2.Response;

/**
 * Holds one activity and callback at a time: a second configure replaces both, and every later
 * callback, screen launch and menu uses the latest activity.
 */
public final class LorvaniaSDK implements View.OnClickListener {
    private static LorvaniaSDK instance;

    /**
     * Static, so these three flags apply to the whole process rather than to one instance; all
     * default to true.
     */
    private static boolean keepLoginSession = true;
    private static boolean autoShowLoginDialog = true;
    private static boolean sdkButtonVisible = true;

    /**
     * Password given to EncryptedPreferences in configure; every read and write of the saved
     * session and cached advertising id goes through that store.
     */
    public static final String PREFERENCES_PASSWORD = "YOUR_PREFERENCES_PASSWORD";

    /**
     * May be null; each call on it here is guarded by a null check.
     */
    public LorvaniaSDKCallback sdkCallback;
    Activity activity;

    /**
     * Built in configure; read for the saved session (isLogin, accessToken, userEmail, loginType,
     * userId, userName) and holds the cached adsId and the title type.
     */
    EncryptedPreferences preferences;

    private ApiClient apiClient;

    /**
     * Creates the shared instance lazily, locking on the class only while it is still null so
     * later calls return without synchronizing.
     */
    public static LorvaniaSDK getInstance() {
        if (instance == null) {
            synchronized (LorvaniaSDK.class) {
                if (instance == null) {
                    instance = new LorvaniaSDK();
                }
            }
        }
        return instance;
    }


    /**
     * Returns the shared instance for chaining; configure reads this flag, so it must be set first
     * to decide whether saved preferences are wiped.
     */
    public final LorvaniaSDK setKeepLoginSession(boolean keep) {
        keepLoginSession = keep;
        return instance;
    }

    /**
     * When false, a missing saved login ends in onSdkInitSuccess instead of launching the Entry
     * screen; showLogin ignores this flag.
     */
    public final LorvaniaSDK setAutoShowLoginDialog(boolean autoShow) {
        autoShowLoginDialog = autoShow;
        return instance;
    }

    /**
     * When false, no floating menu is added after any login, whether restored or received as an
     * event.
     */
    public final LorvaniaSDK setSDKButtonVisibility(boolean visible) {
        sdkButtonVisible = visible;
        return instance;
    }

    /**
     * Initialize the SDK and load its remote configuration
     * @param activity  current activity
     * @param callback  callback for login and initialization results
     */
    public final LorvaniaSDK configure(Activity activity, LorvaniaSDKCallback callback) {
        this.sdkCallback = callback;
        this.activity = activity;

        // Registration lets onLoginSucess and onLogout receive the LoginSuccess and EventLogout
        // posts; destroySDK undoes it.
        EventBus.getDefault().register(this);

        // Opened before the keepLoginSession check below, since both the clearing and the adsId
        // lookup need it.
        preferences = new EncryptedPreferences.Builder(this.activity).withEncryptionPassword(PREFERENCES_PASSWORD).build();

        AppsFlyerLib.getInstance().setCurrencyCode("VND");
        // Starts tracking with the manifest key; loadConfig may restart it with a key from the
        // server.
        AppsFlyerLib.getInstance().startTracking(activity.getApplication(), getAppsFlyerKey());

        FacebookSdk.sdkInitialize(this.activity);
        AppEventsLogger.activateApp(activity.getApplication());

        apiClient = ApiClient.getInstance().init(this.activity);

        // With session keeping off, every saved value is wiped, including the cached adsId, so the
        // advertising id is fetched again on each configure and no saved login survives.
        if (!keepLoginSession) {
            preferences.edit().clear().apply();
        }

        String adsId = preferences.getString("adsId","");
        // Empty also covers an earlier failed fetch, because fetchAdvertisingId stores nothing
        // then, so the next configure tries again.
        if(TextUtils.isEmpty(adsId)){
            // No cached advertising id yet: fetch it off the main thread first
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void[] params) {
                    // Runs on a background thread, as the Play services advertising id lookup may
                    // not run on the main thread.
                    return fetchAdvertisingId();
                }

                @Override
                protected void onPostExecute(String adsId) {
                    // onPostExecute runs on the main thread, so the request starts from there;
                    // adsId is empty if the lookup failed.
                    loadConfig(adsId);
                }
            };
            task.execute();
        }else {
            loadConfig(adsId);
        }
        return this;
    }

    /**
     * Requests remote configuration and drives the rest of start-up: any failure (null response
     * data, nonzero error_code, a missing key, or a network error) ends in an error dialog, and no
     * callback method runs.
     */
    void loadConfig(String adsId){
        ApiService service = apiClient.service;
        // Hands the advertising id and the "load" action to the shared client before the getConfig
        // call is enqueued.
        apiClient.setRequestParams(adsId, "load");
        service.getConfig()
                .enqueue(new ApiCallback<ResponseBody>(){
                    @Override
                    public void onSuccess(Response<ResponseBody> response) {
                        JSONObject jsonObject;
                        if ((jsonObject = JsonUtil.getResponseData(response)) != null) {
                            try {
                                // getInt and getString throw JSONException when a key is absent,
                                // so error_code and all six keys read below are required; a reply
                                // lacking only ggConversionValue still fails as a whole and lands
                                // in the catch.
                                if (jsonObject.getInt("error_code") == 0) {
                                    int titleType = jsonObject.getInt("title");
                                    String afAppId = jsonObject.getString("afAppid");
                                    // An empty afAppid leaves the AppsFlyer app id unchanged.
                                    if (!TextUtils.isEmpty(afAppId)) {
                                        AppsFlyerLib.getInstance().setAppId(afAppId);
                                    }
                                    String afKey = jsonObject.getString("afKey");
                                    // A non-empty server key restarts tracking with it in place of
                                    // the one from getAppsFlyerKey.
                                    if (!TextUtils.isEmpty(afKey)) {
                                        AppsFlyerLib.getInstance().startTracking(activity.getApplication(), afKey);
                                    }

                                    String ggConversionID = jsonObject.getString("ggConversionID");
                                    String ggConversionLabel = jsonObject.getString("ggConversionLabel");
                                    String ggConversionValue = jsonObject.getString("ggConversionValue");

                                    // The title type goes into the encrypted store under its own
                                    // key, while the full config object goes to the shared
                                    // preferences helper.
                                    preferences.edit().putInt("com.lorvania.title", titleType).apply();
                                    LorvaniaPreferencesHelper.getInstance().init(activity).saveConfig(jsonObject);

                                    a conversionTracker = new a(activity, ggConversionID, ggConversionLabel, ggConversionValue);
                                    conversionTracker.a();

                                   // Session kept and isLogin true restores the login; otherwise
                                   // autoShowLoginDialog true opens Entry and false reports
                                   // onSdkInitSuccess. For example keepLoginSession true, isLogin
                                   // false, autoShowLoginDialog false calls only onSdkInitSuccess;
                                   // a restored login never calls onSdkInitSuccess.
                                   if(keepLoginSession){
                                       if(preferences.getBoolean("isLogin",false)){
                                           // user is login
                                           LorvaniaLoginResult result = new LorvaniaLoginResult();
                                           // Missing values fall back to empty strings, and
                                           // loginType to a fixed default, so a result is built
                                           // even from partial saved data.
                                           result.setAccessToken(preferences.getString("accessToken", ""));
                                           result.setEmail(preferences.getString("userEmail", ""));
                                           result.setLoginType(preferences.getString("loginType", "login_appota"));
                                           result.setUserId(preferences.getString("userId", ""));
                                           result.setUserName(preferences.getString("userName", ""));
                                           // Set to the host package, the same value onLoginSucess
                                           // compares event results against.
                                           result.setPackageName(activity.getPackageName());
                                           if(sdkCallback != null){
                                               sdkCallback.onLoginSuccess(result);
                                           }
                                           if(sdkButtonVisible){
                                               // A Handler built here posts to this thread's
                                               // looper, so the menu is added 500 ms after the
                                               // callback rather than at once.
                                               Handler handler = new Handler();
                                               handler.postDelayed(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       ViewGroup decor = activity.findViewById(android.R.id.content);
                                                       // The game keeps one SDK button: a later sign-in or showLogin adds none.
                                                       if (decor.findViewById(R.id.com_lorvania_satellite_main) != null) {
                                                           return;
                                                       }
                                                       // Inflated with attachToRoot false so the layout's
                                                       // parameters come from the content view without
                                                       // attaching it yet; addView below attaches it.
                                                       SatelliteMenu sdkButton = (SatelliteMenu) LayoutInflater.from(activity).inflate(R.layout.com_lorvania_satellite_menu, decor, false);
                                                       sdkButton.setEncryptedPreferences(preferences);
                                                       sdkButton.setOnMenuItemClickListener(new SatelliteMenu.OnMenuItemClickListener() {
                                                           @Override
                                                           public void onMenuItemClick(int which) {
                                                               // Item 2 opens BaseActivity on the UserInfo screen;
                                                               // item 1 and any other index do nothing.
                                                               switch (which){
                                                                   case 2:
                                                                       Intent intent = new Intent(activity, BaseActivity.class);
                                                                       intent.putExtra("fragment", "UserInfo");
                                                                       activity.startActivity(intent);
                                                                       break;
                                                                   case 1:
                                                                       break;
                                                               }
                                                           }
                                                       });
                                                       decor.addView(sdkButton);
                                                   }
                                               }, 500);
                                           }

                                       } else {
                                           if (autoShowLoginDialog) {
                                               Intent intent = new Intent(activity, BaseActivity.class);
                                               intent.putExtra("fragment", "Entry");
                                               activity.startActivity(intent);
                                           } else {
                                               if (sdkCallback != null) {
                                                   sdkCallback.onSdkInitSuccess();
                                               }
                                           }
                                       }
                                   } else {
                                       // Reached with session keeping off; configure has already
                                       // cleared the store, so no saved login could be restored
                                       // here anyway.
                                       if(autoShowLoginDialog){
                                           Intent intent = new Intent(activity, BaseActivity.class);
                                           intent.putExtra("fragment", "Entry");
                                           activity.startActivity(intent);
                                       } else {
                                           if (sdkCallback != null) {
                                               sdkCallback.onSdkInitSuccess();
                                           }
                                       }
                                   }

                                } else {
                                    // A nonzero error_code shows the generic error text; only
                                    // onError below uses the network error text.
                                    ErrorNotifier.showErrorDialog(activity, activity.getString(R.string.com_lorvania_error));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ErrorNotifier.showErrorDialog(activity, activity.getString(R.string.com_lorvania_error));
                            }
                        } else {
                            ErrorNotifier.showErrorDialog(activity, activity.getString(R.string.com_lorvania_error));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport failures use the network-specific message, and the request is
                        // not retried.
                        e.printStackTrace();
                        ErrorNotifier.showErrorDialog(activity, activity.getString(R.string.com_lorvania_network_error));
                    }
                });
    }

    /**
     * Reads the AppsFlyer dev key from the application's manifest meta-data; a missing bundle, a
     * missing entry or an unknown package name all fall back to the built-in key.
     */
    private String getAppsFlyerKey() {
        String afKey = null;
        try {
            ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                afKey = bundle.getString("com.gmo.appsflyerKey");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // fall back to the default key below
        }
        if(afKey == null) {
            afKey = "YOUR_APPSFLYER_DEV_KEY";
        }
        return afKey;
    }

    /**
     * Blocking lookup, called only from the background task in configure. On success the id is
     * cached under adsId for later configure calls; on any caught failure nothing is stored and an
     * empty string is returned.
     */
    private String fetchAdvertisingId() {
        AdvertisingIdClient.Info info = null;
        String adsId = "";
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
            adsId = info.getId();
            preferences.edit().putString("adsId", adsId).apply();
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException ex) {
            ex.printStackTrace();
        }
        return adsId;
    }

    @Override
    public final void onClick(View view) {

    }

    /**
     * Handles LoginSuccess posts from the event bus; results whose package name differs from the
     * host activity's are ignored entirely.
     */
    @Subscriber(tag = "LoginSuccess")
    private void onLoginSucess(LorvaniaLoginResult result){
        if(result.getPackageName().equals(activity.getPackageName())){
            if (sdkCallback != null) {
                sdkCallback.onLoginSuccess(result);
            }
            // Same delayed menu insertion as after a restored login, including the check that
            // skips it when a menu is already present.
            if(sdkButtonVisible) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup decor = activity.findViewById(android.R.id.content);
                        if (decor.findViewById(R.id.com_lorvania_satellite_main) != null) {
                            return;
                        }
                        SatelliteMenu sdkButton = (SatelliteMenu) LayoutInflater.from(activity).inflate(R.layout.com_lorvania_satellite_menu, decor, false);
                        sdkButton.setEncryptedPreferences(preferences);
                        sdkButton.setOnMenuItemClickListener(new SatelliteMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int which) {
                                switch (which){
                                    case 2:
                                        Intent intent = new Intent(activity, BaseActivity.class);
                                        intent.putExtra("fragment", "UserInfo");
                                        activity.startActivity(intent);
                                        break;
                                    case 1:
                                        break;
                                }
                            }
                        });
                        decor.addView(sdkButton);
                    }
                }, 500);
            }
        }
    }

    /**
     * A confirmed logout on an SDK screen: the saved session is marked logged out, so showLogin()
     * opens Entry again.
     */
    @Subscriber(tag = "EventLogout")
    private void onLogout(boolean logout) {
        // Only isLogin is reset; the token and user fields stay stored, but every restore path
        // checks isLogin before reading them.
        preferences.edit().putBoolean("isLogin", false).apply();
    }

    /**
     * After this, LoginSuccess and EventLogout posts no longer reach this object; the activity,
     * callback and preferences stay set.
     */
    public final void destroySDK() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Needs configure to have run, as it reads the preferences and activity set there. Unlike
     * loadConfig it opens Entry whenever no saved login is restored, regardless of
     * autoShowLoginDialog, and never calls onSdkInitSuccess.
     */
    public final void showLogin(){
        if(keepLoginSession){
            if(preferences.getBoolean("isLogin",false)){
                // user is login
                LorvaniaLoginResult result = new LorvaniaLoginResult();
                result.setAccessToken(preferences.getString("accessToken", ""));
                result.setEmail(preferences.getString("userEmail", ""));
                result.setLoginType(preferences.getString("loginType", "login_appota"));
                result.setUserId(preferences.getString("userId", ""));
                result.setUserName(preferences.getString("userName", ""));
                result.setPackageName(activity.getPackageName());
                if(sdkCallback != null){
                    sdkCallback.onLoginSuccess(result);
                }
                if(sdkButtonVisible){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup decor = activity.findViewById(android.R.id.content);
                            if (decor.findViewById(R.id.com_lorvania_satellite_main) != null) {
                                return;
                            }
                            SatelliteMenu sdkButton = (SatelliteMenu) LayoutInflater.from(activity).inflate(R.layout.com_lorvania_satellite_menu, decor, false);
                            sdkButton.setEncryptedPreferences(preferences);
                            sdkButton.setOnMenuItemClickListener(new SatelliteMenu.OnMenuItemClickListener() {
                                @Override
                                public void onMenuItemClick(int which) {
                                    switch (which){
                                        case 2:
                                            Intent intent = new Intent(activity, BaseActivity.class);
                                            intent.putExtra("fragment", "UserInfo");
                                            activity.startActivity(intent);
                                            break;
                                        case 1:
                                            break;
                                    }
                                }
                            });
                            decor.addView(sdkButton);
                        }
                    }, 500);
                }

            } else {
                Intent intent = new Intent(activity, BaseActivity.class);
                intent.putExtra("fragment", "Entry");
                activity.startActivity(intent);
            }
        } else {
            // With session keeping off, every call opens Entry.
            Intent intent = new Intent(activity, BaseActivity.class);
            intent.putExtra("fragment", "Entry");
            activity.startActivity(intent);
        }
    }
}
