/*
 * Drives the account screens end to end under Robolectric against the local backend that the base
 * class starts: each test opens real activities, types into fields, taps buttons, and reads
 * toasts, preferences and started Intents. Server calls run in the background, so the helpers run
 * the main looper until a toast or Intent appears; tests share state through SharedPreferences and
 * the accounts on the backend.
 */
package it.mivivia.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.activity.LoginActivity;
import it.mivivia.app.activity.RecuperoPasswordActivity;
import it.mivivia.app.activity.Registration2Activity;
import it.mivivia.app.activity.RegistrationActivity;
import it.mivivia.app.activity.RegistrazioneCompletaActivity;
import it.mivivia.app.fragment.HomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, register with a card, recover password, enter as guest. */
public class AccountTest extends AppTestBase {

    /** Opens HomeActivity from the app's Intent, as the phone does right after LoginActivity starts it. */
    private static HomeActivity home(Intent intent) {
        // setup() runs create, start and resume; settle() then lets the work HomeActivity posts
        // during start-up run before the test reads it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        settle();
        return home;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps and returns the text of the toast that follows (shown at once or after a server call). */
    private static String toast(View view) {
        // The count is read before the tap, so a toast shown earlier in the test is not taken for
        // the answer to this one.
        int shown = ShadowToast.shownToastCount();
        tap(view);
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity activity, int id) {
        return activity.getString(id);
    }

    @Test
    public void firstLogInSavesSessionAndOpensHome() {
        // navigationView is a static field of HomeActivity; clearing it makes the log in behave as
        // in a process where HomeActivity never ran.
        HomeActivity.navigationView = null;   // a fresh process: no HomeActivity yet
        Intent intent = logIn(EMAIL, PASSWORD);
        // The session cookie is stored under mivivia_key and, with the same value, under
        // mivivia_password.
        String cookie = prefs().getString("mivivia_key", "");
        assertTrue(cookie.startsWith("mivivia_session="));
        assertEquals(cookie, prefs().getString("mivivia_password", null));
        assertEquals("Maria", prefs().getString("mivivia_nome", null));
        assertEquals("Rossi", prefs().getString("mivivia_cognome", null));
        assertEquals(EMAIL, prefs().getString("mivivia_email", null));
        assertEquals("1", prefs().getString("clienti_id", null));
        assertTrue(prefs().getBoolean("mivivia_has_fidelity", false));
        assertEquals("0400001234567", prefs().getString("mivivia_codice_fidelity", null));
        assertEquals("1985-03-12", prefs().getString("mivivia_nascita_fidelity", null));
        // The badge count of 3 comes from the backend; waiting for mustSetBadge to turn false
        // makes sure the badge work has finished before HomeActivity opens.
        waitUntil(() -> prefs().getInt("badgeUser", -1) == 3 && !prefs().getBoolean("mustSetBadge", true));
        settle();   // the badge tasks end before any HomeActivity exists
        HomeActivity home = home(intent);
        assertEquals(text(home, R.string.log_out), ((TextView) home.findViewById(R.id.button_logout)).getText().toString());
    }

    @Test
    public void logInErrors() {
        LoginActivity login = open(LoginActivity.class, null);
        View button = login.findViewById(R.id.button_login);
        // A blank email and an empty password count as missing fields.
        type(login, R.id.input_email, " ");
        assertEquals(text(login, R.string.completa_tutti_campi), toast(button));
        type(login, R.id.input_email, EMAIL);
        type(login, R.id.input_password, "sbagliata");
        // The first two wrong attempts show the server's message; the third shows login_valida
        // instead.
        assertEquals("Login non riuscito:\nEmail o password non corretti", toast(button));
        assertEquals("Login non riuscito:\nEmail o password non corretti", toast(button));
        assertEquals(text(login, R.string.login_valida), toast(button));
        // After the failures no session is stored and no activity is started.
        assertNull(prefs().getString("mivivia_key", null));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerCreatesAccountThatLogsIn() {
        LoginActivity login = open(LoginActivity.class, null);
        tap(login.findViewById(R.id.premi_qui));
        RegistrationActivity reg = registration(nextStarted(RegistrationActivity.class), "anna@shop.example");
        ((RadioButton) reg.findViewById(R.id.radiobutton_f)).setChecked(true);
        ((CheckBox) reg.findViewById(R.id.check_privacy)).setChecked(true);
        // A successful sign-up toasts the notice to confirm the email and goes back to
        // LoginActivity with extraAvvenutaRegistrazione set.
        assertEquals(text(reg, R.string.registrazione_completa_valida_email), toast(reg.findViewById(R.id.button_next)));
        Intent back = nextStarted(LoginActivity.class);
        assertTrue(back.getBooleanExtra("extraAvvenutaRegistrazione", false));
        open(LoginActivity.class, back);
        // LoginActivity opened with that extra starts RegistrazioneCompletaActivity, whose close
        // button finishes it.
        RegistrazioneCompletaActivity notice = open(RegistrazioneCompletaActivity.class, nextStarted(RegistrazioneCompletaActivity.class));
        tap(notice.findViewById(R.id.button_chiudi));
        assertTrue(notice.isFinishing());
        home(logIn("Anna@Shop.Example", "segreta1"));
        assertEquals("Anna", prefs().getString("mivivia_nome", null));
        // A sign-up without a card leaves mivivia_has_fidelity false.
        assertFalse(prefs().getBoolean("mivivia_has_fidelity", true));
    }

    @Test
    public void registerChecksInTheCodesOrder() {
        RegistrationActivity reg = registration(null, "anna@shop.example");
        View button = reg.findViewById(R.id.button_next);
        // The checks run in a fixed order: sex first, then empty fields, matching email and
        // password, email format and privacy consent, and last the server's duplicate check.
        assertEquals(text(reg, R.string.completa_tutti_campi), toast(button));   // no sex chosen
        ((RadioButton) reg.findViewById(R.id.radiobutton_m)).setChecked(true);
        type(reg, R.id.input_cognome, "");
        assertEquals(text(reg, R.string.completa_tutti_campi), toast(button));
        type(reg, R.id.input_cognome, "Verdi");
        type(reg, R.id.input_email2, "altra@shop.example");
        type(reg, R.id.input_password2, "altra");
        // With both pairs different there is a message of its own; each pair alone gives its own
        // message below.
        assertEquals(text(reg, R.string.email_password_non_corrispondono), toast(button));
        type(reg, R.id.input_email2, "anna@shop.example");
        assertEquals(text(reg, R.string.password_non_corrispondono), toast(button));
        type(reg, R.id.input_password2, "segreta1");
        type(reg, R.id.input_email2, "altra@shop.example");
        assertEquals(text(reg, R.string.email_non_corrispondono), toast(button));
        type(reg, R.id.input_email1, "anna");
        type(reg, R.id.input_email2, "anna");
        // "anna" passes the matching checks and fails the format check.
        assertEquals("Formato email errato", toast(button));
        type(reg, R.id.input_email1, EMAIL);
        type(reg, R.id.input_email2, EMAIL);
        assertEquals(text(reg, R.string.accetta_informativa_privacy), toast(button));
        ((CheckBox) reg.findViewById(R.id.check_privacy)).setChecked(true);
        // EMAIL is an account the backend already has, so the server refuses it and the message
        // names the address.
        assertEquals("L'email " + EMAIL + " e' gia' registrata", toast(button));
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void registerWithCard() {
        // A zone whose date now differs from GMT's (just after midnight east, or the evening before west)
        int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        // Etc zones carry inverted signs: Etc/GMT+12 is twelve hours behind GMT, and Etc/GMT-12 is
        // twelve hours ahead. With GMT at 05:00 the first gives 17:00 of the day before; with GMT
        // at 15:00 the second gives 03:00 of the next day. Either way the local date differs from
        // GMT's, so a birth date shifted through GMT would show in the value checked at the end.
        TimeZone.setDefault(TimeZone.getTimeZone(hour < 12 ? "Etc/GMT+12" : "Etc/GMT-12"));
        Registration2Activity reg = cardRegistration("Luca@Shop.Example");
        View button = reg.findViewById(R.id.button_registra_fidelity);
        ((CheckBox) reg.findViewById(R.id.check_privacy)).setChecked(true);
        // The card number is checked before the birth date.
        assertEquals(text(reg, R.string.numer_fidelity_mancante), toast(button));
        type(reg, R.id.input_numero_fidelity, "0400000000000");
        assertEquals(text(reg, R.string.data_fidelity_mancante), toast(button));
        tap(reg.findViewById(R.id.input_nascita_fidelity));
        DatePickerDialog picker = (DatePickerDialog) reg.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // Months are zero-based here: 6 is July, so the field shows 1/7/1990 as day/month/year.
        picker.onDayOfMonthSelected(1990, 6, 1);
        tap(picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok));
        assertEquals("1/7/1990", ((TextView) reg.findViewById(R.id.input_nascita_fidelity)).getText().toString());
        // Each failure shows its own reason
        assertEquals("La tessera 0400000000000 non esiste", toast(button));
        type(reg, R.id.input_numero_fidelity, "0400001234567");
        // 0400001234567 is the card the first log in test finds stored for EMAIL, so the backend
        // rejects it as already taken.
        assertEquals("La tessera e' gia' associata a un altro cliente", toast(button));
        type(reg, R.id.input_numero_fidelity, "0400007654321");
        // A free card completes the sign-up with the same notice as the plain form.
        assertEquals(text(reg, R.string.registrazione_completa_valida_email), toast(button));
        assertTrue(nextStarted(LoginActivity.class).getBooleanExtra("extraAvvenutaRegistrazione", false));
        home(logIn("luca@shop.example", "segreta1"));
        assertEquals("0400007654321", prefs().getString("mivivia_codice_fidelity", null));
        // The stored birth date is 1990-07-01, the day picked, even though the default zone is
        // twelve hours from GMT.
        assertEquals("1990-07-01", prefs().getString("mivivia_nascita_fidelity", null));
    }

    @Test
    public void recoverPasswordShowsTheServersMessage() {
        LoginActivity login = open(LoginActivity.class, null);
        tap(login.findViewById(R.id.recupero_password));
        RecuperoPasswordActivity recupero = open(RecuperoPasswordActivity.class, nextStarted(RecuperoPasswordActivity.class));
        type(recupero, R.id.recupero_email, EMAIL);
        // The success toast carries the server's text with the address in it, and the screen then
        // finishes.
        assertEquals("Ti abbiamo inviato un'email all'indirizzo " + EMAIL + " per reimpostare la password",
                toast(recupero.findViewById(R.id.button_recupero)));
        assertTrue(recupero.isFinishing());
    }

    @Test
    public void recoverPasswordErrors() {
        RecuperoPasswordActivity recupero = open(RecuperoPasswordActivity.class, null);
        View button = recupero.findViewById(R.id.button_recupero);
        // An empty field gives inserisci_email_valida and leaves the screen open.
        assertEquals(text(recupero, R.string.inserisci_email_valida), toast(button));
        assertFalse(recupero.isFinishing());
        type(recupero, R.id.recupero_email, "nessuno@shop.example");
        // An unknown address gets the generic errore_richiesta, not a text from the server.
        assertEquals(text(recupero, R.string.errore_richiesta), toast(button));
    }

    @Test
    public void guestEntersHome() {
        LoginActivity login = open(LoginActivity.class, null);
        tap(login.findViewById(R.id.premi_qui_vai_app));
        Intent intent = nextStarted(HomeActivity.class);
        // Unlike the forward of a stored session in AppStartTest, the guest Intent lacks
        // FLAG_ACTIVITY_NEW_TASK, and LoginActivity is not finishing.
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertFalse(login.isFinishing());
        HomeActivity home = home(intent);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        // Without a session the drawer button reads login_text instead of log_out.
        assertEquals(text(home, R.string.login_text), ((TextView) home.findViewById(R.id.button_logout)).getText().toString());
    }
}
