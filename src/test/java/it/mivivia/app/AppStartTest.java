/*
 * Checks the first screen: with no stored session LoginActivity stays, and with one it starts
 * HomeActivity in a new task and finishes.
 */
package it.mivivia.app;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.activity.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts on the login screen, or forwards a stored session to HomeActivity. */
public class AppStartTest extends AppTestBase {

    @Test
    public void startShowsLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MiviviaApplication);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.button_login));
        assertFalse(login.isFinishing());
        // Nothing is started, so the login screen is what the user sees.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void storedSessionForwardsToHome() {
        // Both keys get the same value, as a real log in stores them; commit writes them before
        // LoginActivity starts.
        prefs().edit().putString("mivivia_key", "abc").putString("mivivia_password", "abc").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent home = nextStarted(HomeActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // LoginActivity finishes itself after forwarding.
        assertTrue(login.isFinishing());
    }
}
