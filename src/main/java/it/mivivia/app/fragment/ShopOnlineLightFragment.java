/*
 * Shows an online shop inside a WebView, signing the user in with a key and password kept in the
 * default SharedPreferences. onCreateView reads those credentials, offers a login dialog when they
 * are missing and the page is not free, and sets the key as a cookie. If the network is up, it
 * then loads either the given link or the default shop address. The WebViewClient keeps every
 * navigation inside the WebView, adds the credentials as a POST body on shop-host links, and
 * reports to analytics how long the previous page stayed open. onResume rebuilds the toolbar,
 * drawer, menu selection and back-key handling on each resume, and onDestroyView reports the
 * timing of the last page.
 */
package it.mivivia.app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import it.mivivia.app.R;
import it.mivivia.app.activity.LoginActivity;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.UtilsUI;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fragment that expects its host activity to implement OnFragmentInteractionListener and to hold
 * the toolbar, drawer_layout, nav_view and logo views it looks up by id.
 */
public class ShopOnlineLightFragment extends Fragment {

    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Default page when link is null; isShopUrl also uses its scheme, host and port to decide
     * which links get credentials, and the session cookie is set for it.
     */
    private static final String URL_MIVIVIA_SHOP = "https://www.shop.example";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private WebView webShopMivivia;

    private AlertDialog alertDialog;
    private AlertDialog alertDialogSessione;
    private ProgressBar progressBar;
    private AppCompatActivity activity;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private Toolbar toolbar;
    private ImageView logoMivivia;

    /**
     * When true, missing credentials do not bring up the login dialog, and the shop loads as a
     * guest.
     */
    private boolean free = false;

    /**
     * Time the last page finished loading; it stays 0 until a page finishes, and while 0 no timing
     * is sent.
     */
    private long startTimeWebview ;
    private long timeWebView;
    /**
     * Address of the last finished page; its path (without query) labels the analytics timing.
     */
    private String urlWebview;

    /**
     * Page to open instead of the default; onResume also checks it to choose the highlighted menu
     * item.
     */
    public String link;

    /**
     * Static, so shared by every instance; re-read from preferences in each onCreateView and read
     * by the WebViewClient on every navigation.
     */
    private static String keyUser;
    private static String passwordUser;

    /**
     * At 0 (the default) the back key on the fragment view asks whether to leave the app; any
     * other value leaves that key unhandled there.
     */
    int livello;

    /**
     * Used by newInstance and by the system when it recreates the fragment; link, livello and free
     * then come back through onCreate's saved state.
     */
    public ShopOnlineLightFragment() {

    }

    public ShopOnlineLightFragment(String link) {
        this.link = link;
    }

    public ShopOnlineLightFragment(String link, int livello) {
        this.link= link;
        this.livello=livello;
    }

    public ShopOnlineLightFragment(String link, Boolean isFree) {
        this.link = link;
        this.free = isFree;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ShopOnlineLightFragment.
     */
    public static ShopOnlineLightFragment newInstance(String param1, String param2) {
        // Only mParam1 and mParam2 are set this way, so link stays null and the default shop page
        // is loaded.
        ShopOnlineLightFragment fragment = new ShopOnlineLightFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // recreated by the system: what the constructor set comes back from the saved state
        if (savedInstanceState != null) {
            link = savedInstanceState.getString("link");
            livello = savedInstanceState.getInt("livello");
            free = savedInstanceState.getBoolean("free");
        }
        // Needed so onCreateOptionsMenu is called and can empty the toolbar menu while the shop
        // shows.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, because the constructors that set these fields are not called
        // when the system recreates the fragment.
        outState.putString("link", link);
        outState.putInt("livello", livello);
        outState.putBoolean("free", free);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes any items already in the menu, so the toolbar shows no options over the shop.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_shop_online, container, false);

        // The toolbar belongs to the activity layout, not to this fragment's view.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        // listener for opening left drawer
        activity = (AppCompatActivity) getActivity();
        // Replaced by an equal listener in onResume; both open the left drawer.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                drawer.openDrawer(GravityCompat.START);
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        webShopMivivia = (WebView) view.findViewById(R.id.webview_shop_mivivia);

        webShopMivivia.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                     Log.d("BACK", String.valueOf(event.getAction()));
                     Log.d("BACKEVENT", event.toString());
                    // Only the key-down event is acted on: back first steps through the WebView
                    // history. When there is no history, or for other keys, returning false leaves
                    // the event to other handlers.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        WebView webView = (WebView) v;

                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                    return true;
                                }
                                break;
                        }
                    }
                return false;
            }
        });

        // instantiate key and password SharePreference
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Both are null until a login has stored them; all credential steps below need both
        // present.
        keyUser = settings.getString("mivivia_key", null);
        passwordUser = settings.getString("mivivia_password", null);

        // Only offers the login; loading carries on below whatever the user picks.
        if ((keyUser == null || passwordUser == null) && !free) {
            showDialogSessione();
        }

        // get url for shop mivivia from constant global
        String url = URL_MIVIVIA_SHOP;
        if (link != null)
            url = link;

        // Checked once per view creation; when offline, nothing is loaded, no clients are
        // installed, and only a toast is shown.
        if (CheckNetwork.isInternetAvailable(activity)) {
            webShopMivivia.getSettings().setJavaScriptEnabled(true);
            //create cookies
            CookieSyncManager.createInstance(webShopMivivia.getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            // Drops any earlier session cookies before the current key is set, so a previous
            // user's session does not stay.
            cookieManager.removeSessionCookie();
            // a guest has no session cookie to set
            if (keyUser != null) {
                // The stored key is used as the whole cookie string for the shop address.
                cookieManager.setCookie(URL_MIVIVIA_SHOP, keyUser);
                cookieManager.setCookie("Cookie", keyUser);
                cookieManager.setCookie("set-cookie", keyUser);
            }
            // Flushes the cookie changes through the older CookieSyncManager API created just
            // above.
            CookieSyncManager.getInstance().sync();

            webShopMivivia.loadUrl(url);


            webShopMivivia.setWebChromeClient(new WebChromeClient() {
                                                  @Override
                                                  public void onProgressChanged(WebView view, int newProgress) {
                                                      // At 100 the page is fully loaded: the bar is hidden
                                                      // and the timing of this page starts.
                                                      if (newProgress == 100) {
                                                          progressBar.setVisibility(View.GONE);
                                                          startTimeWebview = System.currentTimeMillis();
                                                          urlWebview = view.getUrl();
                                                      }
                                                  }
                                              }
            );

            webShopMivivia.setWebViewClient(new WebViewClient() {


                @Override
                @JavascriptInterface
                public void onPageFinished(WebView view, String url) {
                    // Also restarts the timing, so whichever of this callback and
                    // onProgressChanged comes last sets the start.
                    startTimeWebview = System.currentTimeMillis();
                    urlWebview = url;
                    Log.d("URL","onPageFinished");
                    // credentials in the query string are masked before logging
                    Log.d("URL","onPageFinished url="+url.replaceAll("(pid|ppwd)=[^&]*", "$1=***"));
                    try{
                        System.out.println("progress: " +  view.getProgress());
                    }catch (Exception e)
                    {
                        System.out.println(e);
                    }
                }


                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    Log.e("URL","error!!!!");
                    super.onReceivedError(view, request, error);
                }

                @Override
                @JavascriptInterface
                public boolean shouldOverrideUrlLoading(WebView view, String urlWeb) {
                    Log.d("URL","shouldOverrideUrlLoading");
                    if (startTimeWebview >0 && urlWebview != null){
                        timeWebView = System.currentTimeMillis() - startTimeWebview;

                        String path = null;
                        String urlToAnalytics = urlWebview.split("[?]")[0];
                        if (urlToAnalytics!=null) {
                            URL url = null;
                            try {
                                url = new URL(urlToAnalytics);
                                path = url.getPath();
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                FirebaseCrash.report(e);
                                // Returning false hands the navigation back to the WebView's
                                // default loading and skips the credential step below.
                                return false;
                            }
                        }
                        if(path!= null) {
                            AnalyticsBuilder.sendTiming("Shop online timing", timeWebView, path);
                        }
                    }
                    // shop links get the user's credentials in the body of a POST, never in the url
                    byte[] postData = null;
                    if (isShopUrl(urlWeb)) {
                        if ((!urlWeb.contains("pid") || !urlWeb.contains("ppwd")) && keyUser != null && passwordUser != null) {
                            postData = ("pid=" + Uri.encode(keyUser) + "&ppwd=" + Uri.encode(passwordUser)).getBytes();
                        }
                    }

                    // credentials in the query string are masked before logging
                    Log.d("URL",urlWeb.replaceAll("(pid|ppwd)=[^&]*", "$1=***") );
                    // needed to avoid opening the webview to system browser
                    if (postData != null) {
                        // POST carries the credentials; every other link, including non-shop
                        // hosts, is loaded with a plain GET. Returning true tells the WebView the
                        // load was handled here.
                        view.postUrl(urlWeb, postData);
                    } else {
                        view.loadUrl(urlWeb);
                    }
                    return true;
                }

                @Override
                @JavascriptInterface
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d("URL","onPageStarted");
                    super.onPageStarted(view, url, favicon);
                }
            });
        }
        else {
            Toast.makeText(activity, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }

        return view;
    }

    private static boolean isShopUrl(String url) {
        Uri shop = Uri.parse(URL_MIVIVIA_SHOP);
        Uri target = Uri.parse(url);
        return target.getScheme() != null && target.getHost() != null
                && shop.getScheme().equalsIgnoreCase(target.getScheme())
                && shop.getHost().equalsIgnoreCase(target.getHost())
                && shop.getPort() == target.getPort();
    }

    /**
     * Login prompt. "Sì" opens LoginActivity with NEW_TASK and CLEAR_TOP and finishes the host
     * activity, while "più tardi" only closes the dialog and leaves the shop open as a guest.
     */
    private void showDialogSessione() {
        // inizializza l'istanza
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (alertDialogSessione != null) {
                            alertDialogSessione.dismiss();
                            alertDialogSessione = null;
                        }
                        // apre il login e chiude l'activity corrente
                        Intent intentLogin = new Intent(activity, LoginActivity.class);
                        intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentLogin);
                        activity.finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        if (alertDialogSessione != null) {
                            alertDialogSessione.dismiss();
                            alertDialogSessione = null;
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        // Kept in a field so the click handler can dismiss it and clear the reference.
        alertDialogSessione = builder
                .setMessage(getString(R.string.attenzione_non_loggato_webview))
                .setPositiveButton(getString(R.string.si), dialogClickListener)
                .setNegativeButton(getString(R.string.piu_tardi), dialogClickListener).create();
        // Back may cancel it, but a touch outside does not.
        alertDialogSessione.setCanceledOnTouchOutside(false);
        alertDialogSessione.setCancelable(true);
        alertDialogSessione.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        //Tag fragmnent
        AnalyticsBuilder.sendScreen("Shop", activity);

        // listener for opening left drawer
        final DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        // Each resume resets the shared activity chrome (toolbar listener, drawer toggle, title,
        // logo, selected menu item) for the shop.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
            }
        });

        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // The toggle ties the drawer to the toolbar's hamburger icon, and syncState draws the
        // indicator to match the drawer's current open state.
        toggle = new ActionBarDrawerToggle(activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.setDrawerIndicatorEnabled(true);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        toggle.syncState();

        navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        //selezioniamo voce menu
        if (link != null && link.indexOf("https://www.shop.example/account/orders") >= 0) {
            UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_ultimi_acquisti);
        }
        else {
            UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_online_shop);
        }

        //          'listener' sul pulsante indietro
        getView().setFocusableInTouchMode(true);
        // The root view must hold focus for its key listener below to receive back presses.
        getView().requestFocus();
        if (livello == 0) {
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent k) {

                    // Back is consumed (true) for every event action. While a confirmation dialog
                    // exists, the null check stops another one from being built, so a press's down
                    // and up events make one dialog.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        // listener per la conferma di uscita
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Clearing the field after dismissing lets the next back
                                        // press build a fresh dialog.
                                        alertDialog.dismiss();
                                        alertDialog = null;
                                        activity.finish();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        alertDialog.dismiss();
                                        alertDialog = null;
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };

                        if (alertDialog == null) {
                            // chiedo conferma per uscire dall'app
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            alertDialog = builder.setMessage(getString(R.string.vuoi_uscire)).setPositiveButton(getString(R.string.si), dialogClickListener)
                                    .setNegativeButton(getString(R.string.no), dialogClickListener).create();
                            alertDialog.setCanceledOnTouchOutside(false);
                            // Not cancelable, so only the two buttons close it, and both reset
                            // alertDialog to null.
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        // set visible or gone on logo
        logoMivivia = (ImageView) activity.findViewById(R.id.logo_mivivia);
        // The logo view may be absent from the activity layout, so it is only hidden when found.
        if (logoMivivia != null) {
            logoMivivia.setVisibility(View.GONE);
        }

        // The up arrow is turned off so the toolbar shows the drawer indicator instead.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // A second toggle replaces the one made above as the drawer listener, and is synced below.
        toggle = new ActionBarDrawerToggle(activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Clearing the flag leaves fullscreen mode, so the status bar and toolbar are visible over
        // the shop.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        toggle.setDrawerIndicatorEnabled(true);
        toggle.syncState();

        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_shop_online);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void onButtonPressed(Uri uri) {
        // Forwards only while attached; after onDetach the listener is null and the call does
        // nothing.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attaching fail with a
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
        // Dropped so the fragment keeps no reference to an activity it is no longer attached to.
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The last page viewed is never followed by a navigation, so its timing is sent here in
        // the same way as in shouldOverrideUrlLoading; a malformed address is reported to
        // FirebaseCrash and no timing is sent.
        if (startTimeWebview >0 && urlWebview != null){
            timeWebView = System.currentTimeMillis() - startTimeWebview;

            String path = null;
            String urlToAnalytics = urlWebview.split("[?]")[0];
            if (urlToAnalytics!=null) {
                URL url = null;
                try {
                    url = new URL(urlToAnalytics);
                    path = url.getPath();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                    return;
                }
            }
            if(path!= null) {
                AnalyticsBuilder.sendTiming("Shop online timing", timeWebView, path);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the Uri it was given.
         */
        void onFragmentInteraction(Uri uri);
    }
}
