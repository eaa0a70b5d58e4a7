/*
 * Lists the offers in a vertical RecyclerView. onCreateView binds the adapter to offerteList and,
 * when online, starts GetOfferteListTask, whose onPostExecute refills that list and notifies the
 * adapter. onResume resets the host's toolbar and drawer on every return. When livello is 0 it
 * also installs a Back key listener that asks before finishing the activity. alertDialog is shared
 * between that listener and the dialog buttons, and it keeps at most one prompt open.
 */
package it.mivivia.app.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.mivivia.app.R;
import it.mivivia.app.adapter.CardsOfferteAdapter;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.Offerta;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.UtilsUI;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the offers as cards. Tapping a card opens OffertaFragment (see CardsOfferteAdapter).
 */
public class OffertePerTeFragment extends Fragment {

    private AppCompatActivity activity;
    private RecyclerView offerteRecycleView;
    private CardsOfferteAdapter cardsOfferteAdapter;
    // The adapter holds this same list, so it is updated by clearing and refilling it.
    private final List<Offerta> offerteList = new ArrayList<>();
    private ProgressBar progressBar;
    private AlertDialog alertDialog;
    /**
     * Package-private and 0 by default. An instance built with the no-argument constructor, as on
     * system recreation, therefore also gets the exit prompt.
     */
    int livello;

    public OffertePerTeFragment() {
    }

    /**
     * At livello 0 (opened from the drawer) Back asks before leaving the app, as in FidelityFragment.
     */
    @SuppressLint("ValidFragment")
    public OffertePerTeFragment(int livello) {
        this.livello = livello;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offerte_per_te, container, false);
        // Kept for the task and the listeners. It assumes the host is an AppCompatActivity,
        // otherwise this cast throws.
        activity = (AppCompatActivity) getActivity();

        offerteRecycleView = (RecyclerView) view.findViewById(R.id.list_offerte);
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        offerteRecycleView.setLayoutManager(llm);
        cardsOfferteAdapter = new CardsOfferteAdapter(offerteList, getFragmentManager(), activity);
        offerteRecycleView.setAdapter(cardsOfferteAdapter);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // bringToFront keeps the spinner drawn above the list where the two overlap.
        progressBar.bringToFront();

        if (CheckNetwork.isInternetAvailable(activity)) {
            progressBar.setVisibility(View.VISIBLE);
            // Started only once per view creation. Offline, the list stays empty and nothing
            // retries until the view is created again.
            new GetOfferteListTask().execute();
        } else {
            Toast.makeText(activity, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsBuilder.sendScreen("Offerte per te", activity);
        ImageView logoMivivia = (ImageView) getActivity().findViewById(R.id.logo_mivivia);
        logoMivivia.setVisibility(View.GONE);
        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_offerte);
        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_offerte_per_te);

        // Coming back from the offer detail, the side menu is put back.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The Up arrow is turned off and a fresh drawer toggle is attached on each resume. This
        // restores the hamburger icon and an unlocked drawer, whatever the previous screen left on
        // the shared toolbar.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // The view must be focusable and hold focus, or its OnKeyListener never receives the Back
        // key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        if(livello==0) {
            getView().setOnKeyListener( new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // While the prompt is showing, further Back presses are consumed without
                        // building a second dialog.
                        if (alertDialog == null) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            alertDialog.dismiss();
                                            // Cleared on both buttons so that the next Back press
                                            // builds a new dialog.
                                            alertDialog = null;
                                            activity.finish();
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            alertDialog.dismiss();
                                            alertDialog = null;
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            alertDialog = builder.setMessage(getString(R.string.vuoi_uscire)).setPositiveButton(getString(R.string.si), dialogClickListener)
                                    .setNegativeButton(getString(R.string.no), dialogClickListener).create();
                            alertDialog.setCanceledOnTouchOutside(false);
                            // Neither outside touches nor Back close it, so only the two buttons
                            // can dismiss it. Both buttons also reset alertDialog.
                            alertDialog.setCancelable(false);
                            alertDialog.show();

                        }
                        // At livello 0 Back is always consumed; any other key returns false and
                        // gets default handling.
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    public interface OnFragmentInteractionListener {
    }

    /**
     * Downloads the offers from the web service and shows them.
     */
    private class GetOfferteListTask extends AsyncTask<Void, Void, List<Offerta>> {

        @Override
        protected List<Offerta> doInBackground(Void... voids) {
            MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            try {
                // Synchronous request on the background thread. Both an exception and a null body
                // reach onPostExecute as null.
                return pwsi.getOfferteList().execute().body();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Offerta> result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // Only null counts as an error. An empty list is a success that just leaves no cards,
            // and the previous cards are replaced rather than appended to.
            if (result != null) {
                offerteList.clear();
                offerteList.addAll(result);
                cardsOfferteAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(activity, activity.getString(R.string.errore_richiesta), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
