/*
 * Shows the card code as text and as a CODE_128 barcode bitmap drawn by BarcodeEncoder. A tap
 * anywhere on the view pops the back stack.
 */
package it.mivivia.app.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import it.mivivia.app.R;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.util.AnalyticsBuilder;

/**
 * The virtual card: the fidelity code and its barcode, to show at the till.
 * It is added on top of the current screen; a tap closes it.
 */
public class VistaCardFragment extends Fragment {

    /**
     * Null after the no-argument constructor, e.g. when the system recreates the fragment. Both
     * views then stay as the layout defines them.
     */
    private String codice;

    public VistaCardFragment() {
    }

    @SuppressLint("ValidFragment")
    public VistaCardFragment(String codice) {
        this.codice = codice;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vista_card, container, false);

        TextViewMivivia codiceCard = (TextViewMivivia) view.findViewById(R.id.codice_card);
        ImageView barcodeCard = (ImageView) view.findViewById(R.id.image_barcode_card);
        if (codice != null && codice.length() > 0) {
            codiceCard.setText(codice);
            try {
                // Encoded as a 600 by 200 pixel bitmap. An encoding failure is only logged,
                // leaving the code text shown without a barcode.
                barcodeCard.setImageBitmap(new BarcodeEncoder().encodeBitmap(codice, BarcodeFormat.CODE_128, 600, 200));
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the last back-stack transaction, which closes this card only if it was
                // added with addToBackStack.
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsBuilder.sendScreen("Card virtuale", getActivity());
    }

    public interface OnFragmentInteractionListener {
    }
}
