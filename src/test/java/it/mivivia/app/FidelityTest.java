/*
 * Covers the loyalty card flows end to end under Robolectric against the backend. These are
 * showing the card and its points, associating a card after logging in, the vouchers list and its
 * cache, editing the profile, the address book, recording a receipt with its daily limit and loss
 * of the session, and buying or deferring a card at registration. Each test logs in or registers
 * through AppTestBase helpers and moves between screens by tapping drawer items and rows. It
 * builds each activity the app asked to start from the intent nextStarted returns. Background
 * calls are awaited by polling with waitUntil. Results are checked on visible views, on the latest
 * toast and in shared preferences.
 */
package it.mivivia.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.TimeZone;

import it.mivivia.app.activity.AcquistaFidelityActivity;
import it.mivivia.app.activity.AssociaFidelityActivity;
import it.mivivia.app.activity.BuoniFedeltaActivity;
import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.activity.LoginActivity;
import it.mivivia.app.activity.ModificaProfiloActivity;
import it.mivivia.app.activity.Registration2Activity;
import it.mivivia.app.fragment.FidelityFragment;
import it.mivivia.app.fragment.RecapProfiloFragment;
import it.mivivia.app.fragment.RegistraScontrinoFragment;
import it.mivivia.app.fragment.RubricaFragment;
import it.mivivia.app.fragment.VistaCardFragment;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.LoginRequest;
import it.mivivia.app.model.Registrazione;
import it.mivivia.app.service.MiviviaWSClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fidelity card, card association, vouchers, profile, address book, receipt, buying a card. */
public class FidelityTest extends AppTestBase {

    /**
     * The demo account's card number, expected both in preferences and on the card screen.
     */
    private static final String CARD = "0400001234567";

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window through its decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void waitToast(int id) {
        // Polls because toasts that follow a server call appear only after the answer arrives.
        waitUntil(() -> string(id).equals(toast()));
    }

    private static Fragment current(HomeActivity home) {
        // Which fragment is in the home container shows where a tap has navigated.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Logged in as the demo account, on the fidelity screen with the card fetched. */
    private HomeActivity openFidelity() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, logIn(EMAIL, PASSWORD)).setup().get();
        drawer(home, R.id.menu_mivivia_fidelity);
        assertTrue(current(home) instanceof FidelityFragment);
        View view = current(home).getView();
        // The card fields are read only after the progress bar is gone, which marks the fetch as
        // finished.
        waitUntil(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return home;
    }

    @Test
    public void fidelityCardShowsCodeAndPoints() {
        HomeActivity home = openFidelity();
        View view = current(home).getView();
        assertEquals(CARD, prefs().getString("mivivia_codice_fidelity", null));
        // The points are stored as a float, and 120f prints as 120.0, which is why the screen
        // shows "120.0 pti".
        assertEquals(120f, prefs().getFloat("punti_fidelity", -1), 0);
        assertEquals("120.0 pti", text(view, R.id.saldo_profilo));
        assertEquals("Maria Rossi", text(view, R.id.nome_cognome_card));
        // The add-card button stays hidden because this account already has a card.
        assertEquals(View.GONE, view.findViewById(R.id.add_card_fidelity).getVisibility());
        onlyBackAsksToLeave(home);
        // Tapping the card image replaces the container's fragment with the full card view.
        tap(view.findViewById(R.id.image_fidelity_card));
        assertTrue(current(home) instanceof VistaCardFragment);
        assertEquals(CARD, text(current(home).getView(), R.id.codice_card));
    }

    @Test
    public void associaCardAfterLoginForFidelity() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));   // west of GMT: the birth date keeps its day
        Registrazione account = new Registrazione();
        account.setNome("Luca");
        account.setCognome("Bianchi");
        account.setEmail("luca@shop.example");
        account.setPassword("luca1234");
        account.setConfermaPassword("luca1234");
        // Registered directly through the client, so the test begins with an account that has no
        // card.
        assertEquals(200, MiviviaWSClient.getClient().create(MiviviaWSInterface.class).registrazione(account).execute().code());

        // As a guest: the fidelity item offers the dialog, "associala" logs in for the card
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        drawer(controller.get(), R.id.menu_mivivia_fidelity);
        // associala is the dialog's button that sends a guest to the login screen.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.associala));
        Intent loginIntent = nextStarted(LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        type(login, R.id.input_email, "luca@shop.example");
        type(login, R.id.input_password, "luca1234");
        tap(login.findViewById(R.id.button_login));
        // The home intent started after login is delivered to the existing home activity, as
        // happens when an activity already in place receives a new intent.
        controller.newIntent(nextStarted(HomeActivity.class));
        settle();
        // After a login begun for the card, the app goes on to start AssociaFidelityActivity; here
        // that start is only taken, not built.
        nextStarted(AssociaFidelityActivity.class);

        // No card yet: the fidelity screen offers add_card_fidelity, which opens the same screen
        HomeActivity home = controller.get();
        drawer(home, R.id.menu_mivivia_fidelity);
        View view = current(home).getView();
        waitUntil(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view.findViewById(R.id.add_card_fidelity).getVisibility());
        tap(view.findViewById(R.id.add_card_fidelity));
        AssociaFidelityActivity associa = Robolectric.buildActivity(AssociaFidelityActivity.class,
                nextStarted(AssociaFidelityActivity.class)).setup().get();

        View button = associa.findViewById(R.id.button_registra_fidelity);
        tap(button);
        // The empty form's toast is read at once, with no wait, because it is shown before tap
        // returns.
        assertEquals(string(R.string.completa_tutti_campi), toast());

        // Another customer's card: the backend's text
        type(associa, R.id.input_numero_fidelity, CARD);
        type(associa, R.id.input_cognome_fidelity, "Rossi");
        type(associa, R.id.input_nome_fidelity, "Maria");
        // onDateSet is called directly instead of through a picker; months are zero-based, so 2 is
        // March.
        associa.onDateSet(null, 1985, 2, 12);
        tap(button);
        // The server's error text is shown verbatim as the toast, and the screen stays open with
        // no card flag stored.
        waitUntil(() -> "La tessera e' gia' associata a un altro cliente".equals(toast()));
        assertFalse(associa.isFinishing());
        assertFalse(prefs().getBoolean("mivivia_has_fidelity", false));

        type(associa, R.id.input_numero_fidelity, "0400007654321");
        type(associa, R.id.input_cognome_fidelity, "Bianchi");
        type(associa, R.id.input_nome_fidelity, "Luca");
        // By the same zero-based rule, 6 is July.
        associa.onDateSet(null, 1990, 6, 1);
        tap(button);
        waitToast(R.string.fidelity_associata_successo);
        // Success closes the screen and stores both the has-card flag and the new card number.
        assertTrue(associa.isFinishing());
        assertTrue(prefs().getBoolean("mivivia_has_fidelity", false));
        assertEquals("0400007654321", prefs().getString("mivivia_codice_fidelity", null));
    }

    @Test
    public void buoniFedeltaTabsAndCache() {
        // The card's vouchers row, shown as the account has a card, opens them for it
        View row = current(openFidelity()).getView().findViewById(R.id.row_buoni_fedelta);
        assertEquals(View.VISIBLE, row.getVisibility());
        tap(row);
        Intent intent = nextStarted(BuoniFedeltaActivity.class);
        // The card number is passed in the fidelity extra.
        assertEquals(CARD, intent.getStringExtra("fidelity"));
        BuoniFedeltaActivity buoni = Robolectric.buildActivity(BuoniFedeltaActivity.class, intent).setup().get();
        waitUntil(() -> buoni.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        RecyclerView attivi = buoni.findViewById(R.id.list_buoni_attivi);
        // Of four: two running, one spent, one expired unspent (in neither tab)
        assertEquals(2, attivi.getAdapter().getItemCount());
        ((TabHost) buoni.findViewById(R.id.tabHost)).setCurrentTab(1);
        assertEquals(1, ((RecyclerView) buoni.findViewById(R.id.list_buoni_spesi)).getAdapter().getItemCount());
        // the session goes in headers: the url carries the card only
        String key = prefs().getString("mivivia_key", null);
        // The Retrofit call is built but not executed, only to read its URL; the key, passed as
        // both of the first two arguments, does not appear among the query parameters.
        assertEquals(Collections.singleton("fidelity"), MiviviaWSClient.getClient().create(MiviviaWSInterface.class)
                .getBuoniFedelta(key, key, CARD).request().url().queryParameterNames());

        // Opened again: the cached list shows before the server answers
        BuoniFedeltaActivity again = Robolectric.buildActivity(BuoniFedeltaActivity.class, intent).create().get();
        assertEquals(2, ((RecyclerView) again.findViewById(R.id.list_buoni_attivi)).getAdapter().getItemCount());
        assertEquals(View.GONE, again.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void profiloEditSavedOnBackend() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));   // west of GMT: the birth date keeps its day
        HomeActivity home = openFidelity();
        tap(current(home).getView().findViewById(R.id.row_recap_profilo));
        assertTrue(current(home) instanceof RecapProfiloFragment);
        assertEquals("Maria Rossi", text(current(home).getView(), R.id.nome_cognome_profilo));
        tap(current(home).getView().findViewById(R.id.row_modifica_profilo));
        ModificaProfiloActivity modifica = Robolectric.buildActivity(ModificaProfiloActivity.class,
                nextStarted(ModificaProfiloActivity.class)).setup().get();
        assertEquals("Maria", text(modifica, R.id.input_nome));
        // The birth date is shown as day/month/year; after the round trip below it comes back as
        // 1985-03-12, the same day.
        assertEquals("12/03/1985", text(modifica, R.id.input_nascita));

        type(modifica, R.id.input_password1, "nuova123");
        // The passwords differ in their last digit, so the mismatch toast appears and the screen
        // stays open.
        type(modifica, R.id.input_password2, "nuova124");
        tap(modifica.findViewById(R.id.button_salva));
        assertEquals(string(R.string.password_non_corrispondono), toast());
        assertFalse(modifica.isFinishing());

        type(modifica, R.id.input_nome, "Marta");
        // The passwords now match, and the name change is saved in the same request.
        type(modifica, R.id.input_password2, "nuova123");
        tap(modifica.findViewById(R.id.button_salva));
        waitToast(R.string.utente_modificato_successo);
        assertTrue(modifica.isFinishing());
        assertEquals("Marta", prefs().getString("mivivia_nome", null));

        // The backend keeps all: the new password logs in and returns the new name and the same birth date
        prefs().edit().clear().commit();
        logIn(EMAIL, "nuova123");
        assertEquals("Marta", prefs().getString("mivivia_nome", null));
        assertEquals("1985-03-12", prefs().getString("mivivia_nascita_fidelity", null));
    }

    @Test
    public void rubricaShowsACardPerAddress() {
        HomeActivity home = openFidelity();
        tap(current(home).getView().findViewById(R.id.row_recap_profilo));
        tap(current(home).getView().findViewById(R.id.row_rubrica));
        assertTrue(current(home) instanceof RubricaFragment);
        View view = current(home).getView();
        waitUntil(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        RecyclerView list = view.findViewById(R.id.list_rubrica);
        // Two addresses, one card for each.
        assertEquals(2, list.getAdapter().getItemCount());
        // Called before reading rows, since getChildAt returns only children the RecyclerView has
        // laid out.
        settle();
        assertEquals("Casa", text(list.getChildAt(0), R.id.titolo_rubrica));
        assertEquals("Via Roma 1", text(list.getChildAt(0), R.id.indirizzo_rubrica));
        // City, province and postcode share one field, separated by spaces.
        assertEquals("Milano MI 20121", text(list.getChildAt(0), R.id.citta_provincia_cap_rubrica));
        // The list is cached under rubricaList, including the second address.
        assertTrue(prefs().getString("rubricaList", "").contains("Corso Como 10"));
    }

    /** Fills the receipt form and sends it. */
    private static void invia(View form, String scontrino, String spesa) {
        ((EditText) form.findViewById(R.id.id_scontrino_input)).setText(scontrino);
        ((EditText) form.findViewById(R.id.totale_spesa_input)).setText(spesa);
        // Both fields are set even when empty, so each call replaces what the previous one typed.
        tap(form.findViewById(R.id.button_registra_scontrino));
    }

    private static View openScontrino(HomeActivity home) {
        tap(current(home).getView().findViewById(R.id.row_aggiungi_scontrino));
        assertTrue(current(home) instanceof RegistraScontrinoFragment);
        return current(home).getView();
    }

    @Test
    public void scontrinoRecordedOnBackend() {
        HomeActivity home = openFidelity();
        View form = openScontrino(home);
        invia(form, "", "");
        // Each missing field gets its own toast: both empty, receipt id missing, or amount
        // missing. These appear at once, without a wait.
        assertEquals(string(R.string.no_scontrino_spesa), toast());
        invia(form, "", "25");
        assertEquals(string(R.string.no_scontrino), toast());
        invia(form, "A123", "");
        assertEquals(string(R.string.no_spesa), toast());
        invia(form, "A123", "25");
        // A complete form sends the request, and its toast follows the server's answer.
        waitToast(R.string.richiesta_scontrino_inviata);
        // Back on the card, whose points now count the receipt (one a euro)
        assertTrue(current(home) instanceof FidelityFragment);
        // 120 points plus 25 for a 25 euro receipt gives 145.
        waitUntil(() -> prefs().getFloat("punti_fidelity", -1) == 145f);
    }

    @Test
    public void scontrinoDailyLimitAndLoginElsewhere() throws Exception {
        HomeActivity home = openFidelity();
        View form = openScontrino(home);
        long now = System.currentTimeMillis();
        // A request one hour ago with a count of 100 places the user within the same day and at
        // the limit.
        prefs().edit().putLong("timestamp_richiesta_scontrino", now - 3600000L).putLong("numero_richieste_scontrino", 100).commit();
        invia(form, "B1", "10");
        assertEquals(string(R.string.limite_massimo), toast());
        // The count stays at 100, so the refused request is not counted.
        assertEquals(100, prefs().getLong("numero_richieste_scontrino", 0));

        // A day later the count starts again
        prefs().edit().putLong("timestamp_richiesta_scontrino", now - 2 * 86400000L).commit();
        invia(form, "B1", "10");
        waitToast(R.string.richiesta_scontrino_inviata);
        // The count restarts at 1 with this request.
        assertEquals(1, prefs().getLong("numero_richieste_scontrino", 0));

        // A login on another device ends this session: the backend answers 404 and the app logs out
        LoginRequest other = new LoginRequest();
        other.setEmail(EMAIL);
        other.setPassword(PASSWORD);
        // A second login for the same account, made directly through the client, replaces the
        // session the app holds.
        assertEquals(200, MiviviaWSClient.getClient().create(MiviviaWSInterface.class).login(other).execute().code());
        form = openScontrino(home);
        invia(form, "B2", "10");
        waitToast(R.string.hai_effettuato_login_altro_dispositivo);
        // The stored key is removed and the login screen is started.
        assertNull(prefs().getString("mivivia_key", null));
        nextStarted(LoginActivity.class);
    }

    @Test
    public void acquistaFidelityOrRegisterLater() {
        Registration2Activity registration = cardRegistration("anna@shop.example");
        tap(registration.findViewById(R.id.button_acquista_fidelity));
        AcquistaFidelityActivity acquista = Robolectric.buildActivity(AcquistaFidelityActivity.class,
                nextStarted(AcquistaFidelityActivity.class)).setup().get();
        WebView web = acquista.findViewById(R.id.webview_shop_mivivia);
        // The page loads after setup, so the test polls until a URL has been recorded.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        // a guest has no login to send: neither in the url nor in a POST
        assertEquals("https://m.store.example/fidelity-card/acquista/", shadowOf(web).getLastLoadedUrl());
        // A null result means the page was opened without a POST body.
        assertNull(postData(web));

        // "register later": the account without a card
        ((CheckBox) registration.findViewById(R.id.check_privacy)).setChecked(true);
        tap(registration.findViewById(R.id.button_registrala_in_seguito));
        waitToast(R.string.registrazione_completa_valida_email);
        nextStarted(LoginActivity.class);
        logIn("anna@shop.example", "segreta1");
        // The default passed here is true, so false shows that the login stored the flag as false.
        assertFalse(prefs().getBoolean("mivivia_has_fidelity", true));
    }
}
