/*
 * Robolectric tests of SDK start-up against the shared local server. Each test drives the
 * LorvaniaSDK singleton from the game activity made in SdkTestSupport. It then checks which screen
 * opens, what the recording callback receives and what the server saw. Idling the main looper lets
 * the enqueued HTTP answers arrive.
 */
package com.lorvania.sdkv5;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.lorvania.sdkv5.model.LorvaniaLoginResult;
import com.lorvania.sdkv5.ui.BaseActivity;
import com.lorvania.sdkv5.widget.SatelliteMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up (configure), showLogin, the SDK button and destroySDK. */
public class LorvaniaSDKTest extends SdkTestSupport {

    @Test
    public void startupWithoutSessionOpensEntry() throws Exception {
        Intent screen = configureAndWaitForScreen();

        assertEquals(BaseActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Entry", screen.getStringExtra("fragment"));
        // The load request carries an empty advertising id because setUpHost makes the
        // advertising-id service unbindable.
        assertEquals("load", server.lastAction);
        assertEquals("", server.lastAdsId);
    }

    @Test
    public void startupInAGameWithoutMetaDataUsesTheDefaultKey() throws Exception {
        // With the game's manifest meta-data removed, start-up must still reach the Entry screen.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = null;

        assertEquals("Entry", configureAndWaitForScreen().getStringExtra("fragment"));
    }

    @Test
    public void startupReportsSavedSessionAndAddsButton() throws Exception {
        saveSession("player07");
        LorvaniaSDK.getInstance().configure(game, callback);
        // A saved session skips the Entry screen and is reported to onLoginSuccess directly.
        waitUntil(() -> callback.login != null);

        assertEquals("player07", callback.login.getUserName());
        assertEquals(game.getPackageName(), callback.login.getPackageName());
        ViewGroup content = game.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // The SDK button is added only after a delay; 500 ms of main-looper time is enough for it
        // to appear as the content view's last child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(before + 1, content.getChildCount());

        SatelliteMenu button = (SatelliteMenu) content.getChildAt(before);
        button.findViewById(R.id.com_lorvania_satellite_main).performClick();
        // Item 1 starts no activity while item 2 opens the UserInfo screen. The main button is
        // tapped before each item because tapping an item closes the menu.
        button.findViewById(R.id.com_lorvania_satellite_item_1).performClick();
        assertNull(shadowOf(game).getNextStartedActivity());
        button.findViewById(R.id.com_lorvania_satellite_main).performClick();
        button.findViewById(R.id.com_lorvania_satellite_item_2).performClick();
        assertEquals("UserInfo", shadowOf(game).getNextStartedActivity().getStringExtra("fragment"));
    }

    @Test
    public void startupWithoutKeptSessionWipesItAndOpensEntry() throws Exception {
        saveSession("player07");
        // With keeping turned off, start-up ignores the saved session, reports nothing and clears
        // isLogin.
        LorvaniaSDK.getInstance().setKeepLoginSession(false);

        assertEquals("Entry", configureAndWaitForScreen().getStringExtra("fragment"));
        assertTrue(callback.calls.isEmpty());
        assertTrue(!preferences().getBoolean("isLogin", false));
    }

    @Test
    public void startupWithAutoDialogOffCallsInitSuccess() throws Exception {
        // With the dialog turned off, configure reports init success instead of opening a screen.
        LorvaniaSDK.getInstance().setAutoShowLoginDialog(false).configure(game, callback);
        waitUntil(() -> !callback.calls.isEmpty());

        assertEquals("init", callback.calls.get(0));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void errorConfigOrNetworkShowsErrorDialog() throws Exception {
        // A non-zero error_code in the config reply yields the generic error dialog, and going
        // offline yields the network-error dialog. Waiting for a different dialog object keeps the
        // second check from passing on the first dialog.
        server.config.put("error_code", 5);
        LorvaniaSDK.getInstance().configure(game, callback);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.com_lorvania_error), shadowOf(dialog).getMessage().toString());

        server.offline = true;
        LorvaniaSDK.getInstance().configure(game, callback);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals(game.getString(R.string.com_lorvania_network_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(callback.calls.isEmpty());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void showLoginReportsSessionOrOpensEntry() throws Exception {
        configureAndWaitForScreen();
        LorvaniaSDK.getInstance().showLogin();
        assertEquals("Entry", shadowOf(game).getNextStartedActivity().getStringExtra("fragment"));

        saveSession("player07");
        // Once a session is saved, showLogin reports it synchronously, without any looper idling,
        // and starts no screen.
        LorvaniaSDK.getInstance().showLogin();
        assertEquals("player07", callback.login.getUserName());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void destroySdkStopsLoginEvents() throws Exception {
        configureAndWaitForScreen();
        LorvaniaLoginResult result = new LorvaniaLoginResult();
        result.setPackageName(game.getPackageName());

        LorvaniaSDK.getInstance().destroySDK();
        // The result carries the game's package name and the LoginSuccess tag, so only the
        // teardown done by destroySDK keeps it from reaching the callback.
        org.simple.eventbus.EventBus.getDefault().post(result, "LoginSuccess");
        assertTrue(callback.calls.isEmpty());
    }
}
