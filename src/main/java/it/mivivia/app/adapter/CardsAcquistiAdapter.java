/*
 * Feeds a RecyclerView with one card per Acquisto from the list given to the constructor,
 * inflating acquisto_card_view for each row and fading every card in when its holder is created.
 */
package it.mivivia.app.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import it.mivivia.app.R;
import it.mivivia.app.model.Acquisto;

import java.util.List;

public class CardsAcquistiAdapter extends RecyclerView.Adapter<CardsAcquistiAdapter.CardAcquistoHolder> {

    /**
     * Static, so every adapter instance and the static holder class share them, and each
     * constructor call replaces them for all.
     */
    private static List<Acquisto> cardAcquistiList;
    private static FragmentManager fragmentManager;
    private static AppCompatActivity activity;

    public CardsAcquistiAdapter(List<Acquisto> cardAcquistiList, FragmentManager fragmentManager, AppCompatActivity activity) {
        this.cardAcquistiList = cardAcquistiList;
        this.fragmentManager = fragmentManager;
        this.activity = activity;
    }

    @Override
    public CardAcquistoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.acquisto_card_view, parent, false);
        return new CardAcquistoHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CardAcquistoHolder holder, int position) {
        Acquisto acquisto = cardAcquistiList.get(position);

    }

    @Override
    public int getItemCount() {
        // Row count follows the shared static list, so it reflects the list from the latest
        // constructor call.
        return cardAcquistiList.size();
    }




    public static class CardAcquistoHolder extends RecyclerView.ViewHolder {

        public CardAcquistoHolder(View itemView) {
            super(itemView);


            //ANIMAZIONE HOME: carica la cards e le rende visibili
            AlphaAnimation fadeInAnimation =  new AlphaAnimation( 0, 1);
            itemView.startAnimation(fadeInAnimation);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });




        }



    }
}
