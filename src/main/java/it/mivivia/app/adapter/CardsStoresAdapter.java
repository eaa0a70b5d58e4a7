/*
 * Shows the store list as cards in a RecyclerView, with an optional loading footer at the end. The
 * footer is a placeholder Store that addFooter appends and marks with a flag. While the flag is
 * set, getItemViewType treats the last position as FOOTER, and binding hides the card and shows
 * the progress bar. Each holder handles three taps: the card opens the store detail, the phone
 * icon opens the dialer, and the navigation icon opens map directions; the two icons also send an
 * analytics event. The list, activity and fragment manager are static, so listeners in the static
 * holder can read them, and an adapter must be constructed before any holder.
 */
package it.mivivia.app.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.mivivia.app.R;
import it.mivivia.app.fragment.DettaglioStoreFragment;
import it.mivivia.app.model.Store;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.util.AnalyticsBuilder;

import java.util.List;
import java.util.regex.Pattern;

/**
 *
 * Utilizzato dall'applicazione per la lista degli store
 */

public class CardsStoresAdapter extends RecyclerView.Adapter<CardsStoresAdapter.CardStoreHolder> {

    /**
     * View-type codes returned by getItemViewType; both types inflate the same layout.
     */
    private static final int ITEM = 0;
    private static final int FOOTER = 1;

    /**
     * True between addFooter and removeFooter. While it is set, the list's last element is the
     * placeholder, not a real store.
     */
    private boolean isFooterAdded;

    /**
     * Lista di tutti i negozi
     */
    public static List<Store> cardStoresList;
    private static FragmentManager fragmentManager;
    private static AppCompatActivity activity;

    public CardsStoresAdapter(List<Store> cardStoresList, FragmentManager fm, AppCompatActivity activity) {

        // Keeps the caller's list object, so addAll and the footer methods change that same list.
        this.cardStoresList = cardStoresList;
        this.fragmentManager = fm;
        this.activity = activity;

    }

    @Override
    public CardStoreHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // One layout serves both stores and the footer; the footer differs only in which views are
        // visible.
        View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.store_card_view, parent, false);

        return new CardStoreHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 stores plus the footer placeholder, getItemCount is 11 and position 10 is
        // FOOTER. Without the flag, every position is ITEM.
        return (position == getItemCount() - 1 && isFooterAdded) ? FOOTER : ITEM;
    }

    @Override
    public void onBindViewHolder(CardStoreHolder holder, int position) {

        if (getItemViewType(position) == FOOTER) {
            holder.cardView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        else {

            if ( cardStoresList != null && cardStoresList.size() > 0) {

                Store store = cardStoresList.get(position);

                holder.id = store.getId();
                holder.position = position;

                // Coordinates are stored longitude first (index 0) and latitude second (index 1).
                // A store without a position clears the values a reused holder may still hold from
                // another store.
                if ( store.getPosition() != null ) {
                    holder.latitude = String.valueOf(  store.getPosition().getDataPosition().getCoordinates().get(1) );
                    holder.longitude = String.valueOf( store.getPosition().getDataPosition().getCoordinates().get(0) );
                }
                else {
                    holder.latitude = null;
                    holder.longitude = null;
                }

                holder.citta.setText(store.getLocality());
                // Region is the "present" text with the first occurrence of the locality removed.
                // For example, "Milano MI" with locality "Milano" gives "MI". The locality is
                // matched literally.
                String presentRegione = store.getPresent().replaceFirst(Pattern.quote(store.getLocality()),"").trim();
                holder.regione.setText(presentRegione);
                holder.indirizzo.setText(store.getStreet());
                holder.telefono.setText(store.getPhone());

            }

        }
    }

    @Override
    public int getItemCount() {

        // Includes the footer placeholder, since it lives in the list.
        return cardStoresList.size();
    }

    public static class CardStoreHolder  extends RecyclerView.ViewHolder {

        protected Store store;
        protected View v;

        protected Long id;
        protected String latitude;
        protected String longitude;
        protected int position;

        protected CardView cardView;

        protected TextViewMivivia citta;
        protected TextViewMivivia regione;
        protected TextViewMivivia indirizzo;
        protected TextViewMivivia telefono;
        protected TextViewMivivia email;
        protected ProgressBar progressBar;

        public CardStoreHolder(View v) {

            super (v);

            this.cardView = v.findViewById(R.id.card_view);

            this.citta = v.findViewById(R.id.citta_text_view);
            this.regione = v.findViewById(R.id.regione_text_view);
            this.indirizzo = v.findViewById(R.id.indirizzo_text_view);
            // Resolves the theme's selectable background so the address and phone texts show touch
            // feedback. This reads the static activity set by a constructor.
            TypedValue outValue = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            this.indirizzo.setBackgroundResource(outValue.resourceId);
            this.telefono = v.findViewById(R.id.telefono_text_view);
            this.telefono.setBackgroundResource(outValue.resourceId);
            this.email = v.findViewById(R.id.email_text_view);
            this.progressBar = v.findViewById(R.id.progressBar);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // -1 while the card is being removed or laid out again: the tap does nothing
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The position is read again at tap time, so the store opened matches the
                    // card's current place in the list.
                    DettaglioStoreFragment dettaglioStoreFragment = DettaglioStoreFragment.newInstance(cardStoresList.get(getAdapterPosition()));

                    Bundle bundle = new Bundle();
                    // The arguments bundle carries the same store as a Serializable under the key
                    // "store".
                    bundle.putSerializable("store", cardStoresList.get(getAdapterPosition()));

                    dettaglioStoreFragment.setArguments(bundle);

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right );
                    transaction.replace(R.id.fragment_container, dettaglioStoreFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                }

            });

            ImageView callStore = v.findViewById(R.id.call_store);
            callStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    AnalyticsBuilder.sendEvent("view_item", "UX", "Telefona store - " + cardStoresList.get(getAdapterPosition()).getId(), "Telefona store - " + cardStoresList.get(getAdapterPosition()).getName());
                    // Uses the number currently shown on the card, read from its text view at tap
                    // time. ACTION_DIAL opens the dialer with the number filled in; it does not
                    // place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefono.getText().toString()));
                    activity.startActivity(intent);
                }
            });

            ImageView navStore = v.findViewById(R.id.nav_store);
            navStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    AnalyticsBuilder.sendEvent("view_item", "UX", "Naviga store - " + cardStoresList.get(getAdapterPosition()).getId(), "Naviga store - " + cardStoresList.get(getAdapterPosition()).getName());
                    // Uses the coordinates saved when the card was bound, in the
                    // latitude,longitude order the Maps directions URL expects.
                    Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination="+latitude+","+longitude);
                    Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    activity.startActivity(intent);
                }
            });

        }

    }

    public List<Store> getList() {
        return cardStoresList;
    }

    /**
     * Appends without notifying, so the caller must tell RecyclerView about the inserted range.
     */
    public void addAll(List<Store> list) {
        cardStoresList.addAll(list);
    }

    /**
     * The caller must notify the insertion. The empty Store is counted by getItemCount and bound
     * as the loading row.
     */
    public void addFooter() {
        isFooterAdded = true;
        cardStoresList.add(new Store());
    }

    /**
     * Drops the last element when the list is non-empty, on the assumption that it is the footer
     * placeholder. Call this before addAll, or the last new store is removed instead.
     */
    public void removeFooter() {
        isFooterAdded = false;
        if ( cardStoresList.size() > 0 )
            cardStoresList.remove(cardStoresList.size() - 1);
    }
}
