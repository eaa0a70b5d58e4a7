package it.mivivia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.activity.LoginActivity;
import it.mivivia.app.activity.Registration2Activity;
import it.mivivia.app.activity.RegistrationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend stand-in on a free loopback port (the app pointed at it),
 * a wait that runs the main looper while the app's background calls finish, and a log in
 * through the real LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ShadowPostingWebView.class)
public abstract class AppTestBase {

    public static final String EMAIL = "demo@shop.example";
    public static final String PASSWORD = "demo1234";

    protected BackendServer backend;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startBackend() {
        backend = BackendServer.start(0);
        System.setProperty("mivivia.base.url", backend.getBaseUrl());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    /** Robolectric's WebView, which also takes a POST: it loads the url as loadUrl does and keeps the body. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        String lastPostData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            lastPostData = new String(postData, StandardCharsets.UTF_8);
            loadUrl(url);
        }
    }

    /** The body of the last POST the WebView was asked to load, or null. */
    protected static String postData(WebView web) {
        return ((ShadowPostingWebView) Shadow.extract(web)).lastPostData;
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

    /** A volume key pressed on the screen shows no dialog; Back then asks vuoi_uscire, and "No" stays. */
    protected static void onlyBackAsksToLeave(Activity activity) {
        Dialog before = ShadowDialog.getLatestDialog();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertSame(before, ShadowDialog.getLatestDialog());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog esci = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(esci.isShowing());
        assertEquals(activity.getString(R.string.vuoi_uscire), shadowOf(esci).getMessage().toString());
        tap(esci.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(activity.isFinishing());
    }

    /** The next activity the app started, of the given class. */
    protected static Intent nextStarted(Class<? extends Activity> type) {
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A tap on a drawer item, as the NavigationView passes it on. */
    protected static void drawer(HomeActivity home, int id) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    protected static RegistrationActivity registration(Intent intent, String email) {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        type(reg, R.id.input_name, "Anna");
        type(reg, R.id.input_cognome, "Verdi");
        type(reg, R.id.input_email1, email);
        type(reg, R.id.input_email2, email);
        type(reg, R.id.input_password1, "segreta1");
        type(reg, R.id.input_password2, "segreta1");
        return reg;
    }

    /** As a guest: drawer "Mivivia fidelity", the dialog's "Registrati", the form sent: the card step. */
    protected static Registration2Activity cardRegistration(String email) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        drawer(home, R.id.menu_mivivia_fidelity);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.registrati_acquistala));
        RegistrationActivity reg = registration(nextStarted(RegistrationActivity.class), email);
        ((RadioButton) reg.findViewById(R.id.radiobutton_f)).setChecked(true);
        ((CheckBox) reg.findViewById(R.id.check_privacy)).setChecked(true);
        tap(reg.findViewById(R.id.button_next));
        return Robolectric.buildActivity(Registration2Activity.class, nextStarted(Registration2Activity.class)).setup().get();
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
