package it.mivivia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.activity.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend stand-in on a free loopback port (the app pointed at it),
 * a wait that runs the main looper while the app's background calls finish, and a log in
 * through the real LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String EMAIL = "demo@shop.example";
    public static final String PASSWORD = "demo1234";

    protected BackendServer backend;

    @Before
    public void startBackend() {
        backend = BackendServer.start(0);
        System.setProperty("mivivia.base.url", backend.getBaseUrl());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while: animations end, posted work runs. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A tap: the click, then the bounce animation runs to its end. */
    protected static void tap(View view) {
        assertTrue(view.performClick());
        settle();
    }

    /** The next activity the app started, of the given class. */
    protected static Intent nextStarted(Class<? extends Activity> type) {
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Logs in through LoginActivity as a user does; returns the Intent that opens HomeActivity. */
    protected Intent logIn(String email, String password) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        tap(login.findViewById(R.id.button_login));
        return nextStarted(HomeActivity.class);
    }
}
