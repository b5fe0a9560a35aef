/*
 * Tests the account screens that BaseActivity shows by fragment name, under Robolectric with the
 * tab host shadowed. Each test usually signs in first through the shared test support. It then
 * opens a screen, either from the SDK button over the game activity or from an Intent naming the
 * fragment. It drives clicks and waits with waitUntil for the server's replies to arrive. Finally
 * it checks views, toasts, preferences and the intents that were started. The game activity, the
 * test server, the recorded game callback and the preferences all come from SdkTestSupport and are
 * shared by every test here.
 */
package com.lorvania.sdkv5.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorvania.sdkv5.LorvaniaSDK;
import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.SdkTestSupport;
import com.lorvania.sdkv5.ui.BaseActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens: UserInfo from the SDK button, UserAbout with UserProfile, logout, help. */
@Config(shadows = {PlainTabHostShadow.class, PlainTabHostShadow.PlainTabSpecShadow.class})
public class AccountTest extends SdkTestSupport {

    /** The SDK button's item 2, as the player taps it after signing in. */
    private BaseActivity openUserInfoFromButton() throws Exception {
        // The SDK button is put into the game's content view, so it is looked up there rather than
        // in the decor view.
        ViewGroup content = game.findViewById(android.R.id.content);
        // Advances the main looper's clock by half a second, so work posted with a delay up to
        // that time has run before the button is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Relies on the SDK button being the last child added to the content view.
        View button = content.getChildAt(content.getChildCount() - 1);
        // The main button must be tapped first to open the menu; only then is item 2 there to tap.
        button.findViewById(R.id.com_lorvania_satellite_main).performClick();
        button.findViewById(R.id.com_lorvania_satellite_item_2).performClick();
        // Item 2 starts the UserInfo activity from the game activity, and open turns that recorded
        // Intent into a running BaseActivity.
        return open(shadowOf(game).getNextStartedActivity());
    }

    // BaseActivity picks which screen to show from the "fragment" extra, so this opens any screen
    // directly without going through the SDK button.
    private static BaseActivity openScreen(String fragment) {
        return open(new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class).putExtra("fragment", fragment));
    }

    // Throws ClassCastException if the id belongs to a view that is not a TextView.
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(BaseActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    // Idles two seconds so the sheet raised by the help button is showing before getLatestDialog
    // picks the most recent dialog.
    private static void tapSupportItem(int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView items = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Passes no view, only the position and its adapter id, which is all the sheet's item
        // listener needs to tell the items apart.
        items.performItemClick(null, position, items.getAdapter().getItemId(position));
    }

    @Test
    public void userInfoUpdateReachesServerAndCloses() throws Exception {
        signIn("infoplayer", "secret1");
        BaseActivity info = openUserInfoFromButton();
        // The email only appears once the server's profile reply has arrived, so this waits for it
        // rather than asserting straight away.
        waitUntil(() -> "infoplayer@example.com".equals(text(info, R.id.com_lorvania_editEmail)));
        assertEquals("infoplayer", text(info, R.id.com_lorvania_editUserName));
        // After a normal sign-in the user name is locked and the password field is hidden; the
        // first-login test checks the opposite state.
        assertFalse(info.findViewById(R.id.com_lorvania_editUserName).isEnabled());
        assertEquals(View.GONE, info.findViewById(R.id.com_lorvania_edit_password).getVisibility());

        ((EditText) info.findViewById(R.id.com_lorvania_editPhone)).setText("0901234567");
        info.findViewById(R.id.com_lorvania_btn_update).performClick();
        // A successful update closes the screen, and the "Updated" toast comes from the server
        // reply.
        waitUntil(info::isFinishing);
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());

        // Reopening the screen reloads the profile, so seeing the new phone number here shows the
        // server stored it.
        BaseActivity again = openScreen("UserInfo");
        waitUntil(() -> "0901234567".equals(text(again, R.id.com_lorvania_editPhone)));
        // The new number is also cached locally under the "phone" key.
        assertEquals("0901234567", preferences().getString("phone", ""));
    }

    @Test
    public void changePasswordChangesWhatLoginAccepts() throws Exception {
        signIn("passplayer", "secret1");
        BaseActivity info = openScreen("UserInfo");
        info.findViewById(R.id.com_lorvania_btn_change_pass).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText oldPass = dialog.findViewById(R.id.com_lorvania_edit_old_pass);
        EditText newPass = dialog.findViewById(R.id.com_lorvania_edit_new_pass);
        View change = dialog.findViewById(R.id.com_lorvania_btn_update);

        newPass.setText("secret2");
        change.performClick();
        // The empty current password is rejected at once, before any request, so the toast can be
        // checked without waiting.
        assertEquals(info.getString(R.string.com_lorvania_password_empty), ShadowToast.getTextOfLatestToast());
        oldPass.setText("wrong99");
        change.performClick();
        // A wrong current password fails on the server, so this waits for its message, and the
        // dialog must stay open for another try.
        waitUntil(() -> "Current password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        oldPass.setText("secret1");
        change.performClick();
        waitUntil(() -> !dialog.isShowing());
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());

        // Signing in with the new password proves that the change reached the account.
        logIn("passplayer", "secret2");
    }

    @Test
    public void firstLoginAndPasswordUpdateRules() throws Exception {
        signIn("firstplayer", "secret1");
        // These two flags switch UserInfo into first-login mode: the user name becomes editable, a
        // password field appears and change-password is hidden.
        preferences().edit().putInt("firstLogin", 1).putBoolean("shouldUpdateInfo", true).apply();
        BaseActivity info = openScreen("UserInfo");
        assertTrue(info.findViewById(R.id.com_lorvania_editUserName).isEnabled());
        assertEquals(View.VISIBLE, info.findViewById(R.id.com_lorvania_edit_password).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.com_lorvania_btn_change_pass).getVisibility());

        info.findViewById(R.id.com_lorvania_btn_update).performClick();
        // With both fields as they are, the password is checked first, so the empty-password
        // message wins over any other.
        assertEquals(info.getString(R.string.com_lorvania_password_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) info.findViewById(R.id.com_lorvania_edit_password)).setText("secret3");
        ((EditText) info.findViewById(R.id.com_lorvania_editUserName)).setText("");
        info.findViewById(R.id.com_lorvania_btn_update).performClick();
        // Once a password is given, an empty user name is the next rule to fail, and the screen
        // stays open.
        assertEquals(info.getString(R.string.com_lorvania_username_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(info.isFinishing());

        ((EditText) info.findViewById(R.id.com_lorvania_editUserName)).setText("renamedplayer");
        ((EditText) info.findViewById(R.id.com_lorvania_editEmail)).setText("");
        // An empty email does not block the first-login update.
        info.findViewById(R.id.com_lorvania_btn_update).performClick();
        waitUntil(info::isFinishing);
        // A successful first-login update clears both flags, so the next open of the screen is
        // back in normal mode.
        assertEquals(0, preferences().getInt("firstLogin", 1));
        assertFalse(preferences().getBoolean("shouldUpdateInfo", true));

        BaseActivity again = openScreen("UserInfo");
        assertFalse(again.findViewById(R.id.com_lorvania_editUserName).isEnabled());
        assertEquals(View.VISIBLE, again.findViewById(R.id.com_lorvania_btn_change_pass).getVisibility());
        waitUntil(() -> "firstplayer@example.com".equals(text(again, R.id.com_lorvania_editEmail)));

        // The renamed account signs in with the password set during the first-login update.
        logIn("renamedplayer", "secret3");
    }

    @Test
    public void forcedUpdateHidesClose() {
        // The isForceUpdate extra hides the close button; without it the button is shown.
        BaseActivity info = open(new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("fragment", "UserInfo").putExtra("isForceUpdate", true));
        assertEquals(View.GONE, info.findViewById(R.id.com_lorvania_btn_close).getVisibility());
        assertEquals(View.VISIBLE, openScreen("UserInfo").findViewById(R.id.com_lorvania_btn_close).getVisibility());
    }

    @Test
    public void userAboutOpensWithInfoTabShowingProfile() throws Exception {
        signIn("aboutplayer", "secret1");
        BaseActivity about = openScreen("UserAbout");
        // The header shows the signed-in user name before the profile has loaded.
        assertEquals("aboutplayer", text(about, R.id.tvUsername));

        UserProfileFragment profile = fragment(about, UserProfileFragment.class);
        View page = profile.getView();
        // The profile page must be attached to the tab content, not only created.
        assertNotNull(page.getParent());
        waitUntil(() -> "aboutplayer@example.com".equals(text(page, R.id.com_lorvania_editEmail)));
        assertEquals("aboutplayer", text(page, R.id.tvGameName));
        ViewGroup tabContent = about.findViewById(R.id.realtabcontent);
        // Only the profile page sits in the tab content while the info tab is selected.
        assertEquals(1, tabContent.getChildCount());
        assertEquals(page, tabContent.getChildAt(0));

        TabWidget tabs = about.findViewById(android.R.id.tabs);
        // Tab 0 does not show a page of its own; it opens a view Intent carrying the session token
        // and leaves the tab content empty.
        tabs.getChildTabViewAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent topUp = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, topUp.getAction());
        assertTrue(topUp.getDataString().contains("get_content?token="));
        assertEquals(0, tabContent.getChildCount());
        tabs.getChildTabViewAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returning to tab 1 puts back the same profile view instance, so the page is not
        // recreated.
        assertEquals(profile.getView(), tabContent.getChildAt(0));
        about.findViewById(R.id.com_lorvania_btnClose).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void userAboutInLandscapeShowsTheTabColumnAndInvite() throws Exception {
        signIn("landplayer", "secret1");
        BaseActivity about = openScreen("UserAbout");

        assertEquals(View.VISIBLE, about.findViewById(R.id.com_lorvania_btn_invite).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.lnTabVertical).getVisibility());
        // The horizontal tabs are made invisible but kept, so the tab host still has its widget.
        assertEquals(View.INVISIBLE, about.findViewById(android.R.id.tabs).getVisibility());
        assertEquals(1, ((ViewGroup) about.findViewById(R.id.realtabcontent)).getChildCount());

        // The top-up button in the vertical column opens the same tokened link as tab 0 does in
        // portrait.
        about.findViewById(R.id.btnTabTopUp).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().contains("get_content?token="));
    }

    /** The progress that the profile page showed last. */
    private static ProgressDialog progress() {
        ProgressDialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                progress = (ProgressDialog) dialog;
            }
        }
        return progress;
    }

    @Test
    public void profileThatCannotLoadClosesItsProgress() throws Exception {
        // No one is signed in here, so the server rejects the profile request, and the progress
        // must still be dismissed.
        openScreen("UserAbout");
        ProgressDialog rejected = progress();
        waitUntil(() -> !rejected.isShowing());

        // With the server offline the request fails outright: a network-error toast appears and
        // the progress closes.
        server.offline = true;
        BaseActivity offline = openScreen("UserAbout");
        ProgressDialog cutOff = progress();
        waitUntil(() -> offline.getString(R.string.com_lorvania_network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cutOff.isShowing());
    }

    @Test
    public void logoutLeavesShowLoginOpeningEntry() throws Exception {
        signIn("logoutplayer", "secret1");
        BaseActivity about = openScreen("UserAbout");
        View page = fragment(about, UserProfileFragment.class).getView();

        page.findViewById(R.id.com_lorvania_logout).performClick();
        // Logout asks for confirmation first, and only the positive button goes on to log out.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the logout work posted after the confirm has run before the
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(about.isFinishing());

        // After logout showLogin opens the Entry screen instead of reusing the old session.
        LorvaniaSDK.getInstance().showLogin();
        assertEquals("Entry", shadowOf(game).getNextStartedActivity().getStringExtra("fragment"));
        // Exactly one game callback call is recorded across the sign-in, logout and showLogin.
        assertEquals(1, callback.calls.size());
    }

    @Test
    public void helpItemsOpenTheConfiguredLinks() throws Exception {
        signIn("helpplayer", "secret1");
        BaseActivity info = openScreen("UserInfo");

        info.findViewById(R.id.com_lorvania_btn_help).performClick();
        // Item 1 of the help sheet opens the configured support website with a view Intent.
        tapSupportItem(1);
        Intent website = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://support.example/", website.getDataString());

        // The sheet is opened again for the second pick.
        info.findViewById(R.id.com_lorvania_btn_help).performClick();
        // Item 0 starts a dial Intent with the configured hotline.
        tapSupportItem(0);
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:19001234", call.getDataString());
    }
}
