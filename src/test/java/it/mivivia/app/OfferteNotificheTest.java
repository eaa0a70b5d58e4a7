package it.mivivia.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.fragment.FidelityFragment;
import it.mivivia.app.fragment.NotificaTestoFragment;
import it.mivivia.app.fragment.NotificheFragment;
import it.mivivia.app.fragment.OffertaFragment;
import it.mivivia.app.fragment.OffertePerTeFragment;
import it.mivivia.app.fragment.ShopOnlineLightFragment;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.service.NotificationExtenderOneSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offers, the notification list, a push opened from the notification bar. */
public class OfferteNotificheTest extends AppTestBase {

    /** The app's OneSignal extender service; the payload is handed in as OneSignal hands it. */
    static class Extender extends NotificationExtenderOneSignal {
        boolean ricevi(OSNotificationReceivedResult result) {
            return onNotificationProcessing(result);
        }
    }

    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    private void openHome(Intent intent) {
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        settle();
    }

    private String menuTitle() {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_notifiche).getTitle().toString().trim();
    }

    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private RecyclerView list(int id, int size) {
        RecyclerView list = home.findViewById(id);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == size);
        return list;
    }

    /** The card at this place, scrolled into view as a user would. */
    private View card(RecyclerView list, int position) {
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void waitOfferta(String titolo) {
        waitUntil(() -> shown() instanceof OffertaFragment && shown().getView() != null
                && ((OffertaFragment) shown()).progressBar.getVisibility() == View.GONE);
        assertEquals(titolo, text(R.id.titolo_offerta_dettaglio));
    }

    private void back() {
        home.getSupportFragmentManager().popBackStack();
        settle();
    }

    /** A pull on the list: the spinner calls its listener when its animation ends, which Robolectric never runs to. */
    private void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        settle();
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push as OneSignal delivers it: the Notifica fields in the payload's additionalData. */
    private static Intent push(String dati) throws Exception {
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = new OSNotificationPayload();
        result.payload.additionalData = dati == null ? null : new JSONObject(dati);
        Extender extender = Robolectric.buildService(Extender.class).create().get();
        List<Notification> notifiche = new ArrayList<>(shadowOf(manager()).getAllNotifications());
        if (!extender.ricevi(result)) {
            assertEquals(notifiche, shadowOf(manager()).getAllNotifications());
            return null;
        }
        List<Notification> nuove = new ArrayList<>(shadowOf(manager()).getAllNotifications());
        nuove.removeAll(notifiche);
        assertEquals(1, nuove.size());
        Notification notifica = nuove.get(0);
        assertEquals(new JSONObject(dati).getString("title"), notifica.extras.getString(Notification.EXTRA_TITLE));
        Intent intent = new Intent(shadowOf(notifica.contentIntent).getSavedIntent());
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void offerteDalMenuFinoAlSito() {
        openHome(logIn(EMAIL, PASSWORD));
        drawer(home, R.id.menu_offerte);
        assertTrue(shown() instanceof OffertePerTeFragment);
        RecyclerView list = list(R.id.list_offerte, 3);
        // Only Back asks before leaving: "No" stays, "Si" closes
        onlyBackAsksToLeave(home);
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(home.isFinishing());
        // Newest first; only the offer ending tomorrow is "in scadenza"
        String[] titoli = {"Idea regalo", "Primavera di bellezza", "Ultimi giorni: profumi"};
        for (int i = 0; i < 3; i++) {
            View card = card(list, i);
            assertEquals(titoli[i], text(card, R.id.text_card_offerta));
            assertTrue(text(card, R.id.text_validita_offerta).startsWith(home.getString(R.string.fino_al) + " "));
            assertEquals(i == 2, card.findViewById(R.id.badge_in_scadenza).getVisibility() == View.VISIBLE);
        }
        // The expiring offer's card bound again to a far one, as a recycled card is: no badge
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(2);
        list.getAdapter().bindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.badge_in_scadenza).getVisibility());
        // Tapped while the list is bound anew, a card opens nothing
        list.getAdapter().notifyDataSetChanged();
        tap(holder.itemView);
        assertTrue(shown() instanceof OffertePerTeFragment);
        ImageView immagine = card(list, 1).findViewById(R.id.image_card_offerta);
        waitUntil(() -> immagine.getDrawable() != null);
        tap(card(list, 1));
        waitOfferta("Primavera di bellezza");
        waitUntil(() -> ((ImageView) home.findViewById(R.id.image_banner_offerta)).getDrawable() != null);
        assertTrue(text(R.id.descrizione_offerta).startsWith("Il 20% di sconto"));
        assertTrue(text(R.id.validita_offerta).matches("dal \\d\\d-\\d\\d-\\d{4} al \\d\\d-\\d\\d-\\d{4}"));
        tap(home.findViewById(R.id.vai_al_sito));
        assertEquals("https://www.shop.example/offerte/primavera", ((ShopOnlineLightFragment) shown()).link);
    }

    @Test
    public void notificheDalMenuConBadgeERefresh() throws Exception {
        openHome(logIn(EMAIL, PASSWORD));
        assertEquals(3, prefs().getInt("badgeUser", 0));
        assertTrue(menuTitle().endsWith("3"));
        // An offer seen before: opening another one by id (from a notification) must not show it again
        drawer(home, R.id.menu_offerte);
        tap(card(list(R.id.list_offerte, 3), 0));
        waitOfferta("Idea regalo");

        drawer(home, R.id.menu_notifiche);
        assertTrue(shown() instanceof NotificheFragment);
        RecyclerView list = list(R.id.list_notifiche, 3);
        onlyBackAsksToLeave(home);
        waitUntil(() -> prefs().getInt("badgeUser", -1) == 0 && prefs().getString("notificheList", null) != null);
        assertEquals(home.getString(R.string.menu_notifiche), menuTitle());
        MiviviaWSInterface ws = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
        String key = prefs().getString("mivivia_key", null);
        assertEquals(Integer.valueOf(0), ws.getBadgeNotificheUtente(key, prefs().getString("mivivia_password", null)).execute().body().getBadge());

        // Pull to refresh loads and caches the list again
        prefs().edit().remove("notificheList").commit();
        pull(home.findViewById(R.id.swipe_request));
        waitUntil(() -> prefs().getString("notificheList", null) != null);

        // Newest first: a text, a link, an offer
        View testo = card(list, 0);
        assertEquals("Orari festivi", text(testo, R.id.titolo_notifica));
        tap(testo);
        assertTrue(shown() instanceof NotificaTestoFragment);
        assertEquals("I negozi sono aperti anche domenica", text(R.id.descrizione_notifica_dettaglio));
        back();
        tap(card(list(R.id.list_notifiche, 3), 1));
        assertEquals("https://www.shop.example/novita", ((ShopOnlineLightFragment) shown()).link);
        back();
        tap(card(list(R.id.list_notifiche, 3), 2));
        waitOfferta("Primavera di bellezza");
    }

    @Test
    public void pushApreLaNotificaInHome() throws Exception {
        openHome(logIn(EMAIL, PASSWORD));
        Intent offerta = push("{\"_id\":\"n1\",\"title\":\"Nuova offerta\",\"description\":\"Scopri\",\"offer\":\"o3\",\"badge\":5}");
        assertEquals(5, prefs().getInt("badgeUser", 0));
        assertEquals("o3", offerta.getStringExtra("offertaNotifica"));

        // Tapped after the app was closed: onCreate opens the offer over the notification list, marks it read
        controller.pause().stop().destroy();
        openHome(offerta);
        waitOfferta("Idea regalo");
        // Re-created, as on a rotation: the offer is still there
        controller.recreate();
        home = controller.get();
        waitOfferta("Idea regalo");
        // The drawer badge: 3 unread on the backend, one read now
        waitUntil(() -> menuTitle().endsWith("2"));
        MiviviaWSInterface ws = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
        String key = prefs().getString("mivivia_key", null);
        assertEquals("gia' letta", ws.setNotificaLetta("n1", true, key).execute().body());
        back();
        assertTrue(shown() instanceof NotificheFragment);

        // Tapped with HomeActivity running: onNewIntent opens the text and marks it read
        Intent testo = push("{\"_id\":\"n3\",\"title\":\"Orari festivi\",\"description\":\"Aperti domenica\",\"badge\":2}");
        controller.newIntent(testo);
        settle();
        assertTrue(shown() instanceof NotificaTestoFragment);
        assertEquals("Aperti domenica", text(R.id.descrizione_notifica_dettaglio));
        // The list it passes through resets the badge
        waitUntil(() -> prefs().getInt("badgeUser", -1) == 0 && menuTitle().equals(home.getString(R.string.menu_notifiche)));
        assertEquals("gia' letta", ws.setNotificaLetta("n3", true, key).execute().body());
        // Another tap: the list left on the back stack goes before its badge call answers
        controller.newIntent(push("{\"_id\":\"n2\",\"title\":\"Novita'\",\"link\":\"https://www.shop.example/novita\"}"));
        settle();
        assertEquals("https://www.shop.example/novita", ((ShopOnlineLightFragment) shown()).link);
        // A fidelity push opens the fidelity screen
        controller.newIntent(push("{\"_id\":\"n4\",\"title\":\"Punti\",\"description\":\"100 punti\",\"fidelity\":true}"));
        settle();
        assertTrue(shown() instanceof FidelityFragment);
        assertEquals(home.getString(R.string.title_toolbar_mivivia_fidelity), home.getSupportActionBar().getTitle().toString());

        // The text tapped after the app was closed, then re-created: the text is still there
        controller.pause().stop().destroy();
        openHome(testo);
        controller.recreate();
        home = controller.get();
        assertTrue(shown() instanceof NotificaTestoFragment);
        assertEquals("Orari festivi", text(R.id.titolo_notifica_dettaglio));
        assertEquals("Aperti domenica", text(R.id.descrizione_notifica_dettaglio));
    }

    @Test
    public void pushSenzaDatiOConPiuAzioni() throws Exception {
        prefs().edit().putInt("badgeUser", 7).commit();
        // No additionalData: left to OneSignal, nothing posted, the badge kept
        assertNull(push(null));
        assertEquals(7, prefs().getInt("badgeUser", 0));
        // An offer goes before a link; no badge in the payload keeps the saved one
        Intent intent = push("{\"_id\":\"n9\",\"title\":\"Doppia\",\"offer\":\"o1\",\"link\":\"https://www.shop.example/x\"}");
        assertEquals("o1", intent.getStringExtra("offertaNotifica"));
        assertNull(intent.getStringExtra("linkNotifica"));
        assertEquals("n9", intent.getStringExtra("idNotifica"));
        assertEquals(7, prefs().getInt("badgeUser", 0));
        // A fidelity message goes before both and opens as text
        intent = push("{\"_id\":\"n8\",\"title\":\"Punti\",\"description\":\"100 punti\",\"offer\":\"o1\",\"fidelity\":true}");
        assertNull(intent.getStringExtra("offertaNotifica"));
        assertEquals("100 punti", intent.getStringExtra("descrizioneNotifica"));
        // Each notification in the bar still opens its own push
        Set<String> aperte = new HashSet<>();
        for (Notification notifica : shadowOf(manager()).getAllNotifications()) {
            aperte.add(shadowOf(notifica.contentIntent).getSavedIntent().getStringExtra("idNotifica"));
        }
        assertEquals(new HashSet<>(Arrays.asList("n9", "n8")), aperte);
    }
}
