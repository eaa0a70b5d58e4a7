/*
 * Home screen fragment: it shows an offer card and a gift-promotion card, with fidelity, store,
 * search, scanner and tab-bar entries that each swap the shared fragment container for another
 * screen. Home content is read first from a JSON cache in the default shared preferences and
 * rendered as soon as the view exists. A background fetch from the web service then overwrites
 * that cache and renders again. onCreateView binds the widgets that setUIHomeContent and onClick
 * use. onResume looks up the logo and navigation view that the click handlers later hide and
 * update, so those handlers rely on onResume having run.
 */
package it.mivivia.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import it.mivivia.app.R;
import it.mivivia.app.activity.AssociaFidelityActivity;
import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.activity.LoginActivity;
import it.mivivia.app.activity.RegistrationActivity;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.HomeContent;
import it.mivivia.app.model.Offerta;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.ui.MyGlideExtension;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.AnimUtils;
import it.mivivia.app.util.OneSignalUtil;
import it.mivivia.app.util.PermissionUtil;
import it.mivivia.app.util.UtilsUI;

import java.text.SimpleDateFormat;

import retrofit2.Response;

/**
 * Acts as the single click listener for the cards, tab-bar items and scan button, dispatching on
 * view id in onClick, and as the pull-to-refresh listener that starts a new fetch.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private final Context c;
    /**
     * Bundle keys under which newInstance stores its two strings.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private Toolbar toolbar;
    private OnFragmentInteractionListener mListener;
    /**
     * Static, so one exit dialog is tracked across instances; null means no exit dialog is
     * showing, and both of its buttons set it back to null.
     */
    private static AlertDialog alertDialog;
    /**
     * Shared by showDialogLogin and showDialogFidelity; each button handler of either dialog
     * dismisses it and clears the reference.
     */
    private AlertDialog alertDialogLogin;
    private AlertDialog alertDialogPermissionCamera;
    private CardView offertaHomeLayout;
    private CardView cadeauHomeLayout;
    private CardView fidelityHomeLayout;
    private CardView storeHomeLayout;
    private LinearLayout offertaHomeBlock;
    private LinearLayout cadeauHomeBlock;
    private Boolean isFidelityAction = false;
    /**
     * Starts as the cached copy read in onCreate and is replaced by the fetch result, which is
     * null when the request throws; setUIHomeContent hides both cards while it is null.
     */
    private HomeContent homeContent;
    private ImageView image_card_offerta;
    private ImageView image_card_cadeau;
    private TextViewMivivia text_card_offerta;
    private AppCompatActivity activity;
    private TextViewMivivia text_validita_offerta;
    /**
     * Null when no login key is stored; this decides the login/logout tab label and whether the
     * fidelity card opens the fidelity screen or the fidelity dialog.
     */
    private String keyUser;
    private String passwordUser;
    private ImageView mivivia_fidelity_home_image;
    private ImageView mivivia_store_home_image;
    private TextViewMivivia fidelity_virtuale_home;
    private TextViewMivivia saldo_punti_label_home;
    private TextViewMivivia text_card_cadeau;
    private TextViewMivivia text_validita_cadeau;
    private SwipeRefreshLayout swipe_request;
    private TextViewMivivia login_logout_tab_label;
    private LinearLayout tabbar_negozi;
    private LinearLayout tabbar_catalogo;
    private LinearLayout tabbar_notifiche;
    private NavigationView navigationView;
    private ImageView logoMivivia;
    private ActionBarDrawerToggle toggle;
    private LinearLayout tabbar_login_logout;
    /**
     * Reused by the search, offer and gift handlers; the other handlers declare a local
     * transaction that shadows it.
     */
    private FragmentTransaction transaction;
    private AutoCompleteTextView autocomplete;
    private TextViewMivivia scan_search;
    /**
     * Request code sent with each camera permission request, so the permission result can be
     * matched to this request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 69;
    /**
     * Built in onCreateView from the stored fidelity code, which may be null when none is saved.
     */
    private ClickListenerFidelity clickListenerFidelity;


    /**
     * Opens the card view for the fidelity code captured at construction, adding it over the
     * container instead of replacing, and pushing the change onto the back stack so back removes
     * it and shows home again.
     */
    public class ClickListenerFidelity implements View.OnClickListener {
        private final String fidelity;

        public ClickListenerFidelity(String fidelity) {
            this.fidelity = fidelity;
        }

        @Override
        public void onClick(View v) {
            VistaCardFragment vistaCardFragment = new VistaCardFragment(fidelity);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction2 = fragmentManager.beginTransaction();
            transaction2.add(R.id.fragment_container, vistaCardFragment);
            transaction2.addToBackStack(null);
            transaction2.commit();
        }
    }

    /**
     * Loads home content off the main thread with a blocking web-service call and hands the result
     * to the main thread in onPostExecute, where the cards are re-rendered.
     */
    private class GetHomeContentTask extends AsyncTask<Void, Void, HomeContent> {
        @Override
        protected HomeContent doInBackground(Void... voids) {
            MiviviaWSInterface client = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            try {
                // Execute the call
                Response<HomeContent> response = null;

                // A blocking execute is allowed here because doInBackground runs on a worker
                // thread. For a non-successful response body() is null; Gson writes that as the
                // text null, which onCreate later reads back as a null HomeContent. The cache is
                // written with a synchronous commit before returning.
                response = client.getHomeContent().execute();
                //Save in preferences
                sharedpreferences.edit().putString("home_content", new Gson().toJson(response.body())).commit();
                return response.body();
            } catch (Exception e) {
                // Network or parsing exceptions end here; the cache keeps its previous value and
                // the task returns null.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(HomeContent homecontent) {
            super.onPostExecute(homeContent);
            // The field takes the new result even when it is null, so a failed fetch hides both
            // cards although cached content was shown before.
            homeContent = homecontent;
            // Stops the spinner that onRefresh turned on; after the first fetch started from
            // onCreate this just keeps it off.
            swipe_request.setRefreshing(false);
            setUIHomeContent();
        }
    }

    /**
     * Callback that the host activity must implement; onAttach rejects any host that does not.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Any non-null argument bundle, this one included, makes onCreate look up the loginForFidelity
     * flag, which getBoolean reports as false when the key is absent.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public HomeFragment() {
        this.c = getActivity();
    }

    /**
     * Handles a pending fidelity redirect, loads cached content and stored credentials, starts the
     * fresh fetch, and asks for the options-menu callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) getActivity();
        if (getArguments() != null) {
            Boolean loginForFidelity = activity.getIntent().getBooleanExtra("loginForFidelity", false);
            // The argument bundle decides the flag; the value read from the activity intent on the
            // line above is overwritten.
            loginForFidelity = getArguments().getBoolean("loginForFidelity");
            if (loginForFidelity != null && loginForFidelity) {
                SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // A stored fidelity flag opens the fidelity screen directly; otherwise the user is
                // sent to the activity that links a fidelity card.
                Boolean has_fidelity = sharedpreferences.getBoolean("mivivia_has_fidelity", false);
                //CHECK if you "HasFidelity"
                if (has_fidelity) {
                    //Apri fidelity
                    FidelityFragment fidelityFragment = new FidelityFragment();
                    // Replaces the container contents and records the change on the back stack, so
                    // back returns to this fragment.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.fragment_container, fidelityFragment);
                    transaction.commit();
                } else {
                    //Avviare l'activity per associa fidelity
                    Intent intent = new Intent(activity, AssociaFidelityActivity.class);
                    startActivity(intent);
                }
            }
        }

        // With no cache getString yields null and Gson's fromJson returns null for a null string,
        // so homeContent stays null and the cards stay hidden until the fetch completes.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String home_content = sharedPrefs.getString("home_content", null);
        homeContent = new Gson().fromJson(home_content, HomeContent.class);
        // Credentials are read again in onCreateView; only the key is tested in this class.
        keyUser = sharedPrefs.getString("mivivia_key", null);
        passwordUser = sharedPrefs.getString("mivivia_password", null);
        // An AsyncTask instance can execute just once, so a new task is created here and again on
        // each refresh.
        GetHomeContentTask homeContentTask = new GetHomeContentTask();
        homeContentTask.execute();
        // Needed for onCreateOptionsMenu to be called, where the menu is cleared.
        setHasOptionsMenu(true);
    }

    /**
     * Renders the offer and gift-promotion cards from homeContent. It is called from onViewCreated
     * with cached data and from onPostExecute with fresh data. A card with content gets its
     * banner, title and validity text and is shown; a card without content is hidden.
     */
    private void setUIHomeContent() {
        RequestOptions requestOptions = new RequestOptions();
        // Caches both the downloaded banner and its transformed result on disk, so a redraw after
        // a refresh can reuse them.
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        requestOptions.centerInside();
        //Load Offerta
        if (homeContent != null && homeContent.getOffertaHome() != null && isAdded()) {
            Glide.with(this).applyDefaultRequestOptions(requestOptions).load(homeContent.getOffertaHome().getBanner()).apply(MyGlideExtension.roundedCorners(new RequestOptions(), activity, 3)).into(image_card_offerta);
            text_card_offerta.setText(homeContent.getOffertaHome().getTitle());
            printValidityOffer(text_validita_offerta, homeContent.getOffertaHome());
            offertaHomeBlock.setVisibility(View.VISIBLE);
        } else {
            offertaHomeBlock.setVisibility(View.GONE);
        }
        //Load Cadeau
        if (homeContent != null && homeContent.getPromozioneCadeauHome() != null && isAdded()) {
            Glide.with(this).applyDefaultRequestOptions(requestOptions).load(homeContent.getPromozioneCadeauHome().getBanner()).apply(MyGlideExtension.roundedCorners(new RequestOptions(), activity, 3)).into(image_card_cadeau);
            text_card_cadeau.setText(homeContent.getPromozioneCadeauHome().getTitle());
            printValidityOffer(text_validita_cadeau, homeContent.getPromozioneCadeauHome());
            cadeauHomeBlock.setVisibility(View.VISIBLE);
        } else {
            cadeauHomeBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing removes items added by the activity or by earlier fragments, so the home screen
     * shows no menu entries.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //First of all clear menu
        menu.clear();
    }


    /**
     * The view fields are bound by onCreateView at this point, so cached content can be drawn
     * before the network result arrives.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUIHomeContent();
    }

    /**
     * Writes the validity line for an offer using dd-MM-yyyy dates. A start date with no end date
     * gives the valida and dal strings followed by the start. When an end date exists, the start
     * is not formatted and the text is the fino_al string plus the end. With neither date the text
     * view is left unchanged.
     */
    private void printValidityOffer(TextViewMivivia textview, Offerta offerta) {
        String startDate = null;
        String endDate = null;

        if (offerta.getStartDate() != null && offerta.getEndDate() == null) {
            // A new formatter is built on each call, using the pattern in the default locale.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
            startDate = dateFormatter.format(offerta.getStartDate());
        }

        if (offerta.getEndDate() != null) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
            endDate = dateFormatter.format(offerta.getEndDate());
        }

        if (startDate != null && endDate != null) {
            textview.setText(activity.getString(R.string.valida) + " " + activity.getString(R.string.dal) + " " + startDate + " " + activity.getString(R.string.al) + " " + endDate);
        } else if (startDate != null && endDate == null) {
            textview.setText(activity.getString(R.string.valida) + " " + activity.getString(R.string.dal) + " " + startDate);
        } else if (startDate == null && endDate != null) {
            textview.setText(activity.getString(R.string.fino_al) + " " + endDate);
        }
    }

    /**
     * Returns the left-arrow icon tinted with the given color. The icon is wrapped so
     * DrawableCompat can tint it on older platform levels, and mutate() detaches it from shared
     * drawable state so the tint does not recolor other uses of the same resource.
     */
    public static Drawable getColoredArrow(Context context, int color) {
        Drawable d = context.getResources().getDrawable(R.mipmap.icon_arrow_left);
        Drawable wrapped = DrawableCompat.wrap(d);
        if (d != null && wrapped != null) {
            d.mutate();
            DrawableCompat.setTint(wrapped, color);
        }
        return wrapped;
    }

    /**
     * Restores what other screens change: it shows the logo, selects the home menu item, sets the
     * title, reinstalls the drawer toggle and back-key handling, and unlocks the drawer.
     */
    @Override
    public void onResume() {
        super.onResume();

        setHasOptionsMenu(true);

        AnalyticsBuilder.sendScreen("Home", activity);
        //Show logo
        logoMivivia = (ImageView) getActivity().findViewById(R.id.logo_mivivia);
        logoMivivia.setVisibility(View.VISIBLE);
        navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        //Select item menu
        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_home);

        UtilsUI.setTitleActionBar(activity, 0);

        // Tapping the toolbar's navigation icon opens the drawer from the start edge.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                drawer.openDrawer(Gravity.START);
            }
        });

        // A key listener on the root view receives keys only while that view holds focus, hence
        // the focusable-in-touch-mode flag and the focus request.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back arrives as both a down and an up event; the null check keeps the second
                // event from opening a second dialog, and both events are consumed.
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    if (alertDialog == null) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        alertDialog.dismiss();
                                        alertDialog = null;
                                        // Confirming exit finishes the whole host activity, not
                                        // just this fragment.
                                        activity.finish();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        alertDialog.dismiss();
                                        alertDialog = null;
                                        break;
                                }
                            }
                        };
                        alertDialog = new AlertDialog.Builder(activity).
                                setMessage(getString(R.string.vuoi_uscire)).
                                setPositiveButton(getString(R.string.si), listener).
                                setNegativeButton(getString(R.string.no), listener).create();
                        // The dialog cannot be cancelled, so it closes only through its buttons,
                        // which reset the static field; a cancel would leave the field set and
                        // block later exit dialogs.
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                    // Consuming back stops the activity's default back handling while home is
                    // showing.
                    return true;
                }
                return false;
            }
        });
        // Turning off the up arrow lets the drawer toggle show its own indicator on the toolbar.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // A new toggle is bound to this toolbar on each resume, and setDrawerListener replaces the
        // listener left by the previous one.
        toggle = new ActionBarDrawerToggle(
                activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Clears the fullscreen window flag so the status bar is shown on the home screen.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        toggle.setDrawerIndicatorEnabled(true);
        // Brings the indicator in line with the drawer's current open or closed state.
        toggle.syncState();
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Asks the user to log in before entering a section; the positive button opens the login
     * screen in a new task and the negative button just closes the dialog.
     */
    private void showDialogLogin() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        alertDialogLogin.dismiss();
                        alertDialogLogin = null;
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        alertDialogLogin.dismiss();
                        alertDialogLogin = null;
                        break;
                }
            }
        };
        alertDialogLogin = dialog.setMessage(getString(R.string.per_accedere_sezione)).
                setPositiveButton(getString(R.string.login_text), listener).
                setNegativeButton(getString(R.string.piu_tardi), listener).create();
        alertDialogLogin.setCanceledOnTouchOutside(false);
        // Back can cancel the dialog without calling the listener, leaving the field pointing at
        // the dismissed dialog until the next dialog replaces it.
        alertDialogLogin.setCancelable(true);
        alertDialogLogin.show();

    }

    /**
     * Offers three choices on a custom layout: register to get a card, log in to link one, or
     * postpone. onClick shows it when the fidelity card is tapped with no stored login key.
     */
    private void showDialogFidelity() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        // Inflated with no parent because the dialog supplies the container through setView.
        LayoutInflater factory = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = factory.inflate(R.layout.dialog_fidelity_layout, null);
        alertDialogLogin = dialog.setView(dialogLayout).create();
        TextViewMivivia registrati = (TextViewMivivia) dialogLayout.findViewById(R.id.registrati_acquistala);
        TextViewMivivia associala = (TextViewMivivia) dialogLayout.findViewById(R.id.associala);
        TextViewMivivia piu_tardi = (TextViewMivivia) dialogLayout.findViewById(R.id.piu_tardi);
        registrati.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogLogin.dismiss();
                alertDialogLogin = null;
                Intent intent = new Intent(activity, RegistrationActivity.class);
                // Tells the registration screen the user came for a fidelity card.
                intent.putExtra("registrationForFidelity", true);
                startActivity(intent);
            }
        });

        associala.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogLogin.dismiss();
                alertDialogLogin = null;
                Intent intent = new Intent(activity, LoginActivity.class);
                // Same flag name that onCreate checks to send a logged-in user on to the fidelity
                // screen or the card-linking activity.
                intent.putExtra("loginForFidelity", true);
                startActivity(intent);
            }
        });

        piu_tardi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogLogin.dismiss();
                alertDialogLogin = null;
            }
        });
        alertDialogLogin.setCanceledOnTouchOutside(false);
        alertDialogLogin.setCancelable(true);
        alertDialogLogin.show();
    }

    /**
     * Inflates the home layout, binds every widget the rest of the class uses, wires click,
     * refresh and search listeners, and fills the login label and the fidelity section from shared
     * preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Toolbar comes from the activity layout, not this fragment's view; onResume uses it for
        // the drawer toggle.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        activity = (AppCompatActivity) getActivity();
        //Check for content
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        keyUser = sharedpreferences.getString("mivivia_key", null);
        passwordUser = sharedpreferences.getString("mivivia_password", null);
        offertaHomeBlock = (LinearLayout) view.findViewById(R.id.offerta_home_block);
        cadeauHomeBlock = (LinearLayout) view.findViewById(R.id.cadeau_home_block);

        offertaHomeLayout = (CardView) view.findViewById(R.id.offerta_home);
        cadeauHomeLayout = (CardView) view.findViewById(R.id.cadeau_home);
        fidelityHomeLayout = (CardView) view.findViewById(R.id.fidelity_home);
        storeHomeLayout = (CardView) view.findViewById(R.id.store_home);

        offertaHomeLayout.setOnClickListener(this);
        cadeauHomeLayout.setOnClickListener(this);
        fidelityHomeLayout.setOnClickListener(this);
        storeHomeLayout.setOnClickListener(this);

        // Both cards use the same child ids, so each lookup starts from its own card to get the
        // right instance.
        image_card_offerta = (ImageView) offertaHomeLayout.findViewById(R.id.image_card_offerta);
        text_card_offerta = (TextViewMivivia) offertaHomeLayout.findViewById(R.id.text_card_offerta);
        text_validita_offerta = (TextViewMivivia) offertaHomeLayout.findViewById(R.id.text_validita_offerta);

        image_card_cadeau = (ImageView) cadeauHomeLayout.findViewById(R.id.image_card_offerta);
        text_card_cadeau = (TextViewMivivia) cadeauHomeLayout.findViewById(R.id.text_card_offerta);
        text_validita_cadeau = (TextViewMivivia) cadeauHomeLayout.findViewById(R.id.text_validita_offerta);
        swipe_request = (SwipeRefreshLayout) view.findViewById(R.id.swipe_request);
        swipe_request.setOnRefreshListener(this);
        login_logout_tab_label = (TextViewMivivia) view.findViewById(R.id.login_logout_label);
        // The key alone decides the label; the stored password is not checked.
        if (keyUser == null)
            login_logout_tab_label.setText(getString(R.string.login));
        else
            login_logout_tab_label.setText(getString(R.string.logout));

        tabbar_negozi = (LinearLayout) view.findViewById(R.id.tabbar_negozi);
        tabbar_catalogo = (LinearLayout) view.findViewById(R.id.tabbar_catalogo);
        tabbar_notifiche = (LinearLayout) view.findViewById(R.id.tabbar_notifiche);
        tabbar_login_logout = (LinearLayout) view.findViewById(R.id.tabbar_login_logout);

        tabbar_negozi.setOnClickListener(this);
        tabbar_catalogo.setOnClickListener(this);
        tabbar_notifiche.setOnClickListener(this);
        tabbar_login_logout.setOnClickListener(this);

        autocomplete = (AutoCompleteTextView) view.findViewById(R.id.autocomplete);
        scan_search = (TextViewMivivia) view.findViewById(R.id.scan_search);

        autocomplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On the search key the typed text is percent-encoded, for example red shoes
                // becomes red%20shoes, the back stack is cleared, and the shop fragment replaces
                // the container with this transaction as the remaining back stack entry.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The typed text is encoded and appended to the query string.
                    String urlShop = "https://www.shop.example/prodotti?q=" + Uri.encode(autocomplete.getText().toString());
                    ShopOnlineLightFragment shopOnlineLightFragment = new ShopOnlineLightFragment(urlShop, true);
                    transaction = getFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    // The pop is queued before the commit on the same thread, so older entries are
                    // removed first and then the replace runs.
                    activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    transaction.replace(R.id.fragment_container, shopOnlineLightFragment);
                    UtilsUI.setTitleActionBar(activity, R.string.cerca_prodotto);
                    transaction.commit();

                    hideKeyboard(activity);
                    return true;
                }
                return false;
            }
        });

        scan_search.setOnClickListener(this);

        // Center crop plus an optional rounded-corner transform, applied to the two local banner
        // images below.
        RequestOptions requestOptions = new RequestOptions().centerCrop().optionalTransform(new RoundedCorners(3));
        mivivia_fidelity_home_image = (ImageView) view.findViewById(R.id.mivivia_fidelity_home_image);

        // The local drawable goes through Glide so it gets the same crop and corner transform as
        // the remote banners.
        Glide.with(this).asDrawable().load(activity.getResources().getDrawable(R.drawable.mivivia_fidelity)).apply(requestOptions).into(mivivia_fidelity_home_image);
        mivivia_store_home_image = (ImageView) view.findViewById(R.id.mivivia_store_home_image);
        Glide.with(this).asDrawable().load(activity.getResources().getDrawable(R.drawable.online_shop)).apply(requestOptions).into(mivivia_store_home_image);

        String mivivia_codice_fidelity = sharedpreferences.getString("mivivia_codice_fidelity", null);
        clickListenerFidelity = new ClickListenerFidelity(mivivia_codice_fidelity);
        saldo_punti_label_home = (TextViewMivivia) view.findViewById(R.id.saldo_punti_label_home);
        fidelity_virtuale_home = (TextViewMivivia) view.findViewById(R.id.fidelity_virtuale_home);
        // setOnClickListener also makes the view clickable, which is why the no-code branch below
        // must call setClickable(false) after it.
        fidelity_virtuale_home.setOnClickListener(clickListenerFidelity);


        if (mivivia_codice_fidelity != null && mivivia_codice_fidelity.length() > 0) {
            saldo_punti_label_home.setVisibility(View.VISIBLE);
            // -1 is the default when no balance is stored. A stored 120.5 shows the saldo_punti
            // string followed by 120.5, and a stored 120 shows 120.0, since Float.toString keeps
            // one decimal.
            Float punti_fidelity = sharedpreferences.getFloat("punti_fidelity", -1);
            if (punti_fidelity > -1) {
                saldo_punti_label_home.setText(getString(R.string.saldo_punti) + " " + punti_fidelity.toString());
            } else {
                saldo_punti_label_home.setText(getString(R.string.saldo_punti));

            }
            fidelity_virtuale_home.setText(activity.getResources().getString(R.string.fidelity_virtuale));
            fidelity_virtuale_home.setVisibility(View.VISIBLE);
            fidelity_virtuale_home.setOnClickListener(clickListenerFidelity);
            fidelity_virtuale_home.setClickable(true);
        } else {
            // Without a stored fidelity code the link shows the associa_fidelity text but is made
            // unclickable, so the code-less listener does not open a card view.
            fidelity_virtuale_home.setVisibility(View.VISIBLE);
            fidelity_virtuale_home.setText(activity.getResources().getString(R.string.associa_fidelity));
            fidelity_virtuale_home.setClickable(false);
        }


        return view;
    }

    /**
     * The spinner is turned on here and turned off in onPostExecute, whatever the fetch result.
     */
    @Override
    public void onRefresh() {
        swipe_request.setRefreshing(true);
        GetHomeContentTask homeContentTask = new GetHomeContentTask();
        homeContentTask.execute();
    }

    /**
     * Hides the soft keyboard using the window token of the focused view, or of a new unattached
     * view when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // Forwards to the host activity, if this fragment is attached.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the callback interface fails right away with a
        // RuntimeException instead of later at first use.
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
        // Drops the host reference so a detached fragment does not call back into the activity.
        mListener = null;
    }

    /**
     * Dispatches by view id. The cards and tab items play a bounce animation first and act in the
     * animation's end callback, so navigation happens only after the bounce. The scan button acts
     * at once, and logout clears data at once and navigates at the end of its bounce.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.offerta_home:
                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.bounce_anim);
                AnimUtils.bounceViewLite(anim, offertaHomeLayout, activity);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The offer card is visible only when setUIHomeContent found an offer, so
                        // getOffertaHome() here matches what the card displayed.
                        OffertaFragment offertaFragment = new OffertaFragment(homeContent.getOffertaHome());
                        transaction = getFragmentManager().beginTransaction();
                        // Home is the only screen in this class that shows the logo; onResume
                        // makes it visible again on return.
                        logoMivivia.setVisibility(View.GONE);
                        // Fade animations for enter, exit, and the matching pop enter and pop exit
                        // when back reverses this change.
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                        transaction.replace(R.id.fragment_container, offertaFragment);
                        // After the pop, this entry is the only one left, so back reverts the
                        // replace and brings home back.
                        transaction.addToBackStack(null);
                        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_offerte_per_te);
                        transaction.commit();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });


                break;

            // Braces scope animStore, whose name is reused in the tab-bar store case.
            case R.id.store_home: {
                Animation animStore = AnimationUtils.loadAnimation(activity, R.anim.bounce_anim);
                AnimUtils.bounceViewLite(animStore, storeHomeLayout, activity);
                animStore.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        StoreLocatorFragment storeLocatorFragment = new StoreLocatorFragment();
                        // No back stack entry is added here, unlike the offer cards, so back from
                        // the store locator does not return to home through the fragment stack.
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                        transaction.replace(R.id.fragment_container, storeLocatorFragment);
                        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_store_locator);
                        logoMivivia.setVisibility(View.GONE);
                        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_store_locator);
                        transaction.commit();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            break;


            case R.id.cadeau_home:

                Animation animCadeau = AnimationUtils.loadAnimation(activity, R.anim.bounce_anim);
                AnimUtils.bounceViewLite(animCadeau, cadeauHomeLayout, activity);
                animCadeau.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        OffertaFragment offertaFragment = new OffertaFragment(homeContent.getPromozioneCadeauHome());
                        transaction = getFragmentManager().beginTransaction();
                        logoMivivia.setVisibility(View.GONE);
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                        transaction.replace(R.id.fragment_container, offertaFragment);
                        transaction.addToBackStack(null);
                        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_offerte_per_te);
                        transaction.commit();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                break;

            case R.id.tabbar_negozi: {
                final StoreLocatorFragment storeLocatorFragment = new StoreLocatorFragment();
                Animation animStore = AnimationUtils.loadAnimation(activity, R.anim.bounce_anim);
                AnimUtils.bounceView(animStore, tabbar_negozi, activity);
                animStore.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        // Only enter and exit animations are given, since these tab-bar
                        // transactions add no back stack entry.
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.anim_slide_out_left);
                        transaction.replace(R.id.fragment_container, storeLocatorFragment);
                        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_store_locator);
                        logoMivivia.setVisibility(View.GONE);
                        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_store_locator);
                        transaction.commit();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            break;
            case R.id.tabbar_catalogo:
                final ShopOnlineLightFragment newFragmentShop = new ShopOnlineLightFragment(null, 0);
                Animation animShop = AnimationUtils.loadAnimation(activity, R.anim.bounce_anim);
                AnimUtils.bounceView(animShop, tabbar_catalogo, activity);
                animShop.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.anim_slide_out_left);
                        transaction.replace(R.id.fragment_container, newFragmentShop);
                        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_online_shop);
                        logoMivivia.setVisibility(View.GONE);
                        // The title is set after commit, but commit only schedules the
                        // transaction, so the title still changes before the shop fragment is
                        // attached.
                        transaction.commit();
                        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_shop_online);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
            case R.id.tabbar_notifiche:

                final NotificheFragment newFragmentNotifiche = new NotificheFragment();

                Animation animNotifiche = AnimationUtils.loadAnimation(activity, R.anim.bounce_anim);
                AnimUtils.bounceView(animNotifiche, tabbar_notifiche, activity);
                animNotifiche.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.anim_slide_out_left);
                        transaction.replace(R.id.fragment_container, newFragmentNotifiche);
                        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_notifiche);
                        logoMivivia.setVisibility(View.GONE);
                        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_notifiche);
                        transaction.commit();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;

            case R.id.scan_search:
                // Opens the scanner directly when the helper says no runtime check is needed or
                // the camera is already granted; otherwise it either explains why with a dialog or
                // asks for the permission, and nothing opens until the user taps again.
                if (PermissionUtil.shouldAskPermission()) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                            showPermissionMotivationCamera();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);

                        }
                    } else {
                        openFragmentScan();
                    }
                } else {
                    openFragmentScan();
                }
                break;

            // The same branch runs whether the tab reads login or logout, so tapping it while
            // logged out also clears stored data and opens the login screen.
            case R.id.tabbar_login_logout:
                // Logout happens at tap time, before the animation. Every default preference is
                // wiped with a synchronous commit, including the login key, the fidelity data and
                // the cached home content; then the push unsubscribe task starts, so a failure it
                // records is kept for the retry.
                SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                OneSignalUtil.unsubscribeSegment(activity);
                SharedPreferences.Editor edit = sharedpreferences.edit();
                edit.clear();
                edit.commit();
                HomeActivity.AsyncUnsubscribeUserFromPush task = new HomeActivity.AsyncUnsubscribeUserFromPush(activity);
                task.execute();
                // CLEAR_TOP removes activities above an existing login screen in the task; the
                // intent is started only when the bounce ends.
                final Intent intentLogout = new Intent(activity, LoginActivity.class);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Animation animLogin = AnimationUtils.loadAnimation(activity, R.anim.bounce_anim);
                AnimUtils.bounceView(animLogin, tabbar_login_logout, activity);
                animLogin.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startActivity(intentLogout);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
            case R.id.fidelity_home:
                Animation animFidelity = AnimationUtils.loadAnimation(activity, R.anim.bounce_anim);
                AnimUtils.bounceViewLite(animFidelity, fidelityHomeLayout, activity);
                animFidelity.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // With no stored login key the fidelity dialog appears; otherwise the
                        // fidelity screen replaces home after the back stack is cleared, without a
                        // back stack entry.
                        if (keyUser == null) {
                            showDialogFidelity();
                        } else {
                            FidelityFragment fidelityFragment = new FidelityFragment();
                            transaction = getFragmentManager().beginTransaction();
                            FragmentTransaction transaction2 = getFragmentManager().beginTransaction();
                            logoMivivia.setVisibility(View.GONE);
                            transaction2.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                            transaction2.replace(R.id.fragment_container, fidelityFragment);
                            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_mivivia_fidelity);
                            transaction2.commit();

                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Explains why the camera is needed. The dialog cannot be cancelled, and its OK button asks
     * for the permission again with the same request code.
     */
    private void showPermissionMotivationCamera() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                        break;
                }
            }
        };
        alertDialogPermissionCamera = dialog.setMessage(getString(R.string.per_scanner)).
                setPositiveButton(getString(android.R.string.ok), listener)
                .setPositiveButton(getString(android.R.string.ok), listener).create();
        alertDialogPermissionCamera.setCanceledOnTouchOutside(false);
        alertDialogPermissionCamera.setCancelable(false);
        alertDialogPermissionCamera.show();
    }

    /**
     * Clears the back stack, replaces the container with the scanner without adding a back stack
     * entry, selects the scanner menu item, hides the logo and sets the scanner title.
     */
    private void openFragmentScan() {
        ScanFragment scanFragment = new ScanFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        transaction.replace(R.id.fragment_container, scanFragment);
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_scanner);
        logoMivivia.setVisibility(View.GONE);
        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_scanner);
        transaction.commit();
    }
}
