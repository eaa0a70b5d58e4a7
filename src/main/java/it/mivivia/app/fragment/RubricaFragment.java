/*
 * Shows a list of RubricaResponse entries in a vertical RecyclerView, first from a JSON copy
 * cached in default SharedPreferences under "rubricaList", then from the web service. onCreateView
 * stores the saved key and password in fields, builds the adapter over the cached list and starts
 * GetRubricaListTask. The task fetches the list with those credentials on a worker thread,
 * overwrites the shared rubricaList field and the cache, and rebuilds the adapter when done. The
 * toolbar's navigation button pops the fragment and restores the drawer toggle. The host must
 * implement OnFragmentInteractionListener.
 */
package it.mivivia.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.mivivia.app.R;
import it.mivivia.app.activity.LoginActivity;
import it.mivivia.app.adapter.CardsRubricaAdapter;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.RubricaResponse;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.UtilsUI;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RubricaFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RubricaFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RubricaFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private Toolbar toolbar;
    private AppCompatActivity activity;
    private RecyclerView rubricaRecycleView = null;
    /**
     * Shared between the UI thread and GetRubricaListTask: it is replaced in doInBackground only
     * after a successful call, then read in onPostExecute.
     */
    private List<RubricaResponse> rubricaList;
    private CardsRubricaAdapter cardsRubricaAdapter;
    /**
     * Credentials read in onCreateView and used by the background call, so they must be set before
     * the task starts.
     */
    private String keyUser;
    private String passwordUser;
    private ProgressBar progressBar;
    private ImageView logoMivivia;
    private Menu menu;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment RubricaFragment.
     */
    public static RubricaFragment newInstance(String param1, String param2) {
        RubricaFragment fragment = new RubricaFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RubricaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rubrica, container, false);
        rubricaRecycleView = (RecyclerView) view.findViewById(R.id.list_rubrica);
        rubricaRecycleView.setHasFixedSize(true);
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rubricaRecycleView.setLayoutManager(llm);

        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_mivivia_fidelity);

        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Pops this fragment, hides the Up arrow and attaches a new ActionBarDrawerToggle to the
        // toolbar so the drawer icon comes back.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                final DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                        getActivity(),                  /* host Activity */
                        drawerLayout,         /* DrawerLayout object */
                        toolbar,  /* nav drawer icon to replace 'Up' caret */
                        R.string.navigation_drawer_open,  /* "open drawer" description */
                        R.string.navigation_drawer_close  /* "close drawer" description */
                );
                drawerLayout.setDrawerListener(drawerToggle);
                drawerToggle.syncState();

            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        keyUser = prefs.getString("mivivia_key", null);
        passwordUser = prefs.getString("mivivia_password", null);
        // With no key, the login screen is started and the activity finished; the rest of this
        // method still runs.
        if(keyUser == null) {
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
            getActivity().finish();
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.bringToFront();

        // Stays visible until GetRubricaListTask finishes.
        progressBar.setVisibility(View.VISIBLE);

        SharedPreferences prefsRubrica = PreferenceManager.getDefaultSharedPreferences(activity);
        Type listType = new TypeToken<ArrayList<RubricaResponse>>(){}.getType();
        // Gson returns null for a null input string, so a first launch with no cache yields null
        // here, which the check below handles.
        rubricaList = new Gson().fromJson(prefsRubrica.getString("rubricaList", null), listType);

        // A null or empty cache both yield a fresh empty list, so the adapter never receives null.
        if(rubricaList == null || rubricaList.size()==0) {
            rubricaList = new ArrayList<>();
        }

        // The adapter is built over the cached list so earlier data shows while the fetch runs.
        cardsRubricaAdapter = new CardsRubricaAdapter(rubricaList, getFragmentManager());
        rubricaRecycleView.setAdapter(cardsRubricaAdapter);
        rubricaRecycleView.getAdapter().notifyDataSetChanged();
        cardsRubricaAdapter.notifyDataSetChanged();

        new GetRubricaListTask(view).execute();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsBuilder.sendScreen("Rubrica", activity);

        logoMivivia = (ImageView) getActivity().findViewById(R.id.logo_mivivia);
        logoMivivia.setVisibility(View.GONE);
    }

    /**
     * Adds no items, so this fragment contributes nothing to the options menu despite
     * setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class GetRubricaListTask extends AsyncTask<Void, Void, List<RubricaResponse>> {

        View view;

        public GetRubricaListTask(View view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Calls the web service synchronously with the stored key and password. The body is logged
         * before it is assigned, so a null body throws and is caught, and rubricaList keeps its
         * cached value. Any exception returns an empty list and skips the cache write. On success,
         * the new list replaces the field and is saved as JSON for the next launch.
         */
        @Override
        protected List<RubricaResponse> doInBackground(Void... params) {

            MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            Response<List<RubricaResponse>> response;
            try {
                response = pwsi.getindirizziList(keyUser, passwordUser).execute();
                Log.d("rubrica", response.body().toString());
                rubricaList = response.body();
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            prefs.edit().putString("rubricaList", new Gson().toJson(rubricaList)).commit();
            return rubricaList;
        }

        @Override
        protected void onPostExecute(List<RubricaResponse> indirizzi) {
            super.onPostExecute(indirizzi);
            progressBar.setVisibility(View.GONE);

            // Builds the adapter from the rubricaList field rather than the returned list, so
            // after a failed fetch the cached entries stay on screen.
            cardsRubricaAdapter = new CardsRubricaAdapter(rubricaList, getFragmentManager());
            rubricaRecycleView.setAdapter(cardsRubricaAdapter);
            rubricaRecycleView.getAdapter().notifyDataSetChanged();
            cardsRubricaAdapter.notifyDataSetChanged();

        }
    }
}
