/*
 * Stand-in for the unserved custom-tabs client helper (README): opens a link in a custom tab when
 * a browser on the device offers the custom tabs service, else hands it to the fallback.
 */
package org.chromium.customtabsclient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;

import java.util.List;

public class CustomTabsActivityHelper {

    public interface CustomTabsFallback {
        void openUri(Activity activity, Uri uri);
    }

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri,
                                     CustomTabsFallback fallback) {
        List<ResolveInfo> browsers = activity.getPackageManager().queryIntentServices(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0);
        if (browsers == null || browsers.isEmpty()) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
            return;
        }
        // Takes the first package that offers the service, where the library's helper prefers the
        // device's default browser among them.
        customTabsIntent.intent.setPackage(browsers.get(0).serviceInfo.packageName);
        customTabsIntent.launchUrl(activity, uri);
    }
}
