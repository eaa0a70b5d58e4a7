/*
 * Lists Notifica items as cards whose icon marks the kind of notification, and opens a full-screen
 * fragment for the tapped one. Binding and the click handler decide the kind the same way: an
 * offer wins over a link, and a notification with neither is plain text. The click handler reads
 * the static list and FragmentManager set by the latest constructor. It then sends an analytics
 * event and replaces the content of R.id.fragment_container with slide animations. The transaction
 * goes on the back stack, so back returns to the list.
 */
package it.mivivia.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ListView;

import it.mivivia.app.R;
import it.mivivia.app.fragment.NotificaTestoFragment;
import it.mivivia.app.fragment.OffertaFragment;
import it.mivivia.app.fragment.ShopOnlineLightFragment;
import it.mivivia.app.model.Notifica;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.util.AnalyticsBuilder;

import java.util.List;

public class CardsNotificheAdapter extends RecyclerView.Adapter<CardsNotificheAdapter.CardNotificaHolder> {

    /**
     * Static, because the static holder's click listener reads them directly; every instance
     * shares them and each constructor call replaces them.
     */
    private static List<Notifica> cardNotificheList;
    private static FragmentManager fragmentManager;
    private static AppCompatActivity activity;

    public CardsNotificheAdapter(List<Notifica> cardNotificheList, FragmentManager fragmentManager, AppCompatActivity activity) {
        this.cardNotificheList = cardNotificheList;
        this.fragmentManager = fragmentManager;
        this.activity=activity;
    }

    @Override
    public CardNotificaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notifica_card_view, parent, false);
        return new CardNotificaHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CardNotificaHolder holder, int position) {
        Notifica card = cardNotificheList.get(position);
        holder.titoloN.setText(card.getTitle());
        holder.descrizioneN.setText(card.getDescription());


        // Offer is tested before link, so a notification carrying both gets the offer icon,
        // matching the order used on click.
        if (card.getOffer()!=null){
            holder.imageCardNotifica.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_offerta_per_te));
        }
        else if (card.getLink()!=null){
            holder.imageCardNotifica.setImageDrawable(activity.getResources().getDrawable(R.mipmap.link_sito));
        }
        else holder.imageCardNotifica.setImageDrawable(activity.getResources().getDrawable(R.mipmap.link_testo));
    }

    @Override
    public int getItemCount() {
        return cardNotificheList.size();
    }




    public static class CardNotificaHolder extends RecyclerView.ViewHolder {

        protected TextViewMivivia titoloN;
        protected TextViewMivivia descrizioneN;
        protected TextViewMivivia dataN;

        protected ImageView imageCardNotifica;

        public CardNotificaHolder(View itemView) {
            super(itemView);
            titoloN = (TextViewMivivia) itemView.findViewById(R.id.titolo_notifica);
            descrizioneN = (TextViewMivivia) itemView.findViewById(R.id.descrizione_notifica);
            imageCardNotifica= (ImageView) itemView.findViewById(R.id.image_card_notifica);


            //ANIMAZIONE HOME: carica la cards e le rende visibili
            AlphaAnimation fadeInAnimation =  new AlphaAnimation( 0, 1);
            // The fade runs once per holder creation, not when a recycled holder is rebound.
            itemView.startAnimation(fadeInAnimation);

            //Quando si clicca sulla cardVista, fare partire un nuovoFragment che mostri in fullscreen la vista in questione
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getAdapterPosition returns -1, the same value as ListView.INVALID_POSITION,
                    // while the item is being removed or not yet laid out; taps in that state are
                    // ignored.
                    if (getAdapterPosition() != ListView.INVALID_POSITION) {

                        // The position is read at click time rather than captured at bind, so it
                        // stays correct after items move.
                        Notifica notifica = cardNotificheList.get(getAdapterPosition());

                        Fragment fragment;
                        // Same precedence as the icon choice: offer, then link, then plain text.
                        if (notifica.getOffer()!=null){
                            AnalyticsBuilder.sendEvent("view_item", "UX", "Dettaglio notifica offerta - "+notifica.getId(),"Dettaglio notifica offerta - "+notifica.getTitle());

                            // The offer object goes to the fragment through its constructor.
                            fragment = new OffertaFragment(cardNotificheList.get(
                                    getAdapterPosition()).getOffer());
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left,
                                    R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            // replace removes the current fragment from the container.
                            // addToBackStack(null) lets back restore it, playing the second slide
                            // pair on pop.
                            fragmentTransaction.replace(R.id.fragment_container, fragment);
                            fragmentTransaction.addToBackStack(null);

                            // commit schedules the transaction on the main thread rather than
                            // running it at once.
                            fragmentTransaction.commit();
                        }
                        else if (notifica.getLink()!=null){
                            AnalyticsBuilder.sendEvent("view_item", "UX", "Dettaglio notifica link - "+notifica.getId(),"Dettaglio notifica link - "+notifica.getTitle());

                            fragment = new ShopOnlineLightFragment(cardNotificheList.get(
                                    getAdapterPosition()).getLink(), 1);
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left,
                                    R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            fragmentTransaction.replace(R.id.fragment_container, fragment);
                            fragmentTransaction.addToBackStack(null);

                            fragmentTransaction.commit();
                        }
                        else {
                            // The event carries the notification's id in its action and its title
                            // in its label, as in the other two branches.
                            AnalyticsBuilder.sendEvent("view_item", "UX", "Dettaglio notifica testo - "+notifica.getId(),"Dettaglio notifica testo - "+notifica.getTitle());

                            // A text notification needs no extra object; its title and description
                            // go straight into the fragment.
                            fragment = new NotificaTestoFragment(notifica.getTitle(), notifica.getDescription());
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left,
                                    R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            fragmentTransaction.replace(R.id.fragment_container, fragment);
                            fragmentTransaction.addToBackStack(null);

                            fragmentTransaction.commit();

                        }

                    }
                }
            });


        }



    }
}
