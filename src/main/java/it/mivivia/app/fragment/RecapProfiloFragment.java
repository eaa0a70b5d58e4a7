/*
 * Shows a profile summary. onCreateView binds four text fields and two clickable rows. onResume
 * refills the fields from the default SharedPreferences, shows a back arrow that pops the back
 * stack, and locks the drawer closed. The edit row starts ModificaProfiloActivity. The address
 * book row replaces this fragment with RubricaFragment on the back stack, so Back returns here and
 * the data is read again.
 */
package it.mivivia.app.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.mivivia.app.R;
import it.mivivia.app.activity.ModificaProfiloActivity;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.UtilsUI;

/**
 * Profile summary from the user data saved at login. It leads to the profile edit and to the
 * address book.
 */
public class RecapProfiloFragment extends Fragment implements View.OnClickListener {

    private AppCompatActivity activity;
    private TextViewMivivia nomeCognome, email, codiceFidelity, dataNascita;
    private LinearLayout rowModificaProfilo, rowRubrica;

    public RecapProfiloFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recap_profilo, container, false);
        activity = (AppCompatActivity) getActivity();

        nomeCognome = (TextViewMivivia) view.findViewById(R.id.nome_cognome_profilo);
        email = (TextViewMivivia) view.findViewById(R.id.email_profilo);
        codiceFidelity = (TextViewMivivia) view.findViewById(R.id.codice_fidelity_profilo);
        dataNascita = (TextViewMivivia) view.findViewById(R.id.data_nascita_profilo);
        rowModificaProfilo = (LinearLayout) view.findViewById(R.id.row_modifica_profilo);
        rowRubrica = (LinearLayout) view.findViewById(R.id.row_rubrica);
        rowModificaProfilo.setOnClickListener(this);
        rowRubrica.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsBuilder.sendScreen("Recap profilo", activity);

        // Read again on every return, since the profile edit updates them.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Missing keys read as "", so with neither name saved this row shows a single space.
        nomeCognome.setText(preferences.getString("mivivia_nome", "") + " " + preferences.getString("mivivia_cognome", ""));
        email.setText(preferences.getString("mivivia_email", ""));
        codiceFidelity.setText(preferences.getString("mivivia_codice_fidelity", ""));
        dataNascita.setText(preferences.getString("mivivia_nascita_fidelity", ""));

        ImageView logoMivivia = (ImageView) getActivity().findViewById(R.id.logo_mivivia);
        logoMivivia.setVisibility(View.GONE);
        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_profilo);

        // Back arrow instead of the side menu; it goes back to the fidelity screen.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        // Locked closed so the drawer cannot be swiped open while the toolbar shows the arrow.
        // OffertePerTeFragment and ScanFragment unlock it again in their own onResume.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Replaces the toolbar's navigation handler. popBackStack undoes the last back-stack
        // transaction, so it leads back to the opener only if that screen added this fragment with
        // addToBackStack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.row_modifica_profilo:
                startActivity(new Intent(activity, ModificaProfiloActivity.class));
                break;
            case R.id.row_rubrica:
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The order is enter, exit, pop enter, pop exit. The last two play when Back pops
                // RubricaFragment.
                transaction.setCustomAnimations(R.anim.anim_slide_in_left,
                        R.anim.anim_slide_out_left,
                        R.anim.anim_slide_in_right,
                        R.anim.anim_slide_out_right);
                transaction.replace(R.id.fragment_container, new RubricaFragment());
                // On the back stack so that popping it brings this fragment back and onResume
                // rereads the saved data.
                transaction.addToBackStack(null);
                transaction.commit();
                break;
        }
    }

    public interface OnFragmentInteractionListener {
    }
}
