/*
 * Shows each BuonoFedelta as a card with its description and a validity line built from its start
 * and expiry dates. New cards fade in as their holders are created.
 */
package it.mivivia.app.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import it.mivivia.app.R;
import it.mivivia.app.model.BuonoFedelta;
import it.mivivia.app.model.TextViewMivivia;

import java.text.SimpleDateFormat;
import java.util.List;

public class CardsBuoniFedeltaAdapter extends RecyclerView.Adapter<CardsBuoniFedeltaAdapter.CardBuonoHolder> {

    /**
     * Static and shared by all instances; each constructor call replaces both, and
     * onBindViewHolder reads the string resource through the latest activity.
     */
    private static List<BuonoFedelta> buonoFedeltaList;
    private static AppCompatActivity activity;

    public CardsBuoniFedeltaAdapter(List<BuonoFedelta> buonoFedeltaList, AppCompatActivity activity) {
        this.buonoFedeltaList = buonoFedeltaList;
        this.activity=activity;
    }

    @Override
    public CardBuonoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.buono_fedelta_card_view, parent, false);
        return new CardBuonoHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CardBuonoHolder holder, int position) {
        BuonoFedelta buonoFedelta = buonoFedeltaList.get(position);

        holder.descrizioneBuono.setText(buonoFedelta.getDescrizione());

        // A new formatter per bind; dd/MM/yyyy is rendered with the default locale.
        SimpleDateFormat simpleDateFormat= new SimpleDateFormat("dd/MM/yyyy");
        String inizio = simpleDateFormat.format(buonoFedelta.getBuonoSpendibileDa());
        String scadenza = simpleDateFormat.format(buonoFedelta.getDataScadenza());

        // Example: start S and expiry E give the valido_dal text, a space, S, the fixed text ' al
        // ', then E, both dates as dd/MM/yyyy.
        holder.validitaBuono.setText(activity.getString(R.string.valido_dal)+" "+inizio+" al "+scadenza);
    }

    @Override
    public int getItemCount() {
        return buonoFedeltaList.size();
    }




    public static class CardBuonoHolder extends RecyclerView.ViewHolder {

        protected TextViewMivivia descrizioneBuono;
        protected TextViewMivivia validitaBuono;


        public CardBuonoHolder(View itemView) {
            super(itemView);
            // Looked up once per holder and reused on every bind.
            descrizioneBuono = (TextViewMivivia) itemView.findViewById(R.id.descrizione_buono);
            validitaBuono = (TextViewMivivia) itemView.findViewById(R.id.validita_buono);

            //ANIMAZIONE HOME: carica la cards e le rende visibili
            AlphaAnimation fadeInAnimation =  new AlphaAnimation( 0, 1);
            itemView.startAnimation(fadeInAnimation);
        }



    }
}
