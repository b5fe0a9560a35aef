/*
 * Single host activity for the SDK's screens. onCreate maps the intent's "fragment" extra, plus
 * that screen's own extras, to a new fragment in the container. onActivityResult routes Google
 * Play purchase results back to the payment screen, and any other request code is left to the
 * superclass.
 */
package com.lorvania.sdkv5.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.ui.fragment.AlertFragment;
import com.lorvania.sdkv5.ui.fragment.AlertWebviewFragment;
import com.lorvania.sdkv5.ui.fragment.EntryFragment;
import com.lorvania.sdkv5.ui.fragment.GooglePaymentFragment;
import com.lorvania.sdkv5.ui.fragment.UserAboutFragment;
import com.lorvania.sdkv5.ui.fragment.UserInfoFragment;

/**
 * Hosts one SDK screen, chosen by the intent's "fragment" extra.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_lorvania_activity_base);
        // On recreation the fragment manager restores the existing fragment itself; adding another
        // here would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment(getIntent());
            // An unknown or missing "fragment" extra leaves nothing to show, so the activity
            // closes at once.
            if (fragment == null) {
                finish();
                return;
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.com_lorvania_container, fragment)
                    .commit();
        }
    }

    private static Fragment createFragment(Intent intent) {
        // Names are matched exactly and case-sensitively. Each branch reads only the extras its
        // fragment needs, getting 0, false or null when an extra is absent.
        String name = intent.getStringExtra("fragment");
        if ("Entry".equals(name)) {
            return EntryFragment.NewInstance(intent.getIntExtra("viewPagerCurentItem", 0));
        }
        if ("UserInfo".equals(name)) {
            return UserInfoFragment.NewInstance(intent.getBooleanExtra("isForceUpdate", false));
        }
        if ("UserAbout".equals(name)) {
            return new UserAboutFragment();
        }
        if ("GooglePayment".equals(name)) {
            return GooglePaymentFragment.NewInstance(intent.getStringExtra("packageID"));
        }
        if ("Alert".equals(name)) {
            return AlertFragment.NewInstance(intent.getStringExtra("jsonStringData"), intent.getStringExtra("actionType"));
        }
        if ("AlertWebview".equals(name)) {
            return AlertWebviewFragment.NewInstance(intent.getStringExtra("jsonStringData"), intent.getStringExtra("actionType"));
        }
        return null;
    }

    /**
     * Google Play's purchase result goes back to the payment screen: a paid one through its
     * receiver, any other to its onActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT) {
            return;
        }
        if (resultCode == RESULT_OK && data != null) {
            // new Intent(data) copies the purchase data and its extras, and the action is replaced
            // so the payment screen's local receiver can match it. Local broadcasts stay inside
            // this app.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(data).setAction(GooglePaymentFragment.GOOGLE_PAYMENT_RESULT_ACTION));
        } else {
            // Cancelled or empty results go straight to whatever fragment is in the container;
            // nothing happens if the container is empty.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.com_lorvania_container);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
