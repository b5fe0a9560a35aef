/*
 * Shows a grid of purchasable packages fetched from the server and runs a Google Play in-app
 * purchase for the one the user taps. initVariables binds Play's billing service into mService and
 * registers a local broadcast receiver. onCreateView then requests the payment config and fills
 * the grid. A tap checks billing support, shows the progress dialog and asks the service for a buy
 * intent; the purchase result comes back through onActivityResult or a GP_RES_ACT broadcast, and
 * both end in processPaymentResult. That method sends the purchase data and signature to the
 * server for confirmation and consumes the purchase, writing the receipt to the local database
 * when confirmation fails.
 */
package com.lorvania.sdkv5.ui.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.android.vending.billing.IInAppBillingService;
import com.cocosw.bottomsheet.BottomSheet;
import com.lorvania.sdkv5.LorvaniaSDK;
import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.adapter.PackagesGridAdapter;
import com.lorvania.sdkv5.commons.BillingHelper;
import com.lorvania.sdkv5.commons.ErrorNotifier;
import com.lorvania.sdkv5.commons.LorvaniaPreferencesHelper;
import com.lorvania.sdkv5.commons.JsonUtil;
import com.lorvania.sdkv5.commons.Util;
import com.lorvania.sdkv5.database.LogReceipt;
import com.lorvania.sdkv5.database.LogReceiptHelper;
import com.lorvania.sdkv5.model.GMOPaymentResult;
import com.lorvania.sdkv5.model.PackagesModel;
import com.lorvania.sdkv5.network.CancelableCallback;
import com.lorvania.sdkv5.network.NetworkOperator;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.squareup.picasso.Picasso;

import java.util.List;

import me.zhanghai.android.customtabshelper.CustomTabsHelperFragment;

import okhttp3.ResponseBody;

import org.chromium.customtabsclient.CustomTabsActivityHelper;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Uses mContext and mParent from BaseFragment. onCreateView calls clientGetPaymentConfig, which
 * needs networkOperator and picasso, so initVariables must have run before the view is created.
 */
public class GooglePaymentFragment extends BaseFragment implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Elapsed-realtime milliseconds of the last help-sheet tap that was accepted. Starting at 0
     * lets the first tap through unless the device booted less than a second ago.
     */
    private long mLastClickTime = 0;
    /**
     * Filled by clientGetPaymentConfig and given to the grid adapter. The item-click listener
     * indexes this same list by position, so the list and the adapter must stay in step.
     */
    List<PackagesModel> packagesList;

    private ImageButton btnClose;
    private ImageButton btnHelp;

    private ImageView ivLogo;

    private GridView packagesItem;

    private NetworkOperator networkOperator;
    private Picasso picasso;

    private CustomTabsHelperFragment mCustomTabsHelperFragment;
    private CustomTabsIntent mCustomTabsIntent;
    /**
     * Passed as the fallback to every CustomTabsHelperFragment.open call. It opens the link with a
     * plain ACTION_VIEW intent, and if no app can handle it the exception is printed and nothing
     * appears.
     */
    private final CustomTabsActivityHelper.CustomTabsFallback mCustomTabsFallback = new CustomTabsActivityHelper.CustomTabsFallback() {
        @Override
        public void openUri(Activity activity, Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    private ProgressDialog progressDialog;

    /**
     * Request code given to startIntentSenderForResult in purchaseItem and matched in
     * onActivityResult.
     */
    public static final int REQUEST_GOOGLE_PAYMENT = 1001;

    /**
     * Action the local receiver filters on. An intent broadcast with this action must carry the
     * same extras as Play's purchase result, because it goes straight into processPaymentResult.
     */
    public static final String GOOGLE_PAYMENT_RESULT_ACTION = "GP_RES_ACT";
    private GooglePaymentResultReceiver googlePaymentResultReceiver;
    private LorvaniaPreferencesHelper preferenceHelper;
    /**
     * Null until onServiceConnected runs and again after a disconnect. purchaseItem and
     * isBillingSupported check it for null before use.
     */
    private IInAppBillingService mService;
    private EncryptedPreferences encryptedPreferences;
    private String packageID;
    /**
     * Holds the INAPP_PURCHASE_DATA JSON from the last successful purchase; the signature field
     * below holds the matching INAPP_DATA_SIGNATURE.
     */
    private String responseData;
    private String signature;
    /**
     * No code in this class reassigns it, so the initial value is what goes to the confirm and log
     * calls.
     */
    private String state = "";
    /**
     * Built in initVariables in the form "username:<name>|userid:<id>", for example
     * "username:abc|userid:42". A missing preference leaves that part empty.
     */
    private String target;
    private String appPackageName;
    LogReceipt logReceipt;
    LogReceiptHelper db;


    /**
     * Stores the package id under the "packageID" argument, which onCreate reads back. Keeping it
     * in arguments lets the value survive fragment recreation.
     */
    public static GooglePaymentFragment NewInstance(String packageId) {
        Bundle args = new Bundle();
        args.putString("packageID", packageId);
        GooglePaymentFragment fragment = new GooglePaymentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Needs the fragment to have been built through NewInstance, because getArguments()
        // returns null otherwise. The value later filters the packages in JsonUtil.parsePackages.
        packageID = bundle.getString("packageID");
        Log.e("packageID", packageID);
    }


    @Override
    public void initVariables() {
        mCustomTabsHelperFragment = CustomTabsHelperFragment.attachTo(this);
        // Built once and reused for every support link in the help sheet. It hides the URL bar on
        // scroll, uses a blue toolbar and shows no page title.
        mCustomTabsIntent = new CustomTabsIntent.Builder()
                .enableUrlBarHiding()
                .setToolbarColor(ContextCompat.getColor(mContext, R.color.blue))
                .setShowTitle(false)
                .build();


        networkOperator = NetworkOperator.getInstance().init(mContext);
        picasso = Picasso.with(mContext);
        db = new LogReceiptHelper(mContext);

        progressDialog = new ProgressDialog(mContext);

        preferenceHelper = LorvaniaPreferencesHelper.getInstance().init(mContext);
        // Supplies userName and userId for target below.
        encryptedPreferences = new EncryptedPreferences.Builder(mContext)
                .withEncryptionPassword(LorvaniaSDK.PREFERENCES_PASSWORD)
                .build();
        appPackageName = mContext.getPackageName();

        // The bind intent is made explicit with setPackage, which Android requires for binding a
        // service from another app.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous, so mService stays null until onServiceConnected fires. A
        // package tapped before that point fails isBillingSupported.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // The user identity is captured once here. A login change while the fragment lives is not
        // reflected in target.
        target = new StringBuilder().append("username:").append(encryptedPreferences.getString("userName", ""))
                .append("|")
                .append("userid:").append(encryptedPreferences.getString("userId", ""))
                .toString();

        // Lets a broadcast result reach processPaymentResult by the same path onActivityResult
        // uses.
        GooglePaymentResultCallback googlePaymentResultCallback = new GooglePaymentResultCallback() {
            @Override
            public void onReceiveResultData(Intent data) {
                Log.e("call_back", "yes");
                processPaymentResult(data);
            }
        };

        googlePaymentResultReceiver = new GooglePaymentResultReceiver(googlePaymentResultCallback);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GOOGLE_PAYMENT_RESULT_ACTION);

        // Registered with LocalBroadcastManager, so only in-process broadcasts reach it.
        // onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(googlePaymentResultReceiver, intentFilter);
    }

    @Override
    public void loadData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_lorvania_fragment_google_payment, container, false);
        ButterKnife.bind(this, mParent);

        btnClose = (ImageButton) ButterKnife.findById(mParent, R.id.com_lorvania_btn_close);
        btnHelp = (ImageButton) ButterKnife.findById(mParent, R.id.com_lorvania_btn_help);
        ivLogo = (ImageView) ButterKnife.findById(mParent, R.id.com_lorvania_logo);
        packagesItem = (GridView) ButterKnife.findById(mParent, R.id.packagesItem);

        // The logo is hidden in both orientations; only the column count differs, 3 in landscape
        // and 2 in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ivLogo.setVisibility(View.GONE);
            packagesItem.setNumColumns(3);
        } else {
            ivLogo.setVisibility(View.GONE);
            packagesItem.setNumColumns(2);
        }

        btnHelp.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        // The request starts on every view creation, and its callback writes to packagesItem, so
        // the grid must already be bound at this point.
        clientGetPaymentConfig();
        return mParent;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.com_lorvania_btn_close) {
            // The host is told the payment view is closing before the activity finishes.
            if (LorvaniaSDK.getInstance().sdkCallback != null) {
                LorvaniaSDK.getInstance().sdkCallback.onClosePaymentView();
            }
            getActivity().finish();
        } else if (id == R.id.com_lorvania_btn_help) {
            showHelp();
        }
    }

    private void showHelp() {
        // Bottom sheet of support actions, all read from preferenceHelper: a dialer for the
        // support phone, or a custom tab for the website, social pages and password reset.
        new BottomSheet.Builder(getActivity()).title("GMOGameSDK 5.0.12").sheet(R.menu.menu_support).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                if (which == R.id.com_lorvania_action_call) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only fills in the dialer and places no call, so no call
                    // permission is needed.
                    intent.setData(Uri.parse("tel:" + preferenceHelper.getSupportPhone()));
                    startActivity(intent);
                } else if (which == R.id.com_lorvania_action_website) {
                    CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportWebsite()),
                            mCustomTabsFallback);
                } else if (which == R.id.com_lorvania_action_fbgroup) {
                    CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportFbGroup()),
                            mCustomTabsFallback);
                } else if (which == R.id.com_lorvania_action_fan_page) {
                    CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportFanpage()),
                            mCustomTabsFallback);
                } else if (which == R.id.com_lorvania_action_messager) {
                    CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportMessenger()),
                            mCustomTabsFallback);
                } else if (which == R.id.com_lorvania_action_forgot) {
                    CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportForgotPassword()),
                            mCustomTabsFallback);
                }
            }
        }).show();
    }

    private void clientGetPaymentConfig() {
        // The grid is filled only when errorCode is 0, data is non-empty and the decrypted JSON
        // has "packages". A nonzero code or empty data leaves the grid empty with no message,
        // while a missing body or bad JSON shows an error toast.
        networkOperator.clientGetPaymentConfig(new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject jsonEncryptObject = JsonUtil.getResponseData(response);
                if (null != jsonEncryptObject) {
                    try {
                        int errorCode = jsonEncryptObject.getInt("errorCode");
                        if (errorCode == 0) {
                            String data = jsonEncryptObject.getString("data");
                            if (!TextUtils.isEmpty(data)) {
                                String decrypt_data = Util.getDecryptData("OGZlZjM1MDU5MzI3NjkwNGIyM2U0ODU0ZTgwZWYyMDM=", data);
                                // The decrypted text must be a JSON object. A JSONException here
                                // is caught below and shown as a generic error.
                                JSONObject jsonObject = new JSONObject(decrypt_data);
                                if (jsonObject.has("packages")) {
                                    packagesList = JsonUtil.parsePackages(jsonObject, packageID);
                                    packagesItem.setAdapter(new PackagesGridAdapter(mContext, packagesList, picasso));
                                    // The click listener is attached together with the adapter, so
                                    // taps are only possible after packages have loaded.
                                    packagesItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                            // Billing support is checked before the progress
                                            // dialog appears, so an unsupported device gets a
                                            // message and no spinner.
                                            if (!isBillingSupported()) {
                                                BillingHelper.displayMessage(mContext, getString(R.string.in_app_support));
                                                return;
                                            }
                                            // The dialog stays up until processPaymentResult or a
                                            // null buy intent dismisses it.
                                            if (progressDialog != null && !progressDialog.isShowing()) {
                                                progressDialog.show();
                                            }
                                            Log.e("payment_1_touch_package","yes");
                                            // The position indexes packagesList, the same list the
                                            // adapter shows, and the package id is used as the
                                            // Play SKU.
                                            purchaseItem(packagesList.get(position).getPackageId());
                                        }
                                    });
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_error));
                    }
                } else {
                    ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_error));
                }

            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_network_error));
            }
        });
    }

    /**
     * Keeps mService in step with the binding: set to the billing proxy on connect and cleared on
     * disconnect.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };


    /**
     * Asks the billing service for a buy intent and launches Play's purchase UI. The launch goes
     * through the activity, so Play's result is delivered to the activity's onActivityResult.
     */
    private void purchaseItem(String sku) {
        Log.e("payment_2_purchase_item","load_method");
        if (mService == null) {
            Log.e(TAG, "Service is not binded");
            Toast.makeText(mContext, "Service is not binded", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Log.e("payment_3_purchase_item","create_buyintent");
            // Uses billing API version 3, item type "inapp" and an empty developer payload. The
            // returned bundle holds the pending intent under "BUY_INTENT".
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                Log.e("payment_4_purchase_item","create_start_result");
                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                        REQUEST_GOOGLE_PAYMENT,
                        new Intent(),
                        0,
                        0,
                        0);

            } else {
                // Without a pending intent no purchase screen opens, so the spinner from the tap
                // is dismissed here.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Log.e(TAG, "PendingIntent = null");
                Toast.makeText(mContext, "BuyIntent is nil", Toast.LENGTH_SHORT).show();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }


    /**
     * Consumes the purchased item by its purchase token so the same SKU can be bought again. The
     * remote call runs on an AsyncTask because it blocks, and the returned code is not used.
     */
    private void consumeItem(final String responseData) {
        Log.e("payment_12_consume","end");
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Integer in) {
                super.onPostExecute(in);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Stays 0 if consumePurchase throws RemoteException.
                int response = 0;
                try {
                    response = mService.consumePurchase(3, mContext.getPackageName(), Util.getPurchaseToken(responseData));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return response;
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("payment_5_activity","on_activity_result");
        Log.e("", "GooglePayment: requestCode:" + requestCode + ",resultCode:" + resultCode + ",data is null?" + (null == data));
        // Any other request code or non-OK result shows a toast and finishes the activity, and a
        // user cancel takes this path too.
        if (requestCode == REQUEST_GOOGLE_PAYMENT && resultCode == Activity.RESULT_OK) {
            Log.e("payment_6_activity","on_activity_result_ok");
            processPaymentResult(data);
        }else {
            Log.e(TAG, "Make google payment fail");
            Toast.makeText(mContext, "Make google payment fail", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * A response code of 0 stores the purchase data, sends it to the server for confirmation and
     * consumes it. Any other code shows BillingHelper's message for that code and finishes the
     * activity.
     */
    private void processPaymentResult(Intent data) {
        Log.e("payment_7_pay_result","process_payment_result");
        int responseCode = getResponseCodeFromIntent(data);
        if (responseCode == 0) {
            Log.e("payment_8_pay_result","payment_success");
            responseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            signature = data.getStringExtra("INAPP_DATA_SIGNATURE");


            // The dialog was shown without text when the package was tapped. Dismissing it and
            // showing it again puts "Loading..." on screen during server confirmation.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setMessage("Loading...");
                progressDialog.show();
            }
            Log.e("payment_9_pay_result","start_confirm_payment");
            Log.e("payment_9b_pay_state",state);
            requestConfirmPayment(responseData, signature, state, target);
            // Consumption starts right away, without waiting for the server's confirm response.
            consumeItem(responseData);
        } else {
            BillingHelper.showResponseCode(mContext, responseCode);
            getActivity().finish();
        }
    }

    /**
     * Saves the receipt to the local database once per signature. The lookup expects getLogReceipt
     * to return an object with a non-null signature even when no row matches, and a new row with
     * the current timestamp is created only when the stored signature differs.
     */
    private void logGGPM(String responseData, String state, String target, String signature) {


        String checkDB = db.getLogReceipt(signature).getSignature();
        if (!checkDB.equals(signature)) {
            int timeStamp = Util.getTimeStamp();
            logReceipt = new LogReceipt(responseData, state, target, signature, Integer.toString(timeStamp));
            db.createLogReceipt(logReceipt);
        }


    }


    /**
     * Returns true only when the billing service is connected and reports 0 for in-app items. The
     * response starts at 1, so a null service or a RemoteException also counts as unsupported.
     */
    public boolean isBillingSupported() {
        int response = 1;
        try {
            // Until Play's billing service has connected, billing counts as unsupported.
            if (mService != null) {
                response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (response > 0) {
            return false;
        }
        return true;
    }

    /**
     * Sends the receipt, signature, state and target to the server. On errorCode 0 it logs the
     * receipt remotely and shows the server's message with an OK button. A nonzero code, missing
     * body or network failure stores the receipt locally through logGGPM and shows a toast.
     */
    private void requestConfirmPayment(final String receipt, final String signature, final String state, final String target) {
        networkOperator.confirmPayment(receipt, signature, state, target, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (null != jsonObject) {
                    try {
                        int errorCode = jsonObject.getInt("errorCode");
                        if (errorCode == 0) {

                            // Runs alongside the success dialog; any failure of this call only
                            // shows a toast.
                            logReceiptConfirm(receipt, state, target, signature);
                            String message = jsonObject.getString("message");
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            try {
                                                // The receipt is Play's purchase JSON. Its
                                                // packageName, productId, purchaseTime and
                                                // purchaseState fields fill the result passed to the
                                                // host.
                                                JSONObject ggPaymentObj = new JSONObject(receipt);
                                                GMOPaymentResult lorvaniaPaymentResult = new GMOPaymentResult();
                                                lorvaniaPaymentResult.setPackageName(ggPaymentObj.getString("packageName"));
                                                lorvaniaPaymentResult.setProductId(ggPaymentObj.getString("productId"));
                                                lorvaniaPaymentResult.setPurchaseTime(ggPaymentObj.getLong("purchaseTime"));
                                                lorvaniaPaymentResult.setPurchaseState(ggPaymentObj.getInt("purchaseState"));
                                                if (LorvaniaSDK.getInstance().sdkCallback != null) {
                                                    LorvaniaSDK.getInstance().sdkCallback.onPaymentSuccess(lorvaniaPaymentResult, ggPaymentObj.getString("productId"));
                                                    LorvaniaSDK.getInstance().sdkCallback.onClosePaymentView();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // The activity finishes even if the receipt fails to
                                            // parse, though in that case the host gets no success
                                            // callback.
                                            getActivity().finish();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            // Not cancelable, so OK is the only way to close the dialog, and
                            // pressing it is what triggers the callbacks and finish.
                            builder.setCancelable(false);
                            builder.setMessage(message).setPositiveButton("OK", dialogClickListener).show();
                        } else {
                            // The receipt is kept locally whenever the server does not confirm it.
                            logGGPM(receipt, state, target, signature);
                            ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_error));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_error));
                    }
                } else {
                    logGGPM(receipt, state, target, signature);
                    ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_error));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                // The spinner shown in processPaymentResult is closed before the receipt is
                // logged.
                progressDialog.dismiss();
                logGGPM(receipt, state, target, signature);
                ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_network_error));
            }
        });
    }

    /**
     * Reports a confirmed receipt to the server's log endpoint. A nonzero errorCode, missing body
     * or network failure shows a toast and changes nothing else.
     */
    private void logReceiptConfirm(String receipt, String state, String target, String signature) {

        networkOperator.logReceiptConfirm(receipt, state, target, signature, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (null != jsonObject) {
                    try {
                        int errorCode = jsonObject.getInt("errorCode");
                        if (errorCode != 0) {
                            ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_error));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_error));
                    }
                } else {
                    ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_error));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_lorvania_network_error));
            }
        });


    }


    /**
     * get response code from Google Payment intent
     */
    private int getResponseCodeFromIntent(Intent intent) {
        // Needs the intent to have extras. An Integer is returned as is; a Long is narrowed by a
        // cast, so 7L becomes 7. Any other type throws a RuntimeException.
        Object responseCode = intent.getExtras().get("RESPONSE_CODE");
        if (responseCode == null) {
            Log.e("IAB", "Intent with no response code, assuming OK (known issue)");
            return 0;
        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else {
            Log.e("IAB", "Unexpected type for intent response code.");
            Log.e("IAB", responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
        }
    }

    /**
     * Forwards matching local broadcasts to the callback given at construction, which
     * initVariables sets to processPaymentResult.
     */
    private class GooglePaymentResultReceiver extends BroadcastReceiver {
        private GooglePaymentResultCallback googlePaymentResultCallback;

        public GooglePaymentResultReceiver(GooglePaymentResultCallback googlePaymentResultCallback) {
            this.googlePaymentResultCallback = googlePaymentResultCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter already limits it, so a null
            // intent or a different action is ignored.
            if (null != intent && null != intent.getAction() && intent.getAction().equals(GOOGLE_PAYMENT_RESULT_ACTION)) {
                if (null != googlePaymentResultCallback) {
                    googlePaymentResultCallback.onReceiveResultData(intent);
                }
            }
        }
    }

    /**
     * Lets the receiver hand result intents back to the fragment without referring to
     * processPaymentResult directly.
     */
    private interface GooglePaymentResultCallback {
        void onReceiveResultData(Intent intent);
    }

    /**
     * Undoes what initVariables set up: unbinds the billing service and unregisters the local
     * receiver, ignoring any exception from unregistering.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mServiceConn != null) {
            // mServiceConn is set when the field is declared, so this check always passes and the
            // unbind expects bindService to have run in initVariables.
            mContext.unbindService(mServiceConn);
        }

        if (googlePaymentResultReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(googlePaymentResultReceiver);
                Log.i("", "Google Payment unregister receiver.");
            } catch (Exception e) {
            }
        }
    }
}
