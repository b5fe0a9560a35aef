/*
 * Robolectric tests of BrowserActivity. The float menu written into the server config before each
 * test becomes the drawer. Each test opens the browser after the SDK has started, then drives it
 * through its WebViewClient, drawer list, back key, options menu and "Android" JavaScript object.
 * Each then checks what loads, what the game's callback receives and what is stored.
 */
package com.lorvania.sdkv5.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorvania.sdkv5.LorvaniaSDK;
import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.SdkTestSupport;
import com.lorvania.sdkv5.commons.Util;
import com.lorvania.sdkv5.model.DrawerItem;
import com.lorvania.sdkv5.network.NetworkOperator;
import com.lorvania.sdkv5.network.WebAppInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browser screen: page, drawer menu, JavaScript bridge, single sign-on, phone number. */
public class BrowserTest extends SdkTestSupport {

    @Before
    public void setUpFloatMenu() throws Exception {
        // Three items of types nw, ng and na; the token test shows that ng links get a payment
        // token for platform "android" and na links one with an empty platform.
        server.config.put("floatMenu", new JSONObject().put("listFunction", new JSONArray()
                .put(item("News", "https://portal.example/news", "nw"))
                .put(item("Top up", "https://pay.example/topup", "ng"))
                .put(item("Top up web", "https://pay.example/web", "na"))).toString());
    }

    @After
    public void removeFloatMenu() {
        // The server is shared with other test classes, so the menu is removed again.
        server.config.remove("floatMenu");
    }

    private static JSONObject item(String title, String link, String type) throws Exception {
        // Every item gets the same category and status, so only title, link and type differ
        // between them.
        return new JSONObject().put("title", title).put("link", link).put("type", type)
                .put("category", "main").put("status", "on");
    }

    private static BrowserActivity browser() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("title", "Portal").putExtra("url", "https://portal.example/home");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return browser;
    }

    private static void navigate(BrowserActivity browser, String url) {
        WebView webView = browser.findViewById(R.id.webView1);
        // Calls the client's override hook directly, as WebView would for a link the page follows,
        // without loading anything.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static void confirmLogout() {
        // The latest dialog is taken to be the logout confirmation, and its positive button
        // confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageAndDrawerFromStoredConfig() throws Exception {
        // Start-up fetches the config that holds the float menu, and the browser builds its drawer
        // from it.
        configureAndWaitForScreen();
        BrowserActivity browser = browser();
        WebView webView = browser.findViewById(R.id.webView1);
        assertEquals("https://portal.example/home", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Portal", browser.getSupportActionBar().getTitle());

        ListView drawer = browser.findViewById(R.id.left_drawer);
        // The three configured items plus one added at the end, the logout item checked in the
        // next test.
        assertEquals(4, drawer.getAdapter().getCount());
        drawer.performItemClick(null, 0, 0);
        assertEquals("https://portal.example/news", shadowOf(webView).getLastLoadedUrl());
        assertEquals("News", browser.getSupportActionBar().getTitle());

        // Back goes back in the page history while there is history, and closes the browser once
        // canGoBack is false.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(browser.isFinishing());

        BrowserActivity closed = browser();
        shadowOf(closed).clickMenuItem(R.id.browser_menu_close);
        assertTrue(closed.isFinishing());
    }

    @Test
    public void drawerTokenLinksAndLogoutItem() throws Exception {
        saveSession("drawerplayer");
        LorvaniaSDK.getInstance().configure(game, callback);
        waitUntil(() -> callback.login != null);
        BrowserActivity browser = browser();
        ListView drawer = browser.findViewById(R.id.left_drawer);

        NetworkOperator tokens = NetworkOperator.getInstance();
        assertEquals("https://portal.example/news", ((DrawerItem) drawer.getAdapter().getItem(0)).getLink());
        // The advertising id is empty because setUpHost makes the id service unbindable. The token
        // is appended to each link as a query parameter.
        assertEquals("https://pay.example/topup?token=" + tokens.generateTokenPayment("", "android"),
                ((DrawerItem) drawer.getAdapter().getItem(1)).getLink());
        assertEquals("https://pay.example/web?token=" + tokens.generateTokenPayment("", ""),
                ((DrawerItem) drawer.getAdapter().getItem(2)).getLink());

        DrawerItem logout = (DrawerItem) drawer.getAdapter().getItem(3);
        assertEquals("lo", logout.getType());
        drawer.performItemClick(null, 3, 3);
        // Confirming logout clears isLogin and finishes the browser. The default of true in the
        // getBoolean check below means a missing key also fails.
        confirmLogout();
        assertTrue(browser.isFinishing());
        assertFalse(preferences().getBoolean("isLogin", true));
    }

    @Test
    public void bridgeLogoutPostsTheEvent() throws Exception {
        saveSession("bridgeplayer");
        LorvaniaSDK.getInstance().configure(game, callback);
        waitUntil(() -> callback.login != null);
        BrowserActivity browser = browser();
        WebView webView = browser.findViewById(R.id.webView1);

        ((WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).onLogout();
        confirmLogout();

        assertTrue(browser.isFinishing());
        assertFalse(preferences().getBoolean("isLogin", true));
    }

    @Test
    public void singleSignOnEndsInTheGamesOnLoginSuccess() throws Exception {
        signIn("ssoplayer", "secret1");
        // The server issues a request token for the signed-in player's access token, and the
        // browser must turn it back into a session.
        String requestToken = server.issueRequestToken(preferences().getString("accessToken", ""));
        // Reset so the wait below sees only the login that single sign-on reports.
        callback.login = null;
        BrowserActivity browser = browser();

        navigate(browser, "https://sso.example/callback?request_token=" + requestToken);
        waitUntil(() -> callback.login != null);

        assertEquals("ssoplayer", callback.login.getUserName());
        // The access token reported to the game is also the one stored afterwards.
        assertEquals(callback.login.getAccessToken(), preferences().getString("accessToken", ""));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void signedPhoneNumberReachesTheGame() throws Exception {
        configureAndWaitForScreen();
        // Phone links use the "fb" scheme built from the app's Facebook app id.
        String scheme = "fb" + Util.getFacebookAppId(RuntimeEnvironment.getApplication());

        BrowserActivity wrong = browser();
        // A signature over the number alone does not match, so the browser only closes and the
        // game is told nothing.
        navigate(wrong, scheme + "://phone?gmoSDKPhone=0901234567&gmoSDKSign=" + Util.SHA1("0901234567"));
        assertTrue(wrong.isFinishing());
        assertTrue(callback.calls.isEmpty());

        BrowserActivity unsigned = browser();
        navigate(unsigned, scheme + "://phone?gmoSDKPhone=0901234567");
        assertTrue(unsigned.isFinishing());
        assertTrue(callback.calls.isEmpty());

        BrowserActivity signed = browser();
        // Only the SHA-1 of the number followed by the string appended here is accepted, and only
        // then does the number reach onUpdatePhoneNumber.
        navigate(signed, scheme + "://phone?gmoSDKPhone=0901234567&gmoSDKSign=" + Util.SHA1("0901234567" + "YOUR_SIGN_SALT"));
        assertEquals("0901234567", callback.phone);
        assertTrue(signed.isFinishing());
    }
}
