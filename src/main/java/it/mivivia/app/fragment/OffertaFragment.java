/*
 * Shows one offer's banner, title, HTML description and validity period, and opens the offer's
 * link in a ShopOnlineLightFragment when the user taps the link text. The offer comes either as an
 * object given to the constructor or as an id. With an id, a JSON copy saved in default shared
 * preferences is shown first if one exists. GetOffertaTask then fetches the offer from the web
 * service off the main thread, saves it back to preferences, refills the same views on the main
 * thread and replaces the static offer. onResume hides the app logo, locks the drawer and turns
 * the toolbar icon into a back button that pops the back stack and restores the drawer toggle.
 */
package it.mivivia.app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;

import it.mivivia.app.R;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.Offerta;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.CacheBitmapManager;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.DownloadImageTask;
import it.mivivia.app.util.UtilsUI;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
* Questa classe s occupa di mostrare i dettagli di una Offerta.
* Puo ricevere come argomenti del costruttore un oggetto Offerta oppure soltanto l'id dell offerta.
 */
public class OffertaFragment extends Fragment {

    private Toolbar toolbar;
    private ImageView imageOfferta, logoMivivia;
    private TextViewMivivia titoloOfferta, descrizioneOfferta, vaiAlSito, validitaOfferta;
    /**
     * Static, so this value is shared by every instance and outlives the fragment. The constructor
     * taking an id clears it, so an offer set by an earlier instance is not shown in its place.
     */
    private static Offerta offerta;
    /**
     * Set by the id constructor and read again from the arguments in onCreate. It stays null for
     * fragments built from an Offerta, which then rely on the static offer alone.
     */
    private String offertaId = null;
    private LinearLayout layoutOfferta;
    private AppCompatActivity activity;
    private String keyUser, passwordUser;
    private NavigationView navigationView;
    private Menu menu;
    /**
     * Shown while GetOffertaTask runs; its onPostExecute hides it whether the fetch succeeded or
     * not.
     */
    public ProgressBar progressBar;

    public OffertaFragment() {
    }

    /**
     * The id is also kept in the arguments Bundle, so a fragment the system re-creates through the
     * no-argument constructor still has it.
     */
    public OffertaFragment(String idOfferta) {
        this.offertaId = idOfferta;
        offerta = null;
        Bundle args = new Bundle();
        args.putString("offertaId", idOfferta);
        setArguments(args);
    }

    /**
     * Assigns the static field through this, so the given offer replaces whatever an earlier
     * instance left there. No arguments are set, so a fragment the system re-creates has no id and
     * shows whatever the static field holds at that time.
     */
    public OffertaFragment(Offerta offer) {
        this.offerta = offer;
    }

    private OnFragmentInteractionListener mListener;

    /**
     * Both parameters are ignored. The result has an empty arguments Bundle and a null static
     * offer, so onCreateView fills no views and starts no task.
     */
    public static OffertaFragment newInstance(String param1, String param2) {
        OffertaFragment fragment = new OffertaFragment((Offerta) null);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // An empty Bundle yields null from getString, so offertaId is then overwritten with null.
        if (getArguments() != null) {
            offertaId = getArguments().getString("offertaId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_offerta, container, false);

        activity = (AppCompatActivity) getActivity();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        imageOfferta = (ImageView) view.findViewById(R.id.image_banner_offerta);
        titoloOfferta = (TextViewMivivia) view.findViewById(R.id.titolo_offerta_dettaglio);
        descrizioneOfferta = (TextViewMivivia) view.findViewById(R.id.descrizione_offerta);
        vaiAlSito = (TextViewMivivia) view.findViewById(R.id.vai_al_sito);
        validitaOfferta = (TextViewMivivia) view.findViewById(R.id.validita_offerta);
        layoutOfferta = (LinearLayout) view.findViewById(R.id.layout_offerta);
        // Kept hidden until an offer is bound, so the empty layout does not show while loading.
        layoutOfferta.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.bringToFront();

        // Gson returns null for a null string, so when nothing is cached offerta stays null and
        // the binding block below is skipped. Here the task starts without a network check, unlike
        // the one at 168.
        if(offerta == null && offertaId != null){
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            Gson gson = new Gson();
            String offertaSave =  sharedPreferences.getString("offerta" + offertaId, null);
            OffertaFragment.offerta = gson.fromJson(offertaSave, Offerta.class);

            progressBar.setVisibility(View.VISIBLE);
            GetOffertaTask taskOfferta = new GetOffertaTask(view, offertaId);
            taskOfferta.execute();
        }

        // Binds whatever offer is on hand right away, then asks the service for a fresher copy if
        // a network is available.
        if (offerta != null) {
            Bitmap bitmap = CacheBitmapManager.getBitmapFromMemCache(offerta.getBanner());
            if (bitmap != null) {
                imageOfferta.setImageBitmap(bitmap);
            } else {
                new DownloadImageTask(imageOfferta)
                        .execute(offerta.getBanner());
            }


            titoloOfferta.setText(offerta.getTitle());
            if (offerta.getDescription() != null && offerta.getDescription().length() > 0) {
                descrizioneOfferta.setText(Html.fromHtml(offerta.getDescription()));
            }

            // Each date is formatted as two-digit day, month and four-digit year joined by dashes.
            // With both dates the text is the dal string, start, the al string, end. With only the
            // start it is dal and the start; with only the end it is fino_al and the end. With
            // neither, validitaOfferta keeps its layout text.
            String sdataInizio = null, sdataFine = null;
            if (offerta.getStartDate() != null) {
                sdataInizio = new SimpleDateFormat("dd-MM-yyyy").format(offerta.getStartDate());
            }

            if (offerta.getEndDate() != null) {
                sdataFine = new SimpleDateFormat("dd-MM-yyyy").format(offerta.getEndDate());
            }
            if (sdataInizio != null && sdataFine != null) {
                validitaOfferta.setText(activity.getString(R.string.dal) + " " + sdataInizio + " " + activity.getString(R.string.al) + " " + sdataFine);
            } else if (sdataInizio != null && sdataFine == null) {
                validitaOfferta.setText(activity.getString(R.string.dal) + " " + sdataInizio);
            } else if (sdataInizio == null && sdataFine != null) {
                validitaOfferta.setText(activity.getString(R.string.fino_al) + " " + sdataFine);
            }

            layoutOfferta.setVisibility(View.VISIBLE);
            // The bar is hidden in GetOffertaTask.onPostExecute, or at once when no task starts.
            progressBar.setVisibility(View.VISIBLE);

            // Without a network no task is started, so the bar is hidden here and the views keep
            // the offer just bound.
            if (CheckNetwork.isInternetAvailable(activity)) {
                GetOffertaTask taskOfferta = new GetOffertaTask(view, offerta.getId());
                taskOfferta.execute();

            } else {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(activity, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }
        }

        vaiAlSito.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         // gestisce il click sul link vai al sito
                                         public void onClick(View v) {
                                             try {
                                                 // Reads the static offer, which GetOffertaTask may
                                                 // have replaced with a fresher copy after the view
                                                 // was built.
                                                 if (OffertaFragment.offerta != null) {
                                                     ShopOnlineLightFragment shopOnlineFragment = new ShopOnlineLightFragment(offerta.getLink(), 1);
                                                     FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                     // logoMivivia is assigned in onResume, which runs
                                                     // before any click can arrive.
                                                     logoMivivia.setVisibility(View.GONE);
                                                     transaction.replace(R.id.fragment_container, shopOnlineFragment);
                                                     // Pressing back returns to this fragment, and
                                                     // onResume then hides the logo and restores the
                                                     // title again.
                                                     transaction.addToBackStack(null);
                                                     AnalyticsBuilder.sendEvent("view_item", "UX", "Vai al sito offerta - " + offerta.getId(), "Vai al sito offerta - " + offerta.getTitle());
                                                     transaction.commit();
                                                     UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_shop_online);
                                                 }
                                             } catch (Exception e) {
                                                 // Any exception is only printed and the user stays
                                                 // on this screen.
                                                 e.printStackTrace();
                                             }
                                         }
                                     }
        );
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment comes back from the back stack, so the logo, title and
        // drawer state are reset every time.
        logoMivivia = (ImageView) getActivity().findViewById(R.id.logo_mivivia);
        logoMivivia.setVisibility(View.GONE);
        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_offerte_per_te);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        // Locked closed so a swipe cannot open the drawer while the toolbar shows an up arrow
        // instead of the drawer icon.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //When menu icon is clicked
                getFragmentManager().popBackStack();
                // After popping, the up arrow is removed and a new ActionBarDrawerToggle is
                // attached. Its syncState redraws the drawer icon to match the drawer's current
                // state.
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
        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_offerte);
        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_offerte_per_te);

    }

    /**
     * Does nothing after onDetach, because mListener is then null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * An inner class, so it reads and writes the fragment's view fields, activity and progressBar
     * directly. Its results land on views created in onCreateView.
     */
    private class GetOffertaTask extends AsyncTask<Void, Void, Offerta> {

        View view;
        private final String offertaId;

        public GetOffertaTask(View view, String offertaId) {
            this.view = view;
            this.offertaId = offertaId;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Offerta doInBackground(Void... params) {
            // The service client is built again on each run.
            MiviviaWSInterface miviviaWSInterface = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            SharedPreferences sharedPref = null;
            if(getActivity() != null){
                sharedPref  = PreferenceManager.getDefaultSharedPreferences(getActivity());
            }

            Offerta of = null;
            try {
                // execute blocks this background thread until the reply arrives. Any network or
                // parsing failure returns null, which onPostExecute treats as no update; a reply
                // without a body also gives null.
                of = miviviaWSInterface.getOfferta(offertaId).execute().body();

            } catch (Exception ee) {
                ee.printStackTrace();
                return null;
            }

            // The key matches the one read in onCreateView, so the next time this offer is opened
            // by id, the saved copy is shown before the fetch ends. commit writes synchronously,
            // which is acceptable on this background thread.
            if(of != null){
                sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                sharedPref.edit().putString("offerta" + of.getId(), new Gson().toJson(of)).commit();
            }

            return of;
        }

        @Override
        protected void onPostExecute(Offerta result) {
            super.onPostExecute(result);
            // On a null result the views keep what onCreateView bound; the layout stays hidden if
            // nothing was bound.
            progressBar.setVisibility(View.GONE);

            if (result != null) {

                AnalyticsBuilder.sendScreen("Offerta - " + result.getId(), activity);
                AnalyticsBuilder.sendEvent("view_item", "UX", "Offerta - " + result.getId(), "Offerta - " + result.getTitle());

                Bitmap bitmap = CacheBitmapManager.getBitmapFromMemCache(result.getBanner());
                if (bitmap != null) {
                    imageOfferta.setImageBitmap(bitmap);
                } else {
                    // The banner is downloaded only with a network; otherwise a toast reports the
                    // missing connection and the image keeps its current content.
                    if (CheckNetwork.isInternetAvailable(activity)) {
                        new DownloadImageTask(imageOfferta)
                                .execute(result.getBanner());
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                    }
                }

                titoloOfferta.setText(result.getTitle());

                // An empty or missing description leaves the previous text in place instead of
                // clearing it.
                if (descrizioneOfferta != null && result.getDescription() != null && result.getDescription().length() > 0) {
                    descrizioneOfferta.setText(Html.fromHtml(result.getDescription()));
                }

                // Same three cases as in onCreateView: both dates, only the start, or only the
                // end. With neither date the text is left unchanged.
                String sdataInizio = null, sdataFine = null;
                Date dataInizio = result.getStartDate();
                if (dataInizio != null) {
                    sdataInizio = new SimpleDateFormat("dd-MM-yyyy").format(result.getStartDate());
                }
                if (result.getEndDate() != null) {
                    sdataFine = new SimpleDateFormat("dd-MM-yyyy").format(result.getEndDate());
                }
                if (sdataInizio != null && sdataFine != null) {
                    validitaOfferta.setText(activity.getString(R.string.dal) + " " + sdataInizio + " " + activity.getString(R.string.al) + " " + sdataFine);
                } else if (sdataInizio != null && sdataFine == null) {
                    validitaOfferta.setText(activity.getString(R.string.dal) + " " + sdataInizio);
                } else if (sdataInizio == null && sdataFine != null) {
                    validitaOfferta.setText(activity.getString(R.string.fino_al) + " " + sdataFine);
                }

                // Published so the link click and later instances use the copy just fetched.
                OffertaFragment.offerta = result;
                layoutOfferta.setVisibility(View.VISIBLE);

            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context makes attaching fail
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
