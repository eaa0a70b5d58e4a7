/*
 * Starts the backend server, points the app at it through the base URL system property, then runs
 * the login activity under Robolectric and prints its visible widgets to standard output. It
 * asserts nothing, so it serves as a way to launch the app and see the first screen.
 */
package it.mivivia.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import it.mivivia.app.activity.LoginActivity;

/**
 * The README's start command (not a test): the backend stand-in on loopback, the app pointed at it,
 * then the launcher activity started in Robolectric, the phone; it prints what the screen shows.
 * mvn -q test -Dtest=AvviaApp
 */
@RunWith(RobolectricTestRunner.class)
public class AvviaApp {

    @Test
    public void avvia() {
        // Port 0 is passed, so the address is read back from getBaseUrl rather than fixed here.
        BackendServer backend = BackendServer.start(0);
        // The property must be set before the activity is built below, since it is the address the
        // app is pointed at.
        System.setProperty("mivivia.base.url", backend.getBaseUrl());
        System.out.println("Backend: " + backend.getBaseUrl());
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // Drives the activity through its lifecycle to resumed and visible, so its window's decor
        // view holds the inflated layout.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        System.out.println("Screen: " + login.getClass().getSimpleName());
        stampa(login.getWindow().getDecorView());
        backend.stop();
    }

    /**
     * Walks the tree depth first and skips a hidden or gone view together with its whole subtree.
     */
    private static void stampa(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested before TextView because it is a TextView subclass; in the other
        // order, fields would print without their hint.
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons are TextViews too, so clickable labels print as (label) and plain labels
            // print bare.
            System.out.println("  " + (view.isClickable() ? "(" + ((TextView) view).getText() + ")" : ((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                stampa(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
