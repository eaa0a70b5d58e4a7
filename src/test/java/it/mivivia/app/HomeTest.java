package it.mivivia.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.activity.LoginActivity;
import it.mivivia.app.fragment.FidelityFragment;
import it.mivivia.app.fragment.HomeFragment;
import it.mivivia.app.fragment.NotificheFragment;
import it.mivivia.app.fragment.OffertaFragment;
import it.mivivia.app.fragment.OffertePerTeFragment;
import it.mivivia.app.fragment.ShopOnlineLightFragment;
import it.mivivia.app.fragment.StoreLocatorFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-10, 25, 27: home banners, drawer and logout, contact links, search, shop online, update check. */
public class HomeTest extends AppTestBase {

    static HomeActivity openHome(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        settle();
        return home;
    }

    static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String title(HomeActivity home) {
        return home.getSupportActionBar().getTitle().toString();
    }

    /** Taps a drawer item as the NavigationView does. */
    static void drawer(HomeActivity home, int id) {
        home.<android.support.design.widget.NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    static WebView webView(HomeActivity home) {
        return shown(home).getView().findViewById(R.id.webview_shop_mivivia);
    }

    @Test
    public void homeBannersShowOffersAndOpenThem() {
        HomeActivity home = openHome(null);
        View offerta = home.findViewById(R.id.offerta_home);
        waitUntil(() -> home.findViewById(R.id.offerta_home_block).getVisibility() == View.VISIBLE);
        assertEquals("Primavera di bellezza", ((TextView) offerta.findViewById(R.id.text_card_offerta)).getText().toString());
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, 25);
        assertEquals("Fino al " + new SimpleDateFormat("dd-MM-yyyy").format(end.getTime()),
                ((TextView) offerta.findViewById(R.id.text_validita_offerta)).getText().toString());
        View cadeau = home.findViewById(R.id.cadeau_home);
        assertEquals("Idea regalo", ((TextView) cadeau.findViewById(R.id.text_card_offerta)).getText().toString());
        assertTrue(prefs().getString("home_content", "").contains("Primavera di bellezza"));

        // pull to refresh fetches again and stops the spinner
        prefs().edit().remove("home_content").commit();
        ((HomeFragment) shown(home)).onRefresh();
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_request);
        waitUntil(() -> !swipe.isRefreshing());
        assertTrue(prefs().getString("home_content", "").contains("Idea regalo"));

        tap(offerta);
        assertTrue(shown(home) instanceof OffertaFragment);
        assertEquals("Offerte per te", title(home));
    }
}
