package it.mivivia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.fragment.NotificaTestoFragment;
import it.mivivia.app.fragment.NotificheFragment;
import it.mivivia.app.fragment.OffertaFragment;
import it.mivivia.app.fragment.OffertePerTeFragment;
import it.mivivia.app.fragment.ShopOnlineLightFragment;
import it.mivivia.app.service.NotificationExtenderOneSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-14: offers, the notification list, a push opened from the notification bar. */
public class OfferteNotificheTest extends AppTestBase {

    /** OneSignal's extender service; the payload is handed in as OneSignal hands it. */
    static class Extender extends NotificationExtenderOneSignal {
        boolean ricevi(OSNotificationReceivedResult result) {
            return onNotificationProcessing(result);
        }
    }

    private HomeActivity home;

    private HomeActivity openHome() {
        home = Robolectric.buildActivity(HomeActivity.class, logIn(EMAIL, PASSWORD)).setup().get();
        settle();
        return home;
    }

    private void menu(int id) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private RecyclerView list(int id, int size) {
        RecyclerView list = home.findViewById(id);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == size && list.getChildCount() == size);
        return list;
    }

    private void waitOfferta(String titolo) {
        waitUntil(() -> shown() instanceof OffertaFragment && shown().getView() != null
                && titolo.equals(text(R.id.titolo_offerta_dettaglio)));
    }

    @Test
    public void offerteDalMenuFinoAlSito() {
        openHome();
        menu(R.id.menu_offerte);
        assertTrue(shown() instanceof OffertePerTeFragment);
        RecyclerView list = list(R.id.list_offerte, 3);
        for (int i = 0; i < 3; i++) {
            View card = list.getChildAt(i);
            System.out.println(((TextView) card.findViewById(R.id.text_card_offerta)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.text_validita_offerta)).getText() + " | "
                    + card.findViewById(R.id.badge_in_scadenza).getVisibility());
        }
        tap(list.getChildAt(1));
        waitOfferta("Primavera di bellezza");
        System.out.println(text(R.id.descrizione_offerta) + " | " + text(R.id.validita_offerta));
        tap(home.findViewById(R.id.vai_al_sito));
        assertTrue(shown() instanceof ShopOnlineLightFragment);
        assertEquals("https://www.shop.example/offerte/primavera", ((ShopOnlineLightFragment) shown()).link);
    }
}
