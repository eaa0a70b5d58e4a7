/*
 * Shows a loyalty-card screen with the user's name, email and point balance, a card image whose
 * look and click action depend on whether a fidelity code is stored, and rows that open vouchers,
 * a profile recap and receipt entry. onCreateView binds the views and sends the user to login when
 * no key is stored. onStart launches GetFidelityTask when the network is up; the task saves the
 * fetched code and points to shared preferences and then updates the card in onPostExecute.
 * onResume rebuilds the click listeners, the balance and the toolbar/drawer from preferences on
 * each resume, so saved values appear on the next resume while onPostExecute patches the visible
 * card at once. When livello is 0, the back key asks for confirmation before the activity
 * finishes, and the host context must implement OnFragmentInteractionListener or onAttach throws.
 */
package it.mivivia.app.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.mivivia.app.R;
import it.mivivia.app.activity.AssociaFidelityActivity;
import it.mivivia.app.activity.BuoniFedeltaActivity;
import it.mivivia.app.activity.LoginActivity;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.Fidelity;
import it.mivivia.app.model.FidelityResponse;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.AnimUtils;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.UtilsUI;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Lives inside a drawer activity and reaches into the activity's own toolbar, nav_view,
 * drawer_layout and logo views, so the host layout must supply the toolbar and drawer_layout ids;
 * only the logo is checked for null.
 */
public class FidelityFragment extends Fragment {
    private TextViewMivivia nomeCognomeText;
    private TextViewMivivia emailText;

    private OnFragmentInteractionListener mListener;
    private ImageView fidelityCardImage;
    private ImageView addCard;
    private ImageView handCard;
    private ProgressBar progressBar;
    private LinearLayout recapProfiloRow;
    private ImageView imgSaldo;
    private AppCompatActivity activity;
    private SharedPreferences preferences;
    private TextViewMivivia saldoPti;
    /**
     * Boxed float holding the balance, with -1 as the value for no known balance; it is unboxed
     * when compared against -1.
     */
    private Float statusPoints;
    private TextViewMivivia labelIlTuoSaldo;
    private ImageView logoMivivia;
    private Toolbar toolbar;
    private static final int CODE_ADD_FIDELITY = 1000;
    private NavigationView navigationView;
    private ActionBarDrawerToggle toggle;
    private LinearLayout aggiungiScontrino;
    private LinearLayout buoniFedelta;
    /**
     * Non-null only while the exit-confirmation dialog is on screen, which lets repeated back
     * events be ignored instead of stacking dialogs.
     */
    private AlertDialog alertDialog;
    /**
     * Set only by the one-argument constructor; the default 0 turns on the back-key confirmation
     * in onResume.
     */
    int livello;

    public FidelityFragment(){
    }

    /**
     * The value is kept only in the field and not in the arguments bundle, so a fragment recreated
     * by the framework through the no-argument constructor has livello 0.
     */
    @SuppressLint("ValidFragment")
    public FidelityFragment(int livello){
        this.livello = livello;
    }
    public static FidelityFragment newInstance(String param1, String param2) {
        FidelityFragment fragment = new FidelityFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
        getArguments();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fidelity, container, false);
        // Cached here so later callbacks, the task and the click listeners can use the activity
        // without calling getActivity again.
        activity = (AppCompatActivity) getActivity();
        preferences =  PreferenceManager.getDefaultSharedPreferences(activity);
        // A null "mivivia_key" means no login is stored, so the activity is replaced by
        // LoginActivity in a cleared task. The view is still inflated and returned, because
        // onCreateView must return one.
        String keyUser = preferences.getString("mivivia_key", null);
        String nome = preferences.getString("mivivia_nome","");
        String cognome = preferences.getString("mivivia_cognome","");
        String email = preferences.getString("mivivia_email","");
        if(keyUser==null){
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            getActivity().finish();
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The spinner stays visible until GetFidelityTask's onPostExecute hides it; when onStart
        // finds no network no task runs, so it remains shown.
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
        navigationView  = (NavigationView) getActivity().findViewById(R.id.nav_view);
        UtilsUI.selectItemMenu(activity,navigationView, R.id.menu_mivivia_fidelity);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        nomeCognomeText = (TextViewMivivia) view.findViewById(R.id.nome_cognome_card);
        emailText = (TextViewMivivia) view.findViewById(R.id.email_card);
        // Missing values fall back to empty strings, so with no stored name and surname the text
        // is a single space.
        nomeCognomeText.setText(nome+" "+cognome);
        emailText.setText(email);
        fidelityCardImage = (ImageView) view.findViewById(R.id.image_fidelity_card);
        addCard = (ImageView) view.findViewById(R.id.add_card_fidelity);
        handCard = (ImageView) view.findViewById(R.id.hand_card);
        buoniFedelta = (LinearLayout) view.findViewById(R.id.row_buoni_fedelta);
        this.buoniFedelta = (LinearLayout)view.findViewById(R.id.row_buoni_fedelta);
        recapProfiloRow = (LinearLayout) view.findViewById(R.id.row_recap_profilo);
        aggiungiScontrino = (LinearLayout) view.findViewById(R.id.row_aggiungi_scontrino);
        saldoPti = (TextViewMivivia) view.findViewById(R.id.saldo_profilo);
        // bringToFront moves each of these views to the top of its parent's drawing order, so they
        // draw over sibling views such as the card image.
        saldoPti.bringToFront();
        imgSaldo = (ImageView) view.findViewById(R.id.icon_saldo_punti_fidelity);
        imgSaldo.bringToFront();
        labelIlTuoSaldo = (TextViewMivivia) view.findViewById(R.id.il_tuo_saldo);
        labelIlTuoSaldo.bringToFront();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (CheckNetwork.isInternetAvailable(activity)) { //returns true if internet available
            // A new task runs each time the fragment starts, including on return from
            // AssociaFidelityActivity or from a fragment that replaced this one, so a freshly
            // linked card is fetched again.
            new FidelityFragment.GetFidelityTask().execute();
        }else{
            Toast.makeText(activity,activity.getResources().getString(R.string.no_connection ), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsBuilder.sendScreen("Fidelity",activity);
        // Declared final so the anonymous listeners below can capture it; they keep the code as
        // read at this resume, not any later value.
        final String fidelity = preferences.getString("mivivia_codice_fidelity", null);
        // A missing or empty code gives the no-card state: no hand image, the "no" card picture,
        // an add button and hidden vouchers.
        if(fidelity==null || fidelity.length()==0){
            handCard.setVisibility(View.GONE);
            fidelityCardImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.fidelity_card_no));
            // Clears any card listener set on an earlier resume when a code was stored.
            fidelityCardImage.setOnClickListener((null));
            addCard.setVisibility(View.VISIBLE);
            addCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Navigation waits for onAnimationEnd, so the bounce plays out before
                    // AssociaFidelityActivity opens.
                    final Animation a = AnimationUtils.loadAnimation(activity, R.anim.bounce_anim);
                    AnimUtils.bounceView(a,addCard,activity);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Intent i = new Intent(activity,  AssociaFidelityActivity.class);
                            startActivity(i);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}});
                }
            });
            // INVISIBLE rather than GONE, so the voucher row keeps its space and the layout does
            // not shift between the two states.
            buoniFedelta.setVisibility(View.INVISIBLE);
        }else{
            fidelityCardImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_anim);
                    AnimUtils.bounceView(a,fidelityCardImage,getActivity());
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Added on top instead of replacing, so this fragment and its view
                            // stay underneath and the back key pops the card view off the stack.
                            VistaCardFragment vistaCardFragment = new VistaCardFragment(fidelity);
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.fragment_container, vistaCardFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                    });

                }
            });
            buoniFedelta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_anim);
                    AnimUtils.bounceView(a,buoniFedelta,getActivity());
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Intent buoniFedeltaActivity = new Intent(activity,BuoniFedeltaActivity.class);
                            // The voucher activity receives the code captured at resume under the
                            // extra name "fidelity".
                            buoniFedeltaActivity.putExtra("fidelity", fidelity);
                            startActivity(buoniFedeltaActivity);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                    });
                }
            });
            buoniFedelta.setVisibility(View.VISIBLE);
        }
        recapProfiloRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_anim);
                AnimUtils.bounceView(a,recapProfiloRow,getActivity());
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        RecapProfiloFragment recapProfiloFragment = new RecapProfiloFragment();
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // The four animations are enter, exit, pop-enter and pop-exit, so going
                        // back slides the opposite way.
                        transaction.setCustomAnimations(R.anim.anim_slide_in_left,
                                R.anim.anim_slide_out_left,
                                R.anim.anim_slide_in_right,
                                R.anim.anim_slide_out_right);
                        // replace with addToBackStack destroys this view; on back it is rebuilt
                        // and onCreateView, onStart and onResume run again, which refetches the
                        // card.
                        transaction.replace(R.id.fragment_container, recapProfiloFragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                });


            }
        });
        aggiungiScontrino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_anim);
                AnimUtils.bounceView(a,aggiungiScontrino,getActivity());
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.anim_slide_in_left,
                                R.anim.anim_slide_out_left,
                                R.anim.anim_slide_in_right,
                                R.anim.anim_slide_out_right);
                        // Same slide transition and back-stack behavior as the profile recap row,
                        // but for a new RegistraScontrinoFragment.
                        transaction.replace(R.id.fragment_container, new RegistraScontrinoFragment());
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            }
        });

        // The -1 default marks a balance never saved; a stored 120.0 shows as "120.0" followed by
        // a space and the pti string, while no stored value shows "-".
        statusPoints = preferences.getFloat("punti_fidelity", -1);
        if(statusPoints>-1) {
            saldoPti.setText(statusPoints + " " + activity.getResources().getString(R.string.pti));
        }else{
            saldoPti.setText( "-");
        }
        // The logo is looked up in the activity because it lives outside this fragment's view, and
        // it may be absent, hence the null check.
        logoMivivia = (ImageView) activity.findViewById(R.id.logo_mivivia);
        if(logoMivivia!=null) {
            logoMivivia.setVisibility(View.GONE);
        }
        // Reset on each resume so the toolbar's navigation button opens the drawer from the start
        // edge while this screen is shown.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                drawer.openDrawer(Gravity.START);
            }
        });
        UtilsUI.selectItemMenu(activity,navigationView, R.id.menu_mivivia_fidelity);
        UtilsUI.setTitleActionBar(activity,R.string.title_toolbar_mivivia_fidelity);
        // The root view must be focusable and hold focus, or its OnKeyListener never receives the
        // back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        if(livello==0) {
            getView().setOnKeyListener( new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning true consumes both the down and the up event of the back key; the
                    // first event builds the dialog and the alertDialog null check stops the
                    // second from building another.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        if (alertDialog == null) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Dismissing and then clearing the field lets the next
                                            // back press build a fresh dialog; the positive button
                                            // then also finishes the activity.
                                            alertDialog.dismiss();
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
                            // With outside touches and cancel disabled, only the two buttons can
                            // close the dialog, so alertDialog never stays non-null for a dialog
                            // already gone.
                            alertDialog.setCancelable(false);
                            alertDialog.show();

                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        // Hides the up arrow so the toggle below can show the drawer icon instead.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        DrawerLayout drawer = (DrawerLayout)  activity.findViewById(R.id.drawer_layout);
        // A new toggle is built on each resume and setDrawerListener swaps out the previous one,
        // so toggles do not pile up on the drawer.
        toggle = new ActionBarDrawerToggle(
                activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Clears any fullscreen flag on the window so the status bar and toolbar are shown on this
        // screen.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        toggle.setDrawerIndicatorEnabled(true);
        // syncState draws the indicator to match the drawer's current open or closed state, and
        // the lock mode lets the drawer be swiped open.
        toggle.syncState();
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Inner class so it can read the cached activity and update the fragment's views; the network
     * call runs on a background thread and the view updates run on the main thread.
     */
    private class GetFidelityTask extends AsyncTask<Void, Void, Fidelity> {
        @Override
        protected Fidelity doInBackground(Void... voids) {
            FidelityResponse responseBody = null;
            try {
                MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
                Call<FidelityResponse> call = null;
                String cliente_id;
                // Reads the login key and the "clienti_id" client id and passes both to
                // getFidelity as they are, even when either is null.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                String keyUser = preferences.getString("mivivia_key", null);
                cliente_id = preferences.getString("clienti_id", null);
                call = pwsi.getFidelity(keyUser, cliente_id);

                // execute runs the request synchronously on this background thread; any exception,
                // from the network or while parsing, returns null and leads to the no-card state.
                Response<FidelityResponse> response = call.execute();
                responseBody = response.body();

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // A result is accepted only when there is a body, its error list is null or empty, and
            // it carries data.
            if (responseBody != null && (responseBody == null || responseBody.getErrors() == null || responseBody.getErrors().size() <= 0) && responseBody.getData()!=null) {

                if (responseBody != null) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    // Both values are saved with apply, which writes asynchronously; onResume
                    // reads them back from preferences on the next resume.
                    preferences.edit().putString("mivivia_codice_fidelity", responseBody.getData().getPresent()).apply();
                    preferences.edit().putFloat("punti_fidelity", responseBody.getData().getPoints()).apply();
                    return responseBody.getData();
                } else {
                    return null;
                }
            }else{
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Fidelity fidelity) {
            super.onPostExecute(fidelity);

            // A card is shown only when the result exists and carries a code; a failed or empty
            // result takes the else branch.
            if(fidelity!=null && fidelity.getPresent()!=null) {
                handCard.setVisibility(View.VISIBLE);
                fidelityCardImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.fidelity_card_yes));
                fidelityCardImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_anim);
                        AnimUtils.bounceView(a,fidelityCardImage,getActivity());
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Uses the code from this response rather than the one read from
                                // preferences in onResume.
                                VistaCardFragment vistaCardFragment = new VistaCardFragment(fidelity.getPresent());
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.add(R.id.fragment_container, vistaCardFragment);
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {}

                        });

                    }
                });
                addCard.setVisibility(View.GONE);
                // The fetched points replace the value read in onResume, with the same -1 check
                // for showing "-".
                statusPoints = fidelity.getPoints();
                if(statusPoints>-1) {
                    saldoPti.setText(statusPoints + " " + activity.getResources().getString(R.string.pti));
                }else{
                    saldoPti.setText( "-");
                }
            }else{
                // Restores the no-card picture and add button and removes the card's click action.
                handCard.setVisibility(View.GONE);
                fidelityCardImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.fidelity_card_no));
                fidelityCardImage.setOnClickListener((null));
                addCard.setVisibility(View.VISIBLE);
            }
            // Hidden in both branches, so the spinner goes away whether or not the fetch
            // succeeded.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items the activity or other fragments added, so only this
        // fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_fidelity_icon, menu);

        // Tint the menu icons with the primary color
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if(drawable != null) {
                // mutate gives this icon its own drawable state, so the color filter does not tint
                // other uses of the same resource.
                drawable.mutate();
                drawable.setColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_rubrica) {
            // Replaces this screen with ShopOnlineLightFragment opened on the account address
            // page, puts it on the back stack and sets the toolbar title to the addresses string.
            ShopOnlineLightFragment shopOnline = new ShopOnlineLightFragment("https://www.store.example/account/addresses", 1);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, shopOnline);
            transaction.addToBackStack(null);
            transaction.commit();
            UtilsUI.setTitleActionBar(activity,R.string.miei_indirizzi);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the URI to the host only while attached; after onDetach the listener is null and the
     * call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Enforces the host contract: attaching to a context that does not implement
        // OnFragmentInteractionListener throws immediately.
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
        // Drops the host reference so the detached fragment no longer points at the old activity.
        mListener = null;
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
