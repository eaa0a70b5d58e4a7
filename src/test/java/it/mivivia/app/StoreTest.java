package it.mivivia.app;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.adapter.CardsStoresAdapter;
import it.mivivia.app.fragment.StoreLocatorFragment;

public class StoreTest extends AppTestBase {

    private HomeActivity home;

    private Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void esplora() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
        settle();
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.menu_store_locator, 0);
        settle();
        System.out.println("current " + current());
        RecyclerView list = home.findViewById(R.id.list_stores);
        waitUntil(() -> list.getAdapter().getItemCount() >= 20);
        settle();
        System.out.println("count " + list.getAdapter().getItemCount());
        for (int i = 0; i < CardsStoresAdapter.cardStoresList.size(); i++) System.out.println(CardsStoresAdapter.cardStoresList.get(i).getName());
        android.widget.AutoCompleteTextView ac = home.findViewById(R.id.autocomplete);
        ac.requestFocus();
        ac.setText("Roma");
        settle();
        System.out.println("adapter count " + ac.getAdapter().getCount() + " showing " + ac.isPopupShowing() + " focus " + ac.hasFocus() + " wf " + ac.hasWindowFocus() + " enough " + ac.enoughToFilter());
        ac.showDropDown(); System.out.println("after show " + ac.isPopupShowing());
        for (int k : new int[]{android.view.KeyEvent.KEYCODE_DPAD_DOWN, android.view.KeyEvent.KEYCODE_ENTER}) {
            ac.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, k));
            ac.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, k));
        }
        settle();
        System.out.println("text " + ac.getText());
        for (int i = 0; i < 3; i++) System.out.println(CardsStoresAdapter.cardStoresList.get(i).getName());
        tap(list.findViewHolderForAdapterPosition(0).itemView);
        settle();
        System.out.println("current " + current());
        waitUntil(() -> home.findViewById(R.id.layout_circle).getVisibility() == android.view.View.GONE);
        for (int id : new int[]{R.id.text_city_store_image, R.id.indirizzo_dettaglio_store, R.id.cap_citta_dettaglio_store, R.id.telefono_dettaglio_store, R.id.text_aperto_chiuso, R.id.giorno_chiusura_dettaglio_store, R.id.orari_dettaglio_store, R.id.titolo_box_evento1, R.id.date_box_evento1, R.id.descrizione_box_evento1})
            System.out.println(home.getResources().getResourceEntryName(id) + " = " + ((android.widget.TextView) home.findViewById(id)).getText());
    }
}
