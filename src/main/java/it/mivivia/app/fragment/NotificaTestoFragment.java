/*
 * Shows the title and text of one notification on a detail screen, with the toolbar's up arrow on
 * and the drawer locked closed. The two strings come from the constructor and are reread from the
 * arguments in onCreate. Tapping the toolbar's navigation icon pops the back stack and builds a
 * fresh drawer toggle so the drawer icon returns. onResume sends an analytics screen event named
 * after the title and sets the toolbar title and drawer selection.
 */
package it.mivivia.app.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.mivivia.app.R;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.UtilsUI;

public class NotificaTestoFragment extends Fragment {

  /**
   * Set in onAttach and cleared in onDetach, so onButtonPressed does nothing while the fragment is
   * detached.
   */
  private OnFragmentInteractionListener mListener;

  private ImageView logoMivivia;

  public ProgressBar progressBar;
  private TextViewMivivia titoloNotifica;
  private TextViewMivivia descrizioneNotifica;
  private String offertaId = null;

  private Toolbar toolbar;
  private AppCompatActivity activity;
  private NavigationView navigationView;
  private Menu menu;
  private String titolo;
  private String descrizione;

  public NotificaTestoFragment() {
  }

  /**
   * Title and text are kept in fields and in the arguments Bundle, so a fragment the system
   * re-creates through the no-argument constructor shows them again.
   */
  public NotificaTestoFragment(String titolo, String descrizione) {
    this.titolo = titolo;
    this.descrizione = descrizione;
    Bundle args = new Bundle();
    args.putString("titolo", titolo);
    args.putString("descrizione", descrizione);
    setArguments(args);
  }

  /**
   * This replaces the arguments the constructor set with an empty Bundle, so the strings reach
   * onCreate only through the fields.
   */
  public static NotificaTestoFragment newInstance(String titolo, String descrizione) {
    NotificaTestoFragment fragment = new NotificaTestoFragment(titolo, descrizione);
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    if (getArguments() != null) {
      // The current field values act as defaults. For example, with the empty Bundle from
      // newInstance, getString returns the titolo already held in the field.
      titolo = getArguments().getString("titolo", titolo);
      descrizione = getArguments().getString("descrizione", descrizione);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_notifica_testo, container, false);
    this.activity = (AppCompatActivity) getActivity();


    toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    this.activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
    // Locked closed, the drawer cannot be swiped open on this screen; MappaStoreFragment unlocks
    // it in its onResume.
    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // After popping, the up arrow is turned off and a new ActionBarDrawerToggle is built. Its
        // syncState call draws the drawer icon again and reconnects the toolbar to the drawer.
        getFragmentManager().popBackStack();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            getActivity(), drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
      }
    });

    navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
    UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_notifiche);
    titoloNotifica = (TextViewMivivia)view.findViewById(R.id.titolo_notifica_dettaglio);
    descrizioneNotifica = (TextViewMivivia)view.findViewById(R.id.descrizione_notifica_dettaglio);
    titoloNotifica.setText(titolo);
    descrizioneNotifica.setText(descrizione);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    AnalyticsBuilder.sendScreen("Notifica testo - "+titolo, this.activity);

    logoMivivia = (ImageView) getActivity().findViewById(R.id.logo_mivivia);
    logoMivivia.setVisibility(View.GONE);
    UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_notifiche);
    UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_notifiche);
    UtilsUI.setTitleActionBar(activity,R.string.title_toolbar_notifiche);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Turns the up arrow back on each time the fragment starts, for example when it becomes
    // visible again.
    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  public void onButtonPressed(Uri uri) {
    if (mListener != null) {
      mListener.onFragmentInteraction(uri);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement OnFragmentInteractionListener; otherwise attaching fails
    // with a RuntimeException.
    if (context instanceof OnFragmentInteractionListener) {
      mListener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
  }

}
