/*
 * Shows address-book entries as cards in a RecyclerView, one card per RubricaResponse. Each holder
 * looks up the card's text views once. onBindViewHolder then writes the label, full name, locality
 * line, address, country, phone numbers and email of the entry at that position. getList returns
 * the same list object the adapter reads, so changes made through it appear after the caller
 * notifies the adapter.
 */
package it.mivivia.app.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.mivivia.app.R;
import it.mivivia.app.model.RubricaResponse;
import it.mivivia.app.model.TextViewMivivia;

import java.util.List;

public class CardsRubricaAdapter extends RecyclerView.Adapter<CardsRubricaAdapter.CardRubricaHolder> {

    /**
     * Lista delle voci in rubrica
     */
    private List<RubricaResponse> cardRubricaList;
    private static FragmentManager fragmentManager;

    public CardsRubricaAdapter(List<RubricaResponse> rubricaResponses, FragmentManager fm) {
        this.cardRubricaList = rubricaResponses;
        this.fragmentManager = fm;
    }

    /**
     * Inner class, so each holder belongs to an adapter instance; it keeps the seven text views of
     * one card.
     */
    public class CardRubricaHolder extends RecyclerView.ViewHolder {
        protected TextViewMivivia titolo;
        protected TextViewMivivia nome;
        protected TextViewMivivia cittaProvinciaCap;
        protected TextViewMivivia indirizzo;
        protected TextViewMivivia telefono;
        protected TextViewMivivia nazione;
        protected TextViewMivivia email;

        public CardRubricaHolder(View v) {
            super(v);
            titolo = v.findViewById(R.id.titolo_rubrica);
            nome = v.findViewById(R.id.nome_contatto_rubrica);
            cittaProvinciaCap = v.findViewById(R.id.citta_provincia_cap_rubrica);
            indirizzo = v.findViewById(R.id.indirizzo_rubrica);
            telefono = v.findViewById(R.id.telefono_rubrica);
            nazione = v.findViewById(R.id.stato_rubrica);
            email = v.findViewById(R.id.email_rubrica);
        }
    }

    @Override
    public CardRubricaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rubrica_card_view, parent, false);
        return new CardRubricaHolder(v);
    }

    public List<RubricaResponse> getList() {
        return cardRubricaList;
    }

    @Override
    public int getItemCount() {
        return cardRubricaList.size();
    }

    @Override
    public void onBindViewHolder(CardRubricaHolder holder, int position) {
        RubricaResponse richiesta = cardRubricaList.get(position);
        holder.titolo.setText(richiesta.getEtichetta());
        // Parts are joined with single spaces. Under Java string concatenation a null part appears
        // as the text "null", so a missing surname gives the name followed by "null".
        holder.nome.setText(richiesta.getNome() + " "+ richiesta.getCognome());
        // Locality, province and postal code share one line, in that order, separated by spaces.
        holder.cittaProvinciaCap.setText(richiesta.getLocalita() + " "+richiesta.getProvincia() + " " + richiesta.getCap());
        holder.indirizzo.setText(richiesta.getIndirizzo());
        holder.nazione.setText(richiesta.getNazione());
        // Landline and mobile share one line, landline first.
        holder.telefono.setText(richiesta.getTelefono() + " " + richiesta.getMobile());
        holder.email.setText(richiesta.getEmail());
    }
}
