/*
 * Drives HomeActivity through Robolectric against the test backend held in `backend`, checking the
 * home banners, drawer navigation for guests and logged-in users, both logouts, the contact links,
 * search and the update prompt. Each test opens a fresh activity with openHome and then judges
 * where a tap or drawer choice led by three readings: the fragment filling
 * R.id.fragment_container, the action bar title and the shop WebView's last loaded URL. The small
 * static readers are shared with other test classes through static import. Saved preferences are
 * read to confirm caching, session clearing and the retried push-token delete.
 * afterBackgroundTasks orders assertions behind the AsyncTask queue.
 */
package it.mivivia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import backend.BackendServer;
import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.activity.LoginActivity;
import it.mivivia.app.fragment.FidelityFragment;
import it.mivivia.app.fragment.HomeFragment;
import it.mivivia.app.fragment.NotificheFragment;
import it.mivivia.app.fragment.OffertaFragment;
import it.mivivia.app.fragment.OffertePerTeFragment;
import it.mivivia.app.fragment.ShopOnlineLightFragment;
import it.mivivia.app.fragment.StoreLocatorFragment;
import it.mivivia.app.ui.DialogTextButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home banners, drawer and logout, contact links, search, update check. */
public class HomeTest extends AppTestBase {

    /**
     * setup() creates, starts and resumes the activity, and settle() then lets pending work run so
     * fragments and first loads are in place before any assertion. A null intent opens Home as a
     * launcher would, while an intent from logIn opens it with a session.
     */
    static HomeActivity openHome(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        settle();
        return home;
    }

    /**
     * Tests compare the class of this fragment to see which screen a tap or drawer item put in the
     * container.
     */
    static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The home fragment leaves this title empty, which is why the drawer loop expects "" for Home.
     */
    static String title(HomeActivity home) {
        return home.getSupportActionBar().getTitle().toString();
    }

    /**
     * Works only while the shown fragment holds the shop WebView, so call it once a shop page is
     * on screen.
     */
    static String loadedUrl(HomeActivity home) {
        return shadowOf((WebView) shown(home).getView().findViewById(R.id.webview_shop_mivivia)).getLastLoadedUrl();
    }

    /**
     * Each call consumes one recorded activity start, so calls must follow the taps in the same
     * order.
     */
    static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Logout is judged by this count staying the same, meaning no warning was logged under that
     * tag.
     */
    static int oneSignalWarnings() {
        return ShadowLog.getLogsForTag("OneSignalUtil").size();
    }

    @Test
    public void homeBannersShowOffersAndOpenThem() {
        HomeActivity home = openHome(null);
        View offerta = home.findViewById(R.id.offerta_home);
        // The offer block becomes visible only once the home content has arrived, so the wait
        // comes before reading any card text.
        waitUntil(() -> home.findViewById(R.id.offerta_home_block).getVisibility() == View.VISIBLE);
        assertEquals("Primavera di bellezza", ((TextView) offerta.findViewById(R.id.text_card_offerta)).getText().toString());
        // The expected end is today plus 25 days in dd-MM-yyyy, so the assertion holds on whatever
        // day the test runs.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, 25);
        assertEquals("Fino al " + new SimpleDateFormat("dd-MM-yyyy").format(end.getTime()),
                ((TextView) offerta.findViewById(R.id.text_validita_offerta)).getText().toString());
        View cadeau = home.findViewById(R.id.cadeau_home);
        assertEquals("Idea regalo", ((TextView) cadeau.findViewById(R.id.text_card_offerta)).getText().toString());
        // The fetched home content is cached in prefs under home_content.
        assertTrue(prefs().getString("home_content", "").contains("Primavera di bellezza"));
        onlyBackAsksToLeave(home);

        // pull to refresh fetches again and stops the spinner
        prefs().edit().remove("home_content").commit();
        ((HomeFragment) shown(home)).onRefresh();
        // The cache was removed just before the refresh, so finding it again proves the refresh
        // fetched anew; the spinner stopping marks the fetch as done.
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_request);
        waitUntil(() -> !swipe.isRefreshing());
        assertTrue(prefs().getString("home_content", "").contains("Idea regalo"));

        // The offer card opens its detail in place of Home, under the offers section's title.
        tap(offerta);
        assertTrue(shown(home) instanceof OffertaFragment);
        assertEquals("Primavera di bellezza", ((TextView) home.findViewById(R.id.titolo_offerta_dettaglio)).getText().toString());
        assertEquals("Offerte per te", title(home));
    }

    @Test
    public void drawerOpensSectionsAndAsksGuestsToLogIn() {
        HomeActivity home = openHome(null);
        // Each row holds a drawer item id, the fragment class it should show and the expected
        // title; the last row brings Home back with an empty title.
        Object[][] items = {{R.id.menu_offerte, OffertePerTeFragment.class, "Offerte per te"},
                {R.id.menu_store_locator, StoreLocatorFragment.class, "Negozi"},
                {R.id.menu_notifiche, NotificheFragment.class, "Notifiche"}, {R.id.menu_home, HomeFragment.class, ""}};
        for (Object[] item : items) {
            drawer(home, (Integer) item[0]);
            assertEquals(item[1], shown(home).getClass());
            assertEquals(item[2], title(home));
        }
        // Home took the place of the screen before it
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.fragment_container)).getChildCount());

        // fidelity: register / associate / later
        drawer(home, R.id.menu_mivivia_fidelity);
        // For a guest the fidelity item leaves Home in place and shows a dialog; its associate
        // button starts login with the loginForFidelity extra set.
        assertTrue(shown(home) instanceof HomeFragment);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.associala));
        Intent associa = nextStarted(LoginActivity.class);
        assertTrue(associa.getBooleanExtra("loginForFidelity", false));

        // orders: log in or later
        drawer(home, R.id.menu_ultimi_acquisti);
        // For a guest the orders item shows an AlertDialog; its positive button starts login and
        // finishes Home.
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.per_accedere_sezione), shadowOf(login).getMessage().toString());
        tap(login.getButton(DialogInterface.BUTTON_POSITIVE));
        nextStarted(LoginActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void loggedInDrawerAndLogout() {
        // With a session, fidelity opens its own screen instead of a dialog.
        HomeActivity home = openHome(logIn(EMAIL, PASSWORD));
        drawer(home, R.id.menu_mivivia_fidelity);
        assertTrue(shown(home) instanceof FidelityFragment);
        assertEquals("Fidelity card", title(home));
        drawer(home, R.id.menu_ultimi_acquisti);
        assertEquals("https://www.shop.example/account/orders", loadedUrl(home));
        // the orders page keeps its drawer item, and its shop links carry the login in a POST body, not in the url
        assertTrue(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_ultimi_acquisti).isChecked());
        WebView web = shown(home).getView().findViewById(R.id.webview_shop_mivivia);
        // Calling the client's shouldOverrideUrlLoading directly plays a link tap inside the
        // orders page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.shop.example/account/orders/7");
        String key = prefs().getString("mivivia_key", null);
        assertEquals("https://www.shop.example/account/orders/7", loadedUrl(home));
        // pid and ppwd both carry the stored mivivia_key, URL-encoded.
        assertEquals("pid=" + Uri.encode(key) + "&ppwd=" + Uri.encode(key), postData(web));
        // the shop item opens the shop in place of the orders page, though both are shop pages
        drawer(home, R.id.menu_online_shop);
        assertEquals("https://www.shop.example", loadedUrl(home));

        // the drawer's logout: the OneSignal tag goes (clienti_id still there), prefs cleared, login
        int warnings = oneSignalWarnings();
        // This logout must log no OneSignal warning, clear mivivia_key and start login with
        // FLAG_ACTIVITY_CLEAR_TOP; the mask isolates that bit from any other flags.
        tap(home.findViewById(R.id.button_logout));
        assertEquals(warnings, oneSignalWarnings());
        assertNull(prefs().getString("mivivia_key", null));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, nextStarted(LoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // the home tab's logout, the backend down: deleteTokenGCM fails, is kept and retried at the next start
        home = openHome(logIn(EMAIL, PASSWORD));
        assertEquals(home.getString(R.string.logout), ((TextView) home.findViewById(R.id.login_logout_label)).getText().toString());
        // The port is kept so the backend can later be restarted at the same address the app
        // calls.
        int port = backend.getPort();
        backend.stop();
        // With the backend stopped, the home tab logout still leads to login, and the token delete
        // that fails is saved under mustDeleteTokenPush.
        tap(home.findViewById(R.id.tabbar_login_logout));
        assertEquals(warnings, oneSignalWarnings());
        nextStarted(LoginActivity.class);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The wait ends once the saved value equals this device's Firebase token.
        waitUntil(() -> token.equals(prefs().getString("mustDeleteTokenPush", null)));
        assertNull(prefs().getString("clienti_id", null));
        // Restarting the backend and opening Home again makes the app retry the delete; the key
        // goes away once it succeeds.
        backend = BackendServer.start(port);
        openHome(null);
        waitUntil(() -> !prefs().contains("mustDeleteTokenPush"));
    }

    @Test
    public void contactLinksStartTheirIntents() {
        HomeActivity home = openHome(null);
        tap(home.findViewById(R.id.facebook_link));
        // The started intent's data is exactly the activity's FACEBOOK_URL constant.
        assertEquals(HomeActivity.FACEBOOK_URL, nextIntent().getDataString());

        tap(home.findViewById(R.id.instagram_link));
        Intent instagram = nextIntent();
        // Instagram is aimed at its app package, with a _u profile URL as data.
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("https://instagram.com/_u/examplestore", instagram.getDataString());

        tap(home.findViewById(R.id.phone_link));
        Intent phone = nextIntent();
        // ACTION_DIAL only fills in the dialer and places no call.
        assertEquals(Intent.ACTION_DIAL, phone.getAction());
        assertEquals("tel:05550000000", phone.getDataString());

        tap(home.findViewById(R.id.whatsapp_link));
        // WhatsApp shows the number in a dialog; its negative button copies that number to the
        // clipboard and shows a toast.
        AlertDialog whatsapp = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("+390000000000", shadowOf(whatsapp).getMessage().toString());
        tap(whatsapp.getButton(DialogInterface.BUTTON_NEGATIVE));
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+390000000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Numero copiato!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchOpensShopOnTheQuery() {
        HomeActivity home = openHome(null);
        AutoCompleteTextView search = home.findViewById(R.id.autocomplete);
        // Setting the text and firing IME_ACTION_SEARCH plays the keyboard's search key.
        search.setText("crema");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // The query ends up in the shop's prodotti?q= URL inside the light shop fragment.
        assertTrue(shown(home) instanceof ShopOnlineLightFragment);
        assertEquals("https://www.shop.example/prodotti?q=crema", loadedUrl(home));
        // the search is free: no login dialog for a guest
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateDialogOnlyForAnOldVersion() {
        // The controller is kept so the same activity can be paused and resumed later.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The version check runs as an AsyncTask, so the absence of the dialog only counts once
        // the queue has drained.
        afterBackgroundTasks();
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogTextButton);

        // A backend version newer than the app's is what should bring up the update dialog.
        backend.setAppVersion("1.1");
        // Pausing and resuming is enough to run the check again, without a new activity.
        controller.pause().resume();
        afterBackgroundTasks();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof DialogTextButton);
        assertEquals("Aggiornamento disponibile", ((TextView) update.findViewById(R.id.title_dialog)).getText().toString());
        // The dialog's action button opens the app's store page through a market URI.
        tap(update.findViewById(R.id.button_action));
        assertEquals("market://details?id=it.mivivia.app", nextIntent().getDataString());
    }

    /** AsyncTasks run one at a time: once one queued now has ended, those queued before have too. */
    static void afterBackgroundTasks() {
        // An empty task is enough, because only its place in the queue matters.
        AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute();
        // FINISHED is set only after onPostExecute has run, so the wait covers the marker's whole
        // life.
        waitUntil(() -> marker.getStatus() == AsyncTask.Status.FINISHED);
    }
}
