/*
 * Stand-in for the unserved custom-tabs helper fragment (README): a headless fragment attached to
 * the screen that opens links, and open(), which opens a link in a custom tab or the fallback.
 */
package me.zhanghai.android.customtabshelper;

import android.app.Activity;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.chromium.customtabsclient.CustomTabsActivityHelper;

/**
 * Holds no connection to the custom tabs service, unlike the library's fragment, which binds to it
 * while started.
 */
public class CustomTabsHelperFragment extends Fragment {
    private static final String TAG = CustomTabsHelperFragment.class.getName();

    public static CustomTabsHelperFragment attachTo(Fragment fragment) {
        FragmentManager manager = fragment.getChildFragmentManager();
        CustomTabsHelperFragment helper = (CustomTabsHelperFragment) manager.findFragmentByTag(TAG);
        if (helper == null) {
            helper = new CustomTabsHelperFragment();
            manager.beginTransaction().add(helper, TAG).commit();
        }
        return helper;
    }

    public static void open(Activity activity, CustomTabsIntent customTabsIntent, Uri uri,
                            CustomTabsActivityHelper.CustomTabsFallback fallback) {
        CustomTabsActivityHelper.openCustomTab(activity, customTabsIntent, uri, fallback);
    }
}
