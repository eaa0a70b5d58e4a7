/*
 * Robolectric tests that drive HomeActivity through the store locator: opening the list from the
 * drawer, switching between list and map from the options menu, and opening a store's detail
 * either by tapping a card or by committing a DettaglioStoreFragment directly. Most tests begin
 * with openStoreList, which waits for the "storeList" preference and then returns the adapter's
 * list, so later assertions can watch that list being reordered. Each test sets the shared home
 * field before the view helpers read it. runUntil drains the main looper one task at a time,
 * unlike waitUntil, so a test can stop between two asynchronous answers. openDetail and the paging
 * test depend on this.
 */
package it.mivivia.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.adapter.CardsStoresAdapter;
import it.mivivia.app.fragment.DettaglioStoreFragment;
import it.mivivia.app.fragment.MappaStoreFragment;
import it.mivivia.app.fragment.StoreLocatorFragment;
import it.mivivia.app.model.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Store list, store map, store detail. */
public class StoreTest extends AppTestBase {

    /**
     * Set by each test, directly or through openStoreList, before any helper that looks up views
     * or fragments is called.
     */
    private HomeActivity home;

    /** Home, then the drawer's store locator; returns the stores once all pages came in. */
    private List<Store> openStoreList() {
        // setup() takes the activity through create, start and resume, so the drawer and the
        // fragment container exist before the menu action runs.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_store_locator, 0);
        // Waiting on the cached list rather than on the adapter's item count is what makes the
        // returned list complete; the first test checks for 20 entries.
        waitUntil(() -> prefs().getString("storeList", null) != null);
        assertTrue(current() instanceof StoreLocatorFragment);
        // Tests keep this list and assert on it after a place is picked, expecting it to show the
        // new order.
        return ((CardsStoresAdapter) ((RecyclerView) home.findViewById(R.id.list_stores)).getAdapter()).getList();
    }

    private Fragment current() {
        // After a replace, this is the new fragment once the transaction has been executed; before
        // that it is still the old one.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void tapCard(int position) {
        RecyclerView list = home.findViewById(R.id.list_stores);
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so
        // the card is scrolled into view and laid out first.
        list.scrollToPosition(position);
        settle();
        tap(list.findViewHolderForAdapterPosition(position).itemView);
        waitForDetail();
    }

    /** Runs main-thread tasks one at a time until the condition holds; later answers stay queued. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The 10-second deadline is in wall time. When the main looper is idle, the loop sleeps 10
        // ms so background threads can post their answers. Otherwise it runs exactly one task and
        // checks the condition again.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    private void waitForDetail() {
        // The detail must already be current when this is called; the loading circle going GONE is
        // then taken as its refresh having finished.
        assertTrue(current() instanceof DettaglioStoreFragment);
        waitUntil(() -> home.findViewById(R.id.layout_circle).getVisibility() == View.GONE);
    }

    /** The detail opens and shows the cached part; its refresh has not come back yet. */
    private void openDetail(Store store) throws InterruptedException {
        DettaglioStoreFragment detail = DettaglioStoreFragment.newInstance(store);
        // The commit is asynchronous. runUntil drives the looper only until the view exists, so
        // the VISIBLE check below shows that the refresh answer has not been handled yet.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, detail).commit();
        runUntil(() -> detail.getView() != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_circle).getVisibility());
    }

    private Intent started() {
        // peekNextStartedActivity leaves the intent queued while polling. getNextStartedActivity
        // then consumes it, so a second call waits for the next intent (a dial, then a
        // navigation).
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void storeListPagesCachesAndSortsByPickedPlace() {
        List<Store> stores = openStoreList();
        // 20 stores: a page of 15 chains to a short page of 5, no footer left behind
        assertEquals(20, stores.size());
        assertEquals(20, new Gson().fromJson(prefs().getString("storeList", null), Store[].class).length);
        // With no known location, stores keep the backend's order. The name is the store's, while
        // its card shows the city.
        assertEquals("Buenos Aires", stores.get(0).getName());
        assertEquals("Milano", ((TextView) ((RecyclerView) home.findViewById(R.id.list_stores))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.citta_text_view)).getText().toString());
        // Tapped while the list is bound anew, a card opens nothing
        RecyclerView list = home.findViewById(R.id.list_stores);
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        // After notifyDataSetChanged the holders have no adapter position until the next layout,
        // so the tap on the old card view must be ignored.
        list.getAdapter().notifyDataSetChanged();
        tap(card);
        assertTrue(current() instanceof StoreLocatorFragment);

        // another key asks nothing; Back asks whether to leave, and "No" stays
        onlyBackAsksToLeave(home);

        // Places answers only inside the bounds given (Italy)
        AutoCompleteTextView autocomplete = home.findViewById(R.id.autocomplete);
        autocomplete.requestFocus();
        autocomplete.setText("Roma");
        // Suggestions load asynchronously; the adapter count going above zero means the answer for
        // "Roma" has arrived.
        waitUntil(() -> autocomplete.getAdapter().getCount() > 0);
        // the window is not shown under Robolectric, so the view does not open its list by itself
        autocomplete.showDropDown();
        ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Roma, RM, Italia", suggestions.getItemAtPosition(0).toString());
        // Simulates a tap on the first suggestion by building its row view and clicking position
        // 0.
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        settle();
        // The list returned earlier is expected to be re-sorted by distance from the picked place:
        // both Roma stores first, then Napoli Toledo.
        assertEquals("Roma Termini", stores.get(0).getName());
        assertEquals("Roma Prati", stores.get(1).getName());
        assertEquals("Napoli Toledo", stores.get(2).getName());
    }

    @Test
    public void mapMarkersCardDetailAndBackToList() {
        openStoreList();
        shadowOf(home).clickMenuItem(R.id.action_mappa);
        settle();
        assertTrue(current() instanceof MappaStoreFragment);
        // A one-element array lets the getMapAsync callback store the map for the polling lambda
        // below.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) home.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        assertEquals(20, map[0].getMarkers().size());
        // Markers follow list order, so index 14 is the 15th store of the list.
        Marker roma = map[0].getMarkers().get(14);
        assertEquals("Roma Termini", roma.getTitle());
        assertEquals(41.901, roma.getPosition().latitude, 1e-9);
        assertEquals(12.496, roma.getPosition().longitude, 1e-9);
        // centred on the first store of the list
        assertEquals(map[0].getMarkers().get(0).getPosition().latitude, map[0].getCameraTarget().latitude, 1e-9);

        View card = home.findViewById(R.id.modal_bottom);
        // The first marker is selected before Roma, so the z-index checks below show that
        // selection moves: Roma is raised to 5 and the first marker drops back to 0.
        map[0].clickMarker(map[0].getMarkers().get(0));
        settle();
        map[0].clickMarker(roma);
        settle();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(5f, roma.getZIndex(), 0);
        assertEquals(0f, map[0].getMarkers().get(0).getZIndex(), 0);
        assertEquals("Roma", text(R.id.citta_text_view));
        assertEquals("Via Nazionale 100", text(R.id.indirizzo_text_view));
        assertEquals("Lazio", text(R.id.regione_text_view));

        // The call button starts ACTION_DIAL with the store's phone as a tel: URI, spaces kept.
        card.findViewById(R.id.call_store).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:06 0000 0115", call.getData().toString());
        card.findViewById(R.id.nav_store).performClick();
        // The directions link carries the marker's latitude and longitude, in that order.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=41.901,12.496", started().getDataString());

        // Tapping the bottom card opens the detail, whose header shows the city in upper case.
        tap(card);
        waitForDetail();
        assertEquals("ROMA", text(R.id.text_city_store_image));
        // Back returns to the map, not to the list, because the detail was opened over the map.
        home.onBackPressed();
        settle();
        assertTrue(current() instanceof MappaStoreFragment);
        shadowOf(home).clickMenuItem(R.id.action_store_list);
        settle();
        assertTrue(current() instanceof StoreLocatorFragment);
    }

    @Test
    public void detailOfNearestStoreWithTabsCallAndNavigate() {
        // a known location: the backend is asked with lat/lng (and the gallery) and answers nearest first
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission granted, GPS enabled and a last known fix at 45.4781, 9.2103, so the app
        // finds a current position when the list loads.
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.4781);
        here.setLongitude(9.2103);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        List<Store> stores = openStoreList();
        // Nearest first: the Buenos Aires store is closest to the fix and Palermo Ruggero, the
        // 20th, is farthest.
        assertEquals("Buenos Aires", stores.get(0).getName());
        assertEquals("Palermo Ruggero", stores.get(19).getName());
        // Today's hours are read from the list, so the detail assertion does not depend on the day
        // of the week.
        String today = stores.get(0).getOpeningHours().getToday();

        tapCard(0);
        assertEquals("MILANO", text(R.id.text_city_store_image));
        assertEquals("Corso Buenos Aires 20", text(R.id.indirizzo_dettaglio_store));
        assertEquals("20124, Milano", text(R.id.cap_citta_dettaglio_store));
        assertEquals("02 0000 0101", text(R.id.telefono_dettaglio_store));
        assertEquals(today, text(R.id.orari_dettaglio_store));
        // The open/closed label depends on the current clock, so either value is accepted.
        assertTrue(text(R.id.text_aperto_chiuso).matches("Ora (aperto|chiuso)"));
        assertEquals("", text(R.id.giorno_chiusura_dettaglio_store));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager_gallery_store)).getAdapter().getCount());
        // beauty-time tab (shown first), from getBeautyTime
        assertEquals("Prova trucco gratuita", text(R.id.titolo_box_evento1));
        // Only the prefix is checked, because the date shown moves with the current day.
        assertTrue(text(R.id.date_box_evento1).startsWith("Il "));
        assertEquals("Trucco sposa", text(R.id.descrizione_box_evento1));

        tap(home.findViewById(R.id.tab_aperture_domenicali));
        assertEquals("Domenica aperto", text(R.id.titolo_box_evento1));
        assertEquals("10:00-19:00", text(R.id.date_box_evento1));
        tap(home.findViewById(R.id.tab_aperture_speciali));
        // Only the suffix is checked, because the leading part holds a date relative to today.
        assertTrue(text(R.id.titolo_box_evento1).endsWith(": aperto 10:00-22:00"));
        assertEquals("Apertura serale", text(R.id.descrizione_box_evento1));
        assertTrue(text(R.id.titolo_box_evento2).endsWith(": chiuso"));
        // A second box is shown because this store has two special openings.
        assertEquals(View.VISIBLE, home.findViewById(R.id.titolo_box_evento2).getVisibility());
        // back on beauty time: as first shown, date row included
        tap(home.findViewById(R.id.tab_beauty_time));
        assertEquals("Prova trucco gratuita", text(R.id.titolo_box_evento1));
        assertEquals(View.VISIBLE, home.findViewById(R.id.date_box_evento1).getVisibility());

        tap(home.findViewById(R.id.box_telefono_dettaglio_store));
        assertEquals("tel:02 0000 0101", started().getDataString());
        shadowOf(home).clickMenuItem(R.id.action_navigation);
        // The geo: URI puts the position in lat,lng order, while the bracketed label keeps the
        // [lng, lat] order of the coordinates.
        assertEquals("geo:45.4781,9.2103?q=45.4781,9.2103([9.2103, 45.4781])", started().getDataString());
    }

    @Test
    public void detailWithoutLocationOpensWithoutGalleryNoBeautyTimeNoSunday() {
        List<Store> stores = openStoreList();
        // Without a location the order is the default one, and Navigli is third.
        assertEquals("Navigli", stores.get(2).getName());
        tapCard(2);
        assertEquals("MILANO", text(R.id.text_city_store_image));
        // With no location the detail gets no gallery pages.
        assertEquals(0, ((ViewPager) home.findViewById(R.id.pager_gallery_store)).getAdapter().getCount());
        assertTrue(text(R.id.giorno_chiusura_dettaglio_store).length() > 0);
        // The same placeholder appears on the special-openings and beauty-time tabs when there is
        // nothing to show, while the Sunday tab falls back to "Domenica chiuso".
        assertEquals("Nessun beauty time in programma", text(R.id.descrizione_box_evento1));
        tap(home.findViewById(R.id.tab_aperture_domenicali));
        assertEquals("Domenica chiuso", text(R.id.titolo_box_evento1));
        tap(home.findViewById(R.id.tab_aperture_speciali));
        assertEquals("Nessun beauty time in programma", text(R.id.descrizione_box_evento1));
        tap(home.findViewById(R.id.tab_beauty_time));
        assertEquals("Nessun beauty time in programma", text(R.id.descrizione_box_evento1));
        // back on the list, every store is still there
        home.onBackPressed();
        settle();
        assertTrue(current() instanceof StoreLocatorFragment);
        // The list size is still 20 after coming back, so returning from the detail does not
        // reload only the first page.
        assertEquals(20, stores.size());
    }

    @Test
    public void openClosedLabelFromTodaysHours() {
        // Taken once before the loop. A range counts as open only strictly inside its bounds, so
        // at exactly 00:00 or 23:59 the full-day case expects "Ora chiuso".
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[][] cases = {
                {"00:00-23:59", now.equals("00:00") || now.equals("23:59") ? "Ora chiuso" : "Ora aperto"},
                {"00:00-00:01", "Ora chiuso"},          // strictly between: never open
                {"09:00-13:00-15:00", "Orari di apertura"},
                {"", "Ora chiuso"}};
        for (String[] c : cases) {
            // The store is built from JSON with only today's hours and an empty week, so the label
            // comes from c[0] alone.
            Store store = new Gson().fromJson("{\"id\":3,\"name\":\"Navigli\",\"locality\":\"Milano\",\"opening_hours\":{\"today\":\""
                    + c[0] + "\",\"this_week\":{}}}", Store.class);
            home.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, DettaglioStoreFragment.newInstance(store)).commit();
            settle();
            waitForDetail();
            // c[0] is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], text(R.id.text_aperto_chiuso));
        }
    }

    @Test
    public void placePickedWhileAPageLoadsKeepsTheShownListAndAFailedLoadStopsTheSpinner() throws InterruptedException {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_store_locator, 0);
        // runUntil is used instead of settle, so answers that arrive later stay queued and the
        // place can be picked between the two pages.
        runUntil(() -> current() instanceof StoreLocatorFragment);
        AutoCompleteTextView autocomplete = home.findViewById(R.id.autocomplete);
        autocomplete.requestFocus();
        autocomplete.setText("Roma");
        RecyclerView list = home.findViewById(R.id.list_stores);
        // both answers come in; the place is picked with the first page shown (and its loading
        // footer) while the second is still on its way
        Thread.sleep(500);
        // 16 rows means the first page of 15 plus the loading footer, with the second page not yet
        // handled.
        runUntil(() -> autocomplete.getAdapter().getCount() > 0 && list.getAdapter().getItemCount() == 16);
        autocomplete.showDropDown();
        ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        waitUntil(() -> prefs().getString("storeList", null) != null);
        // Once the cache is written, the shown list has all 20 stores and no footer row, even
        // though a place was picked meanwhile.
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollToPosition(19);
        settle();
        // the last store shows as a card, not as the loading footer
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(19).itemView.findViewById(R.id.card_view).getVisibility());

        // the backend gone, the list's request fails and its spinner goes
        backend.stop();
        shadowOf(home).clickMenuItem(R.id.action_mappa);
        settle();
        shadowOf(home).clickMenuItem(R.id.action_store_list);
        settle();
        waitUntil(() -> current().getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void mapWithoutCachedListShowsTheBackendsStores() {
        openStoreList();
        // Removing the cached list makes the map fetch stores itself instead of reading the cache.
        prefs().edit().remove("storeList").commit();
        shadowOf(home).clickMenuItem(R.id.action_mappa);
        waitUntil(() -> prefs().getString("storeList", null) != null);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) home.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null && map[0].getMarkers().size() > 0);
        // the first page of the list, a marker each
        assertEquals(15, new Gson().fromJson(prefs().getString("storeList", null), Store[].class).length);
        assertEquals(15, map[0].getMarkers().size());
        assertEquals("Buenos Aires", map[0].getMarkers().get(0).getTitle());
    }

    @Test
    public void revisitedDetailWithoutWeekOrNoteRedrawsTheTabPickedDuringTheRefresh() throws InterruptedException {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        // seen before (its beauty times cached); no week, and an opening without a note
        prefs().edit().putString("beautyTimes3", "[]").commit();
        // No this_week, and a special opening without a note.
        Store store = new Gson().fromJson("{\"id\":3,\"name\":\"Navigli\",\"locality\":\"Milano\",\"opening_hours\":{\"today\":\"\"},"
                + "\"special_openings\":{\"data\":[{\"present\":\"15/08: chiuso\"}]}}", Store.class);
        openDetail(store);
        // The tab is picked while the refresh is still pending (openDetail checked the circle).
        // When the refresh lands, it must redraw this tab, and with no week it shows Sunday as
        // closed.
        home.findViewById(R.id.tab_aperture_domenicali).performClick();
        waitForDetail();
        assertEquals("Domenica chiuso", text(R.id.titolo_box_evento1));

        openDetail(store);
        home.findViewById(R.id.tab_aperture_speciali).performClick();
        waitForDetail();
        assertEquals("15/08: chiuso", text(R.id.titolo_box_evento1));
        // With no note, the description row is hidden rather than left empty.
        assertEquals(View.GONE, home.findViewById(R.id.descrizione_box_evento1).getVisibility());
    }
}
