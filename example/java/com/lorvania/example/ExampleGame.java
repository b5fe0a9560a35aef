/*
 * Drives one scripted session under Robolectric. It starts a stub server, points the application
 * at it, launches GameActivity, and pumps the main looper until the SDK starts another activity.
 * That started intent is replayed as a BaseActivity. The register fragment inside its container is
 * filled in and its button clicked, then the looper is pumped again until that activity finishes.
 * Nothing is asserted: each outcome is only printed, and the finally block stops the server on
 * every path.
 */
package com.lorvania.example;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.ui.BaseActivity;
import com.lorvania.sdkv5.ui.fragment.RegisterFragment;
import com.lorvania.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game on Robolectric, the host here, against the stand-in server: the game
 * starts the SDK, the SDK opens its Entry screen, and a player registers there (README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() throws InterruptedException {
        StubServer server = StubServer.start();
        server.useFor(RuntimeEnvironment.getApplication());
        // A phone without Play services: binding its advertising-id service fails, as there.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            Intent screen = null;
            // Polls at most 500 times with a 20 ms sleep, about ten seconds in all, because
            // start-up work may answer off the main thread. Each pass idles the main looper first,
            // so callbacks posted there run before the check for a started activity.
            for (int i = 0; i < 500 && screen == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                screen = shadowOf(game).getNextStartedActivity();
                Thread.sleep(20);
            }
            // Without a started activity the test returns early and reports only that no screen
            // opened.
            if (screen == null) {
                System.out.println("sdk: no screen opened");
                return;
            }
            System.out.println("sdk: opened " + screen.getStringExtra("fragment") + " screen");

            // Building from the captured intent gives the new activity the same extras, such as
            // the "fragment" extra printed above.
            BaseActivity entry = Robolectric.buildActivity(BaseActivity.class, screen).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The register form is a child of the fragment in the container, so the search walks
            // that fragment's child manager. The exact class comparison skips subclasses, and when
            // no child matches, nothing is clicked.
            Fragment entryFragment = entry.getSupportFragmentManager().findFragmentById(R.id.com_lorvania_container);
            for (Fragment fragment : entryFragment.getChildFragmentManager().getFragments()) {
                if (fragment.getClass() == RegisterFragment.class) {
                    System.out.println("player: registers as player01 on the Register tab");
                    ((EditText) fragment.getView().findViewById(R.id.com_lorvania_edit_username)).setText("player01");
                    ((EditText) fragment.getView().findViewById(R.id.com_lorvania_editPassword)).setText("secret1");
                    ((EditText) fragment.getView().findViewById(R.id.com_lorvania_edit_email)).setText("player01@example.com");
                    fragment.getView().findViewById(R.id.com_lorvania_btn_register).performClick();
                }
            }
            // Uses the same bounded polling as above, now waiting for the Entry activity to finish
            // after the register click.
            for (int i = 0; i < 500 && !entry.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("sdk: Entry screen " + (entry.isFinishing() ? "closed" : "still open"));
        } finally {
            server.stop();
        }
    }
}
