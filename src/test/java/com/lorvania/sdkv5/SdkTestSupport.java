/*
 * Shared Robolectric harness for the SDK tests. Before each test it points the SDK at the local
 * server, resets the server's config and the singleton's flags, and makes a fresh game activity.
 * Helpers then start the SDK and pump the main looper until asynchronous results land. Others open
 * BaseActivity screens, find fragments inside them and type into fields. Every screen opened is
 * tracked so that closeScreens can destroy it after the test.
 */
package com.lorvania.sdkv5;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.lorvania.sdkv5.model.GMOPaymentResult;
import com.lorvania.sdkv5.model.LorvaniaLoginResult;
import com.lorvania.sdkv5.ui.BaseActivity;
import com.lorvania.sdkv5.ui.fragment.LoginFragment;
import com.lorvania.sdkv5.ui.fragment.RegisterFragment;
import com.lorvania.stubs.StubServer;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: a game activity, the stand-in server on loopback, and a callback
 * that records what the SDK reports.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
    /** One server for the whole run, since the SDK's HTTP client keeps the first address. */
    protected static final StubServer server = StubServer.start();

    /**
     * Static so that close can find a controller from any helper; closeScreens empties it after
     * each test.
     */
    private static final List<ActivityController<BaseActivity>> screens = new ArrayList<>();

    /**
     * JUnit makes a new instance for each test, so each test starts with no recorded calls.
     */
    protected final Recorder callback = new Recorder();
    protected Activity game;

    /**
     * Adds each callback's name to calls in arrival order and keeps the last login, payment and
     * phone values for assertions.
     */
    protected static class Recorder implements LorvaniaSDKCallback {
        public final List<String> calls = new ArrayList<>();
        public LorvaniaLoginResult login;
        public GMOPaymentResult payment;
        public String phone;

        @Override public void onSdkInitSuccess() { calls.add("init"); }
        @Override public void onLoginSuccess(LorvaniaLoginResult result) { calls.add("login"); login = result; }
        @Override public void onCancel() { calls.add("cancel"); }
        @Override public void onError(Exception error) { calls.add("error"); }
        @Override public void onPaymentSuccess(GMOPaymentResult result, String productId) { calls.add("payment " + productId); payment = result; }
        @Override public void onClosePaymentView() { calls.add("closePayment"); }
        @Override public void onUpdatePhoneNumber(String phoneNumber) { calls.add("phone"); phone = phoneNumber; }
    }

    @Before
    public void setUpHost() throws Exception {
        // Rebinds the server to the current application, which Robolectric replaces for every
        // test.
        server.useFor(RuntimeEnvironment.getApplication());
        // A phone without Play services: binding its advertising-id service fails, as there.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The server and the LorvaniaSDK singleton outlive a test, so anything an earlier test
        // changed is put back here: error_code 5, offline, keep-session false or the dialog turned
        // off.
        server.config.put("error_code", 0);
        server.offline = false;
        LorvaniaSDK.getInstance().setKeepLoginSession(true).setAutoShowLoginDialog(true).setSDKButtonVisibility(true);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected static EncryptedPreferences preferences() {
        return new EncryptedPreferences.Builder(RuntimeEnvironment.getApplication())
                .withEncryptionPassword(LorvaniaSDK.PREFERENCES_PASSWORD).build();
    }

    protected static void saveSession(String userName) {
        preferences().edit().putBoolean("isLogin", true).putString("userName", userName)
                .putString("userId", "7").putString("accessToken", "token-7").apply();
    }

    /** Runs the main looper until the condition holds; Retrofit answers on it. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds of wall time. The 10 ms sleep gives the HTTP threads time to
        // answer between idles.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // Checks once more after the deadline, so a condition met on the last pass still passes
        // and any other fails with "timed out".
        assertTrue("timed out", condition.call());
    }

    /** Starts the SDK as the game does and waits for the screen it opens. */
    protected Intent configureAndWaitForScreen() throws Exception {
        LorvaniaSDK.getInstance().configure(game, callback);
        // A one-element array lets the lambda store the intent it found. getNextStartedActivity
        // consumes that intent, so it must be kept on the first hit.
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A player registered and signed in from the Entry screen that start-up opens. */
    protected void signIn(String name, String password) throws Exception {
        BaseActivity entry = open(configureAndWaitForScreen());
        RegisterFragment form = fragment(entry, RegisterFragment.class);
        type(form, R.id.com_lorvania_edit_username, name);
        type(form, R.id.com_lorvania_editPassword, password);
        // The e-mail is derived from the name, so each player who registers gets a distinct
        // address.
        type(form, R.id.com_lorvania_edit_email, name + "@example.com");
        form.getView().findViewById(R.id.com_lorvania_btn_register).performClick();
        waitUntil(() -> callback.login != null);
    }

    /** A registered player signs in again on the Login tab of the Entry screen that start-up opens. */
    protected void logIn(String name, String password) throws Exception {
        // Clearing the last login and isLogin makes configure open the Entry screen instead of
        // reporting the saved session, and lets the wait below see only this login.
        callback.login = null;
        preferences().edit().putBoolean("isLogin", false).apply();
        LoginFragment login = fragment(open(configureAndWaitForScreen()), LoginFragment.class);
        type(login, R.id.com_lorvania_edit_username, name);
        type(login, R.id.com_lorvania_editPassword, password);
        login.getView().findViewById(R.id.com_lorvania_btn_login).performClick();
        waitUntil(() -> callback.login != null);
    }

    protected static BaseActivity open(Intent intent) {
        // setup runs the activity through to resume; the idle then lets the committed fragment
        // transaction and its child pages run.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The player leaves the screen: it is destroyed, as Android does after finish. */
    protected static void close(BaseActivity activity) {
        for (ActivityController<BaseActivity> controller : screens) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
            }
        }
        // Removal happens after the loop, since removing during the for-each would throw
        // ConcurrentModificationException.
        screens.removeIf(controller -> controller.get() == activity);
    }

    @After
    public void closeScreens() {
        while (!screens.isEmpty()) {
            // close removes the first entry each time, so the loop ends once every screen is
            // destroyed.
            close(screens.get(0).get());
        }
    }

    protected static <T extends Fragment> T fragment(BaseActivity activity, Class<T> type) {
        T found = fragment(activity.getSupportFragmentManager(), type);
        if (found == null) {
            throw new AssertionError("no " + type.getSimpleName());
        }
        return found;
    }

    /** The screen's fragments and the pages that they hold. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            // Matches the exact class rather than subclasses, so a search for RegisterFragment
            // does not return the LoginFragment that extends it. Otherwise the search goes
            // depth-first through each fragment's children.
            T found = fragment.getClass() == type ? (T) fragment : fragment(fragment.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The fragment's view must exist and the id must name an EditText, or this throws.
     */
    protected static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }
}
