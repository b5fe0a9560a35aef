/*
 * Tests the alert screens that BaseActivity opens by the "Alert" and "AlertWebview" fragment
 * names. Each screen is fed a JSON payload in the Intent. The tests check how the native alert
 * lays out its title, text and OK and Cancel buttons. They also check the close broadcast and the
 * link a button opens, and show that the web alert loads its URL and keeps followed links inside
 * its WebView.
 */
package com.lorvania.sdkv5.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.SdkTestSupport;
import com.lorvania.sdkv5.ui.BaseActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The native alert and the web alert, opened by BaseActivity's fragment names. */
public class AlertTest extends SdkTestSupport {

    /**
     * The actionType extra is echoed back in the close broadcast, which is what the cancel test
     * reads.
     */
    private static BaseActivity alert(String fragment, String json) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment", fragment)
                .putExtra("jsonStringData", json)
                .putExtra("actionType", "maintenance");
        return open(intent);
    }

    /**
     * Builds the native payload around a given button object; the url key is left out entirely
     * when url is null. For example, a button of {"ok":1} with no url ends in "button":{"ok":1}}}.
     */
    private static String nativeAlert(String button, String url) {
        return "{\"native\":{\"title\":\"Maintenance\",\"content\":\"Back soon\",\"button\":" + button
                + (url == null ? "" : ",\"url\":\"" + url + "\"") + "}}";
    }

    @Test
    public void nativeAlertCancelSendsCloseBroadcast() {
        BaseActivity activity = alert("Alert", nativeAlert("{\"ok\":1,\"cancel\":1}", null));
        assertEquals("Maintenance", ((TextView) activity.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Back soon", ((TextView) activity.findViewById(R.id.tvAlertNativeContent)).getText().toString());

        activity.findViewById(R.id.dialogButtonCancel).performClick();

        assertTrue(activity.isFinishing());
        // Robolectric records every broadcast sent through the application, and the close
        // broadcast is the last one sent.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent close = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.lorvania.sdk.close", close.getAction());
        assertEquals("maintenance", close.getStringExtra("actionType"));
    }

    @Test
    public void webAlertLoadsItsUrlAndKeepsLinks() {
        BaseActivity activity = alert("AlertWebview", "{\"webview\":{\"url\":\"https://news.example/alert\"}}");
        WebView webView = activity.findViewById(R.id.alertWebView);

        assertEquals("https://news.example/alert", shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.com_lorvania_alert_title),
                ((TextView) activity.findViewById(R.id.alertTitle)).getText().toString());
        // Returning true means the WebView client has handled the link itself, and it does so by
        // loading the link into the same WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://news.example/more"));
        assertEquals("https://news.example/more", shadowOf(webView).getLastLoadedUrl());
        activity.findViewById(R.id.com_lorvania_btnClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nativeAlertButtonRules() {
        // With ok 1 and cancel 0, only OK is shown, and because a url is present, OK opens it with
        // a view Intent before finishing.
        BaseActivity okOnly = alert("Alert", nativeAlert("{\"ok\":1,\"cancel\":0}", "https://news.example/update"));
        assertEquals(View.VISIBLE, okOnly.findViewById(R.id.dialogButtonOK).getVisibility());
        assertEquals(View.GONE, okOnly.findViewById(R.id.dialogButtonCancel).getVisibility());
        okOnly.findViewById(R.id.dialogButtonOK).performClick();
        Intent view = shadowOf(okOnly).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/update", view.getDataString());
        assertTrue(okOnly.isFinishing());

        // A missing cancel key hides Cancel the same way a 0 does, and OK without a url just
        // finishes.
        BaseActivity okWithoutUrl = alert("Alert", nativeAlert("{\"ok\":1}", null));
        assertEquals(View.GONE, okWithoutUrl.findViewById(R.id.dialogButtonCancel).getVisibility());
        okWithoutUrl.findViewById(R.id.dialogButtonOK).performClick();
        assertNull(shadowOf(okWithoutUrl).getNextStartedActivity());
        assertTrue(okWithoutUrl.isFinishing());

        // ok 0 hides OK, and here a cancel of 2 hides Cancel too.
        BaseActivity none = alert("Alert", nativeAlert("{\"ok\":0,\"cancel\":2}", null));
        assertEquals(View.GONE, none.findViewById(R.id.dialogButtonOK).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.dialogButtonCancel).getVisibility());

        // An empty payload hides the text and the button row, and tapping the hidden OK neither
        // opens nor finishes anything.
        BaseActivity empty = alert("Alert", "");
        assertEquals(View.GONE, empty.findViewById(R.id.tvAlertNativeContent).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.dialogButton).getVisibility());
        empty.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(empty.isFinishing());

        // With checkActivities on, starting an Intent that no installed activity can handle throws
        // ActivityNotFoundException, and the alert must still finish after OK.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        BaseActivity noApp = alert("Alert", nativeAlert("{\"ok\":1}", "market://details?id=game.example"));
        noApp.findViewById(R.id.dialogButtonOK).performClick();
        assertTrue(noApp.isFinishing());
    }
}
