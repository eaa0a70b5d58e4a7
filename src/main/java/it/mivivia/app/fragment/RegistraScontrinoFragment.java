/*
 * Shows a form where the user enters a code and an amount. It checks both fields after the
 * register button's bounce animation ends, then applies a per-device request limit stored in
 * default SharedPreferences. It posts the data through PostScontrinoRequestTask, which reads the
 * stored user key, calls the web service and returns an HTTP status code. onPostExecute maps that
 * code to a success, logout or error outcome. While shown, the fragment locks the host's drawer
 * closed, and the toolbar's navigation button pops it and restores the drawer toggle. The host
 * must be an AppCompatActivity implementing OnFragmentInteractionListener.
 */
package it.mivivia.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.mivivia.app.R;
import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.activity.LoginActivity;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.ButtonMivivia;
import it.mivivia.app.model.EditTextMivivia;
import it.mivivia.app.model.RichiestaScontrino;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.AnimUtils;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.OneSignalUtil;

public class RegistraScontrinoFragment extends Fragment {

    /**
     * Requests allowed within one counting window; with the checks below, the 101st press inside a
     * window is refused.
     */
    private static final Integer MAX_REQUESTS = 100;
    /**
     * Window length in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, compared against
     * differences of System.currentTimeMillis().
     */
    private static final Integer ONE_DAY = 86400000;

    private OnFragmentInteractionListener mListener;
    private Toolbar toolbar;
    private Drawable iconMenuBase;
    private AppCompatActivity activity;
    private EditTextMivivia scontrino;
    private EditTextMivivia spesa;
    private ButtonMivivia buttonRegistra;
    private ProgressBar progressBar;
    private ImageView logoMivivia;
    private Menu menu;

    /**
     * Returns a new fragment carrying an empty arguments Bundle.
     */
    public static RegistraScontrinoFragment newInstance(String param1, String param2) {
        RegistraScontrinoFragment fragment = new RegistraScontrinoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RegistraScontrinoFragment() {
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
        View view = inflater.inflate(R.layout.fragment_registra_scontrino, container, false);

        // The toolbar and drawer belong to the host activity's layout, not this fragment's view,
        // so they are looked up through getActivity(); the cast on the next line fails unless the
        // host is an AppCompatActivity.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        // Locking the drawer closed keeps it from being swiped open while the form is shown, and
        // the Up arrow takes the place of the drawer icon.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Going back pops this fragment, hides the Up arrow and installs a fresh
        // ActionBarDrawerToggle on the same toolbar so the drawer icon and its click handling
        // return; syncState() follows setDrawerListener so the icon matches the drawer's current
        // state.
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

        scontrino = (EditTextMivivia) view.findViewById(R.id.id_scontrino_input);
        spesa = (EditTextMivivia) view.findViewById(R.id.totale_spesa_input);
        // permetto l'inserimento di numeri decimali
        spesa.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        buttonRegistra = (ButtonMivivia) view.findViewById(R.id.button_registra_scontrino);

        // The click only starts the bounce; validation and sending happen in onAnimationEnd, so
        // nothing is sent until the animation finishes.
        buttonRegistra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.bounce_anim);
                AnimUtils.bounceView(animation, buttonRegistra, activity);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Checks run in this order: both fields empty, then code empty, then
                        // amount empty, each with its own message. Only length is tested, so a
                        // field holding just spaces passes.
                        if(scontrino.getText().toString().length() == 0 && spesa.getText().toString().length() == 0) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.no_scontrino_spesa), Toast.LENGTH_LONG).show();
                        } else {
                            if(scontrino.getText().toString().length() == 0) {
                                Toast.makeText(activity, activity.getResources().getString(R.string.no_scontrino), Toast.LENGTH_LONG).show();
                            } else {
                                if(spesa.getText().toString().length() == 0) {
                                    Toast.makeText(activity, activity.getResources().getString(R.string.no_spesa), Toast.LENGTH_LONG).show();
                                } else {

                                    // Without connectivity nothing is counted or sent.
                                    if (CheckNetwork.isInternetAvailable(activity)) {

                                        // Rate limit state is a window start timestamp and a
                                        // request count. Example: the first press ever finds
                                        // timestamp 0, stores now and count 1. Later presses
                                        // inside the day raise the count to 100, and the next
                                        // press that day sees 100 >= MAX_REQUESTS and is refused.
                                        // A press more than a day after the stored start resets
                                        // the start to now and the count to 0, then counts itself
                                        // as 1.
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                            Long timeRequest = prefs.getLong("timestamp_richiesta_scontrino", 0);
                                            if (timeRequest == 0) {
                                                prefs.edit().putLong("timestamp_richiesta_scontrino", System.currentTimeMillis()).commit();
                                                prefs.edit().putLong("numero_richieste_scontrino", 1).commit();
                                            } else {
                                                Long numeroRequest = prefs.getLong("numero_richieste_scontrino", 0);
                                                if (numeroRequest > 0) {
                                                    // The window is fixed from its stored start, not
                                                    // sliding: it restarts only when a press arrives
                                                    // more than ONE_DAY after that start.
                                                    if ((System.currentTimeMillis() - timeRequest) < ONE_DAY && numeroRequest >= MAX_REQUESTS) {
                                                        Toast.makeText(activity, activity.getResources().getString(R.string.limite_massimo), Toast.LENGTH_SHORT).show();
                                                        return;
                                                    } else {
                                                        if ((System.currentTimeMillis() - timeRequest) > ONE_DAY) {
                                                            prefs.edit().putLong("timestamp_richiesta_scontrino", System.currentTimeMillis()).commit();
                                                            prefs.edit().putLong("numero_richieste_scontrino", 0).commit();
                                                            numeroRequest = 0L;
                                                        }
                                                    }
                                                    // The count is raised before the request is sent, so
                                                    // server failures still use up the quota.
                                                    prefs.edit().putLong("numero_richieste_scontrino", ++numeroRequest).commit();
                                                } else {
                                                    // A stored count of zero or less with a timestamp
                                                    // present is raised by one without moving the window
                                                    // start.
                                                    prefs.edit().putLong("numero_richieste_scontrino", ++numeroRequest).commit();
                                                }
                                            }
                                        RichiestaScontrino richiestaScontrino = new RichiestaScontrino();
                                        richiestaScontrino.setCodiceFidelity(scontrino.getText().toString());
                                        String spesaNumero = spesa.getText().toString();
                                        // Amounts without a dot get two decimals appended: "12"
                                        // becomes "12.00", while "12.5" is sent unchanged. Only a
                                        // dot is checked, so any other separator is left as typed.
                                        if (!spesaNumero.contains(".")) {
                                            spesaNumero += ".00";
                                        }
                                        richiestaScontrino.setSpesa(spesaNumero);
                                        // Raises the progress bar above the form; onPostExecute
                                        // hides it again.
                                        progressBar.bringToFront();
                                        // A new task is created for each accepted press, since an
                                        // AsyncTask instance can execute only once.
                                        new PostScontrinoRequestTask(richiestaScontrino).execute();
                                    } else {
                                        Toast.makeText(activity, activity.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen name to analytics on every resume and hides the activity-level logo
        // view, which the host layout must contain.
        AnalyticsBuilder.sendScreen("Registra scontrino", activity);

        logoMivivia = (ImageView) getActivity().findViewById(R.id.logo_mivivia);
        logoMivivia.setVisibility(View.GONE);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attaching fail at once with a
        // RuntimeException.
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
        // Cleared on detach so onButtonPressed does nothing afterwards.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Sends one RichiestaScontrino and yields an HTTP status code. It returns 500 itself when the
     * key is missing or any exception occurs, so those cases take the generic error path in
     * onPostExecute.
     */
    private class PostScontrinoRequestTask extends AsyncTask<Void, Void, Integer> {

        RichiestaScontrino richiestaScontrino;

        public PostScontrinoRequestTask(RichiestaScontrino richiestaScontrino) {
            this.richiestaScontrino = richiestaScontrino;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);

            // Without a stored key, the login screen is started, the host activity is finished and
            // no request is made.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String keyUser = prefs.getString("mivivia_key", null);
            if(keyUser == null) {
                Intent loginIntent = new Intent(activity, LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(loginIntent);
                activity.finish();
                return 500;
            }

            try {
                // Executes the call synchronously on the worker thread and keeps only the status
                // code; the response body is not read.
                return pwsi.postRicaricaScontrino(true, keyUser, richiestaScontrino).execute().code();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return 500;
        }

        /**
         * Unsubscribes from push segments, then clears every value in default SharedPreferences,
         * including the stored key and the rate limit counters. It then runs the push unsubscribe
         * task and starts the login screen as a new task.
         */
        private void logoutTask(Context context) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            OneSignalUtil.unsubscribeSegment(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
            HomeActivity.AsyncUnsubscribeUserFromPush asyncUnsubscribeUserFromPush = new HomeActivity.AsyncUnsubscribeUserFromPush(context);
            asyncUnsubscribeUserFromPush.execute();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

        @Override
        protected void onPostExecute(Integer codiceRisposta) {
            super.onPostExecute(codiceRisposta);
            progressBar.setVisibility(View.GONE);
            // A 200 confirms the request and leaves the form. A 404 is treated as a login on
            // another device and forces logout. Any other code shows an error and also leaves the
            // form.
            if(codiceRisposta == 200) {
                Toast.makeText(activity, activity.getResources().getString(R.string.richiesta_scontrino_inviata), Toast.LENGTH_LONG).show();
                // Back leaves this form only while it is still shown.
                if (isAdded()) {
                    activity.onBackPressed();
                }
            } else {
                if(codiceRisposta == 404) {
                    logoutTask(activity);
                    Toast.makeText(activity, activity.getResources().getString(R.string.hai_effettuato_login_altro_dispositivo), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.richiesta_scontrino_errore), Toast.LENGTH_LONG).show();
                    if (isAdded()) {
                        activity.onBackPressed();
                    }
                }
            }
        }
    }
}
