/*
 * Shows a list of offers as cards in a RecyclerView and opens an offer's detail screen when its
 * card is tapped. The constructor stores the list, the fragment manager and the activity in static
 * fields, which lets the static holder class reach them from its click listener. onBindViewHolder
 * fills each card with the banner (from the in-memory bitmap cache or else through Glide), the
 * title, a validity line built from the offer dates, and an expiry badge. Each tap reads the
 * card's position at click time and swaps the fragment container to an OffertaFragment for that
 * offer.
 */
package it.mivivia.app.adapter;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import it.mivivia.app.R;
import it.mivivia.app.fragment.OffertaFragment;
import it.mivivia.app.model.Offerta;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.util.CacheBitmapManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CardsOfferteAdapter extends RecyclerView.Adapter<CardsOfferteAdapter.CardOffertaHolder> {

    /**
     * Lista di tutte le offerte
     */
    private static List<Offerta> cardOfferteList;
    /**
     * Glide options shared by every banner load: everything is kept in the disk cache, and the
     * image is scaled to fit inside the view without cropping.
     */
    private final RequestOptions requestOptions;
    /**
     * Static, so each new adapter overwrites it for all holders; it is the Glide context and the
     * source of the validity strings.
     */
    private static AppCompatActivity activity;
    private static FragmentManager fragmentManager;

    public CardsOfferteAdapter(List<Offerta> cardOfferteList, FragmentManager fm, AppCompatActivity activity) {
        this.cardOfferteList = cardOfferteList;
        this.fragmentManager = fm;
        this.activity = activity;

        requestOptions = new RequestOptions();

        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        requestOptions.centerInside();

    }

    /**
     * Looks up the card's subviews once per inflated view, so rebinding a recycled card does not
     * repeat findViewById.
     */
    public static class CardOffertaHolder extends RecyclerView.ViewHolder {
        protected ImageView image;
        protected TextViewMivivia text;
        protected Offerta offerta;
        protected TextViewMivivia validita;
        protected ImageView badgeValidita;
        protected RelativeLayout layoutBadge;

        public CardOffertaHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image_card_offerta);
            text = v.findViewById(R.id.text_card_offerta);
            validita = v.findViewById(R.id.text_validita_offerta);
            badgeValidita = v.findViewById(R.id.badge_in_scadenza);
            layoutBadge = v.findViewById(R.id.layout_badge);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at tap time, so the offer opened matches the
                    // card's current place in the list. It is -1 while the card is being removed
                    // or laid out again, and the tap then does nothing.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    OffertaFragment offertaFragment = new OffertaFragment(cardOfferteList.get(getAdapterPosition()));
                    // Replaces the current screen with the offer detail, with slide animations for
                    // enter and exit and for their reverse on back. Adding the transaction to the
                    // back stack lets Back return to the list.
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right );
                    transaction.replace(R.id.fragment_container, offertaFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }
    }


    @Override
    public CardOffertaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offerta_card_view, parent, false);
        return new CardOffertaHolder(v);
    }

    @Override
    public void onBindViewHolder(CardOffertaHolder holder, int position) {
        Offerta offerta = cardOfferteList.get(position);

        holder.offerta = offerta;

        // The banner URL is the cache key. A hit is shown at once, and a miss is loaded by Glide
        // with the disk-caching options above.
        Bitmap memThumbnail = CacheBitmapManager.getBitmapFromMemCache(offerta.getBanner());

        if ( memThumbnail != null ) {

            holder.image.setImageBitmap(memThumbnail);
        }
        else {
            Glide.with(activity).applyDefaultRequestOptions(requestOptions).load(offerta.getBanner()).into(holder.image);
        }

        holder.text.setText(offerta.getTitle());

        String inizio = null;
        String fine = null;

        // The start date is formatted only when there is no end date. An offer with an end date
        // therefore shows only the "fino al" text and its end date, formatted as dd-MM-yyyy.
        if ( offerta.getStartDate() != null && offerta.getEndDate() == null ) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            inizio = formatter.format(offerta.getStartDate());
        }

        if ( offerta.getEndDate() != null ) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            fine = formatter.format(offerta.getEndDate());
        }

        if ( inizio != null && fine != null ) {
            holder.validita.setText(activity.getString(R.string.valida) + " " + activity.getString(R.string.dal) + " " + inizio + " " + activity.getString(R.string.al) + " " + fine );
        }
        else if ( inizio != null && fine == null ) {
            holder.validita.setText(activity.getString(R.string.valida) + " " + activity.getString(R.string.dal) + " " + inizio );
        }
        else if ( inizio == null && fine != null ) {
            holder.validita.setText(activity.getString(R.string.fino_al) + " " + fine );
        }
        else {
            // Clears text that a reused card may still hold from an earlier offer with dates.
            holder.validita.setText("");
        }

        // The badge shows when the end date is set, lies after the epoch, and is less than three
        // days away: 1000*60*60*24*3 = 259,200,000 ms. An end 50 hours ahead gives 180,000,000 ms,
        // which is under the limit, so the badge shows. An end date already passed gives a
        // negative difference and also shows the badge.
        if ( offerta.getEndDate() != null && offerta.getEndDate().getTime() > 0 && (offerta.getEndDate().getTime()) - (new Date()).getTime() < (1000 * 60 * 60 * 24 * 3) ) {
            holder.badgeValidita.setVisibility(View.VISIBLE);
            // Draws the badge layout above the banner and text that share its parent.
            holder.layoutBadge.bringToFront();
        }
        else {
            // Hides the badge on a reused card that showed it for another offer.
            holder.badgeValidita.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return cardOfferteList.size();
    }
}
