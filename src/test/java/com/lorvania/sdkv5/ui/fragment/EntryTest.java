/*
 * Tests the Entry screen and its Login and Register tabs, from SDK start-up through to the game's
 * login callback. Each test opens the screen from the Intent that configureAndWaitForScreen
 * returns. It fills the form fields with the shared type helper and taps the form's button. It
 * then waits on the recorded callback or a toast and checks the session saved in preferences. To
 * reach Entry again while the server still knows an account, some tests clear isLogin after
 * signing in.
 */
package com.lorvania.sdkv5.ui.fragment;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorvania.sdkv5.LorvaniaSDK;
import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.SdkTestSupport;
import com.lorvania.sdkv5.ui.BaseActivity;
import com.lorvania.sdkv5.widget.SatelliteMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Entry screen with its Login and Register tabs, from start-up to the game's onLoginSuccess. */
public class EntryTest extends SdkTestSupport {

    /**
     * Fills all three register fields before tapping, so each call fully replaces what the
     * previous case typed.
     */
    private void register(RegisterFragment form, String name, String password, String email) {
        type(form, R.id.com_lorvania_edit_username, name);
        type(form, R.id.com_lorvania_editPassword, password);
        type(form, R.id.com_lorvania_edit_email, email);
        form.getView().findViewById(R.id.com_lorvania_btn_register).performClick();
    }

    @Test
    public void entryShowsLoginAndRegisterTabsAndCloses() throws Exception {
        BaseActivity entry = open(configureAndWaitForScreen());

        TabLayout tabs = entry.findViewById(R.id.com_lorvania_tabs);
        // Login is the first tab and is selected when the screen opens.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Login", tabs.getTabAt(0).getText());
        assertEquals(0, tabs.getSelectedTabPosition());
        entry.findViewById(R.id.com_lorvania_btnClose).performClick();
        assertTrue(entry.isFinishing());
    }

    @Test
    public void registerSignsInAndReachesTheGame() throws Exception {
        BaseActivity entry = open(configureAndWaitForScreen());

        register(fragment(entry, RegisterFragment.class), "newplayer", "secret1", "new@example.com");
        // Registration goes to the server and then signs in, so the test waits for the game's
        // login callback.
        waitUntil(() -> callback.login != null);

        assertEquals("newplayer", callback.login.getUserName());
        assertEquals("login_appota", callback.login.getLoginType());
        assertTrue(entry.isFinishing());
        // The session is saved in preferences, with the same access token the game received.
        assertTrue(preferences().getBoolean("isLogin", false));
        assertEquals(callback.login.getAccessToken(), preferences().getString("accessToken", ""));
        ViewGroup content = game.findViewById(android.R.id.content);
        // After half a second of idle the SDK button has been added as the game's last content
        // child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof SatelliteMenu);

        // With a session in place, showLogin reports to the game again, raising the count to two,
        // and starts no activity.
        LorvaniaSDK.getInstance().showLogin();
        assertEquals(2, callback.calls.size());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void registerRejectsATakenUserName() throws Exception {
        signIn("takenname", "secret1");

        // Clearing isLogin makes start-up show Entry again while the server still holds the
        // account.
        preferences().edit().putBoolean("isLogin", false).apply();
        BaseActivity again = open(configureAndWaitForScreen());
        register(fragment(again, RegisterFragment.class), "takenname", "secret2", "b@example.com");
        // The server rejects the duplicate name with its own message, and the screen stays open.
        waitUntil(() -> "User name already exists".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void loginChecksThePasswordThenSignsIn() throws Exception {
        signIn("loginplayer", "secret1");
        // Clearing the recorded login lets the check after the wrong password show that no login
        // reached the game.
        callback.login = null;
        preferences().edit().putBoolean("isLogin", false).apply();

        BaseActivity again = open(configureAndWaitForScreen());
        LoginFragment login = fragment(again, LoginFragment.class);
        type(login, R.id.com_lorvania_edit_username, "loginplayer");
        type(login, R.id.com_lorvania_editPassword, "wrong12");
        login.getView().findViewById(R.id.com_lorvania_btn_login).performClick();
        // A wrong password is rejected by the server, and no login callback follows.
        waitUntil(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(callback.login);

        type(login, R.id.com_lorvania_editPassword, "secret1");
        login.getView().findViewById(R.id.com_lorvania_btn_login).performClick();
        waitUntil(() -> callback.login != null);
        assertEquals("loginplayer", callback.login.getUserName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void registerFieldRules() throws Exception {
        BaseActivity entry = open(configureAndWaitForScreen());
        RegisterFragment form = fragment(entry, RegisterFragment.class);

        // Each row is a user name, a password, an email, the id name of the field expected to
        // carry the error, and the string name of that error. For example, "abc" is too short for
        // a user name and the 17-character name is too long, and both give username_characters.
        String[][] cases = {
                {"abc", "secret1", "r@example.com", "com_lorvania_edit_username", "username_characters"},
                {"seventeenchars_xx", "secret1", "r@example.com", "com_lorvania_edit_username", "username_characters"},
                {"ruleplayer", "abc", "r@example.com", "com_lorvania_editPassword", "password_characters"},
                {"ruleplayer", "pass word", "r@example.com", "com_lorvania_editPassword", "password_contain_white_space"},
                {"ruleplayer", "secret1", "", "com_lorvania_edit_email", "email_empty"},
                {"ruleplayer", "secret1", "not-an-email", "com_lorvania_edit_email", "email_invalid"},
        };
        for (String[] c : cases) {
            register(form, c[0], c[1], c[2]);
            // Turns the id and string names into resource ids at run time; getIdentifier returns 0
            // for a name it does not find.
            int field = entry.getResources().getIdentifier(c[3], "id", entry.getPackageName());
            int message = entry.getResources().getIdentifier(c[4], "string", entry.getPackageName());
            EditText edit = form.getView().findViewById(field);
            // The failure message names the inputs of the case that failed.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], entry.getString(message), String.valueOf(edit.getError()));
            // Clears the error so that the next case's check reads only its own error.
            edit.setError(null);
        }
        // Hands control to waitUntil with a condition that already holds before the final checks
        // are made.
        waitUntil(() -> true);
        assertFalse(entry.isFinishing());
        // No case got past the field checks, so the game received no callback at all.
        assertTrue(callback.calls.isEmpty());
    }
}
