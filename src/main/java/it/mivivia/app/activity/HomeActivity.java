/*
 * Hosts the app's main screen. It has a navigation drawer whose entries swap fragments in one
 * container, plus contact and social links. It asks at runtime for location at start-up and for
 * the camera before the scanner opens. Notification extras are routed to a detail fragment layered
 * over the notification list. onCreate builds the drawer and sets the static navigationView before
 * it starts the badge and push-token tasks, whose UI steps read that field. The tasks and
 * logoutTask share state only through the default SharedPreferences, chiefly the stored key and
 * password, the badgeUser count and the mustSetBadge and mustDeleteTokenPush flags; onNewIntent
 * repeats the notification routing for an activity that already exists, after reloading the stored
 * credentials.
 */
package it.mivivia.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import it.mivivia.app.MiviviaApplication;
import it.mivivia.app.R;
import it.mivivia.app.fragment.AggiungiRubricaFragment;
import it.mivivia.app.fragment.DettaglioStoreFragment;
import it.mivivia.app.fragment.FidelityFragment;
import it.mivivia.app.fragment.HomeFragment;
import it.mivivia.app.fragment.MappaStoreFragment;
import it.mivivia.app.fragment.NotificaTestoFragment;
import it.mivivia.app.fragment.NotificheFragment;
import it.mivivia.app.fragment.OffertaFragment;
import it.mivivia.app.fragment.OffertePerTeFragment;
import it.mivivia.app.fragment.RecapProfiloFragment;
import it.mivivia.app.fragment.RegistraScontrinoFragment;
import it.mivivia.app.fragment.RubricaFragment;
import it.mivivia.app.fragment.ScanFragment;
import it.mivivia.app.fragment.ShopOnlineLightFragment;
import it.mivivia.app.fragment.StoreLocatorFragment;
import it.mivivia.app.fragment.UltimiAcquistiFragment;
import it.mivivia.app.fragment.VistaCardFragment;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.BadgeResponse;
import it.mivivia.app.model.CustomTypefaceSpan;
import it.mivivia.app.model.DeleteTokenGCMRequest;
import it.mivivia.app.model.RoundedBackgroundSpan;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.model.TintableImageView;
import it.mivivia.app.service.AlertUpdate;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.CacheBitmapManager;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.Const;
import it.mivivia.app.util.OneSignalUtil;
import it.mivivia.app.util.PermissionUtil;
import it.mivivia.app.util.SingleShotLocationProvider;
import it.mivivia.app.util.UtilsUI;

import retrofit2.Response;

/**
 * Implements the drawer listener, so every drawer tap reaches onNavigationItemSelected, together
 * with the listener interfaces of the fragments it hosts. The only fragment callback body shown
 * here is onFragmentInteraction(Uri), and it does nothing.
 */
public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        HomeFragment.OnFragmentInteractionListener,
        ShopOnlineLightFragment.OnFragmentInteractionListener,
        OffertePerTeFragment.OnFragmentInteractionListener,
        OffertaFragment.OnFragmentInteractionListener,
        FidelityFragment.OnFragmentInteractionListener,
        RegistraScontrinoFragment.OnFragmentInteractionListener,
        StoreLocatorFragment.OnFragmentInteractionListener,
        MappaStoreFragment.OnFragmentInteractionListener,
        DettaglioStoreFragment.OnFragmentInteractionListener,
        RubricaFragment.OnFragmentInteractionListener,
        AggiungiRubricaFragment.OnFragmentInteractionListener,
        RecapProfiloFragment.OnFragmentInteractionListener,
        VistaCardFragment.OnFragmentInteractionListener,
        ScanFragment.OnFragmentInteractionListener,
        NotificheFragment.OnFragmentInteractionListener,
        NotificaTestoFragment.OnFragmentInteractionListener {

    /**
     * Public, static and not final. getFacebookPageURL uses it twice: as the href inside the
     * facewebmodal URI for newer Facebook apps, and as the plain web fallback when the app is
     * absent.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/examplestore";

    /**
     * Static so the static nested tasks can reach the drawer. It holds the view of the most
     * recently created instance. It is null until one exists, as when LoginActivity starts the
     * badge tasks on a first login in a fresh process, so those tasks skip it then.
     */
    public static NavigationView navigationView;
    /**
     * Request code for the camera prompt. It is passed by the scanner menu branch and by
     * showPermissionMotivationCamera, and matched in onRequestPermissionsResult; it must stay
     * distinct from the location code so the switch there can tell the two results apart.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 69;
    private static final String MIVIVIA_ID_FB_PAGE = "examplestore";
    /**
     * Dialled through ACTION_DIAL, which opens the dialer with the number filled in and leaves the
     * call to the user, so no call permission is involved.
     */
    private static final String TELEFONO_MIVIVIA = "05550000000";
    /**
     * Shown as the message of the WhatsApp dialog and copied to the clipboard by its copy button.
     */
    private static final String WHATSAPP_MIVIVIA = "+390000000000";
    /**
     * Request code for the coarse-location prompt, sent from onCreate and from the rationale
     * dialog and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_COARSE_LOCATION = 1710;
    /**
     * Shared by showDialogLogin, showPermissionMotivation, showDialogWhatsapp and
     * showDialogFidelity, so it references whichever of those dialogs was created last. Their
     * button handlers dismiss it through this field and then set it to null.
     */
    private AlertDialog alertDialogLogin;
    /**
     * Assigned only by showPermissionMotivationCamera, as alertDialogPermissionLocation below is
     * only by showPermissionMotivationLocation.
     */
    private AlertDialog alertDialogPermissionCamera;
    private AlertDialog alertDialogPermissionLocation;
    private Toolbar toolbar;
    private ImageView facebookLink;
    private TintableImageView instagramLink;
    private TintableImageView whatsappLink;
    private TextViewMivivia app_version;
    private TintableImageView telefonoLink;
    /**
     * Both are loaded from the default preferences in onCreate and again in onNewIntent. The
     * Fidelity and recent-purchases drawer entries need both to be non-null, and keyUser alone
     * decides whether the bottom button reads login or logout.
     */
    private String keyUser;
    private String passwordUser;
    private TextViewMivivia logout;
    protected static final String TAG = "MonitoringBeacon";
    private MiviviaApplication application;
    private Boolean showAlertPermissions = true;
    /**
     * Created in onCreate and re-synced in onPostCreate, onBackPressed and onConfigurationChanged
     * so the toolbar icon tracks the drawer's state.
     */
    private ActionBarDrawerToggle toggle;
    /**
     * Made visible once in onCreate. Every branch below that commits a new screen sets it to GONE,
     * including the Home entry of the drawer.
     */
    private ImageView logoMivivia;
    /**
     * Filled from the launching intent in onCreate or from the new one in onNewIntent, and handed
     * to NotificaTestoFragment. They stay null when onCreate runs without extras.
     */
    private String testoNotifica;
    private String descrizioneNotifica;

    /**
     * Runs on every return to the foreground, after onCreate on the first start.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Marks Home as the selected drawer entry on every resume, whatever fragment is in the
        // container at that moment.
        UtilsUI.selectItemMenu(this, navigationView, R.id.menu_home);
        application = ((MiviviaApplication) this.getApplication());
        // A new AlertUpdate is built each time, since an AsyncTask instance can be executed only
        // once.
        AlertUpdate alertUpdate = new AlertUpdate(this);
        alertUpdate.execute();
    }

    /**
     * Order matters here. The layout must be set before any findViewById. navigationView must be
     * assigned before the notification branches and the three tasks at the end, because these
     * select menu items and read the drawer menu. The tasks start last, after the fragment for
     * this launch has been committed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // These are final so they can be assigned exactly once in the extras check below.
        // isFidelityTrue is a Boolean so that a launch without extras stays null, which the first
        // routing test treats as false.
        final Boolean isFidelityTrue;
        final String linkNotificaFidelity;
        final String linkNotificaOfferta;
        final String idNotifica;

        toolbar = findViewById(R.id.toolbar);

        //Informazioni versione applicazione
        app_version = (TextViewMivivia) findViewById(R.id.app_version);
        // Reads the version name of this app's own package. If the lookup throws, the trace is
        // printed and the label keeps its layout text.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            app_version.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // When PermissionUtil says runtime permissions apply, coarse location is checked first.
        // The location mode and single fix below run only when it is already granted; otherwise
        // the user is asked, and that work moves to onRequestPermissionsResult.
        if (PermissionUtil.shouldAskPermission()) {
            Log.d(TAG, "oncreate: shouldAskPermission -> ContextCompat.checkSelfPermission");
            int hasLocationPermission = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "oncreate: checkSelfPermission -> ActivityCompat.requestPermissions");
                // Android returns true here after an earlier refusal without "don't ask again". In
                // that case the explanatory dialog is shown first, and its OK button makes the
                // actual request.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale
                        (this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                if (showRationale) {
                    Log.d(TAG, "oncreate: shouldShowRequestPermissionRationale true -> showPermissionMotivation");
                    showPermissionMotivation();
                } else {
                    Log.d(TAG, "oncreate: shouldShowRequestPermissionRationale false -> requestPermissions");
                    // requestPermissions triggers the system prompt only from Android M onward, so
                    // older releases skip the call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                MY_PERMISSIONS_REQUEST_COARSE_LOCATION);
                    }
                }
            } else {
                // Kept nullable so that a missing setting, which throws SettingNotFoundException,
                // skips the prompt instead of being read as LOCATION_MODE_OFF.
                Integer locationMode = null;
                try {
                    locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                if (locationMode != null && locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                    showPermissionMotivationLocation(getString(R.string.attivare_location));
                }
                // Asks SingleShotLocationProvider for one fix. The callback only logs the latitude
                // and longitude; nothing is stored or passed on.
                SingleShotLocationProvider.requestSingleUpdate(getApplicationContext(),
                        new SingleShotLocationProvider.LocationCallback() {
                            @Override
                            public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                                Log.d("Location", "my location is lat=" + location.latitude + ", lng=" + location.longitude);
                            }
                        });
            }
        } else {
            // On releases without runtime permissions, nothing is requested. The location-mode
            // check and the single fix run straight away, as in the granted case above.
            Log.d(TAG, "oncreate: not shouldAskPermission -> do things");
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.isEnabled();
            }
            Integer locationMode = null;
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (locationMode != null && locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                showPermissionMotivationLocation(getString(R.string.attivare_location));
            }
            SingleShotLocationProvider.requestSingleUpdate(getApplicationContext(),
                    new SingleShotLocationProvider.LocationCallback() {
                        @Override
                        public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                            Log.d("Location", "my location is lat=" + location.latitude + ", lng=" + location.longitude);
                        }
                    });
        }
        new CacheBitmapManager();
        setSupportActionBar(toolbar);

        UtilsUI.setTitleActionBar(this, 0);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation icon and registers itself as the drawer
        // listener, so the icon animates as the drawer opens and closes.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        toggle.setDrawerIndicatorEnabled(true);
        toggle.syncState();

        //Voci menu laterale
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The static field now points at this instance's drawer. Tasks started later, including
        // those from other activities, build their menus on it. buildNavigationView is given the
        // activity as its context.
        navigationView.setNavigationItemSelectedListener(this);
        UtilsUI.buildNavigationView(navigationView, this);
        // Set after the toggle was built, so it replaces the toggle's own click handling. A tap on
        // the icon therefore always opens the drawer and never closes it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.START);
            }
        });

        //Bottoni mivivia
        logout = (TextViewMivivia) findViewById(R.id.button_logout);

        // The bottom button doubles as login and logout. With no stored key it reads "login", but
        // either way its click runs logoutTask, which clears preferences and opens LoginActivity.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        keyUser = sharedPref.getString("mivivia_key", null);
        passwordUser = sharedPref.getString("mivivia_password", null);

        if (keyUser == null) {
            logout.setText(getString(R.string.login_text));
        } else {
            logout.setText(getString(R.string.log_out));
        }

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutTask(HomeActivity.this);
            }
        });

        facebookLink = (TintableImageView) findViewById(R.id.facebook_link);
        // The URI comes from getFacebookPageURL, so it opens the Facebook app when one is
        // installed and a browser otherwise. startActivity is not wrapped, unlike the Instagram
        // link below.
        facebookLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent faceBookIntent = new Intent(Intent.ACTION_VIEW);
                faceBookIntent.setData(Uri.parse(getFacebookPageURL(HomeActivity.this)));
                startActivity(faceBookIntent);
            }
        });

        instagramLink = (TintableImageView) findViewById(R.id.instagram_link);
        instagramLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("https://instagram.com/_u/examplestore");
                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                // The package is pinned to the Instagram app. When that app is missing,
                // startActivity throws ActivityNotFoundException and the catch opens the web
                // profile in whatever handles ACTION_VIEW.
                likeIng.setPackage("com.instagram.android");
                try {
                    startActivity(likeIng);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplestore")));
                }
            }
        });

        whatsappLink = (TintableImageView) findViewById(R.id.whatsapp_link);
        // Shows a dialog with the number and a copy button rather than opening a chat directly.
        whatsappLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogWhatsapp();
            }
        });

        telefonoLink = (TintableImageView) findViewById(R.id.phone_link);
        telefonoLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent numberIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + TELEFONO_MIVIVIA));
                startActivity(numberIntent);
            }
        });

        // Tints the arrow with the primary colour (SRC_ATOP keeps the icon's shape). The action
        // bar shows it only when the drawer indicator is off, and this class only ever turns that
        // indicator on.
        final Drawable upArrow = getResources().getDrawable(R.mipmap.icon_arrow_left);
        upArrow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        toggle.syncState();
        logoMivivia = findViewById(R.id.logo_mivivia);
        logoMivivia.setVisibility(View.VISIBLE);
        // getBoolean returns false when "fidelity" is absent, so with any extras present
        // isFidelityTrue is non-null. Missing string extras come back null and fall through to the
        // next test.
        if (getIntent().getExtras() != null) {
            isFidelityTrue = getIntent().getExtras().getBoolean("fidelity");
            linkNotificaFidelity = getIntent().getExtras().getString("linkNotifica");
            testoNotifica = getIntent().getExtras().getString("testoNotifica");
            descrizioneNotifica = getIntent().getExtras().getString("descrizioneNotifica");
            linkNotificaOfferta = getIntent().getExtras().getString("offertaNotifica");
            idNotifica = getIntent().getStringExtra("idNotifica");
        } else {
            isFidelityTrue = null;
            linkNotificaFidelity = null;
            linkNotificaOfferta = null;
            idNotifica = null;
        }

        // The branches are tried in order: the fidelity flag, then an offer link, then a fidelity
        // link, then any notification text or description, then Home. In every notification branch
        // the list is committed first and the detail replaces it on the back stack. For example,
        // an intent carrying only "offertaNotifica" shows OffertaFragment, and Back returns to
        // NotificheFragment.
        if (isFidelityTrue != null && isFidelityTrue) {
            Fragment notificheFragment = new NotificheFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, notificheFragment);
            // popBackStack is queued when called, ahead of both commits below. The stack is
            // emptied, the list is added, and then the detail replaces it with a back-stack entry.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Fragment fragment = new NotificaTestoFragment(testoNotifica, descrizioneNotifica);
            FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
            UtilsUI.selectItemMenu(this, navigationView, R.id.menu_notifiche);
            logoMivivia.setVisibility(View.GONE);
            UtilsUI.setTitleActionBar(this, R.string.title_toolbar_notifiche);
            // transaction is committed before transaction2, so the list already sits in the
            // container when the detail's replace runs. The detail's back-stack entry then
            // restores the list.
            transaction.commit();
            transaction2.replace(R.id.fragment_container, fragment);
            transaction2.addToBackStack(null);
            // The notification is marked read on the server only when CheckNetwork reports a
            // connection. Otherwise a toast is shown and the detail still opens.
            if (CheckNetwork.isInternetAvailable(this)) {
                new setNotificaLettaTask(idNotifica).execute();
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }
            transaction2.commit();
        } else if (linkNotificaOfferta != null) {
            Fragment notificheFragment = new NotificheFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, notificheFragment);
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Fragment fragment = new OffertaFragment(linkNotificaOfferta);
            FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
            UtilsUI.selectItemMenu(this, navigationView, R.id.menu_notifiche);
            logoMivivia.setVisibility(View.GONE);
            UtilsUI.setTitleActionBar(this, R.string.title_toolbar_notifiche);
            transaction.commit();
            transaction2.replace(R.id.fragment_container, fragment);
            transaction2.addToBackStack(null);
            if (CheckNetwork.isInternetAvailable(this)) {
                new setNotificaLettaTask(idNotifica).execute();
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }
            transaction2.commit();
        } else if (linkNotificaFidelity != null) {
            Fragment notificheFragment = new NotificheFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, notificheFragment);
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Fragment fragment = new ShopOnlineLightFragment(linkNotificaFidelity);
            FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
            UtilsUI.selectItemMenu(this, navigationView, R.id.menu_notifiche);
            logoMivivia.setVisibility(View.GONE);
            UtilsUI.setTitleActionBar(this, R.string.title_toolbar_notifiche);
            transaction.commit();
            transaction2.replace(R.id.fragment_container, fragment);
            transaction2.addToBackStack(null);
            // These calls follow the notifications selection above and override it, so for a
            // fidelity link the drawer highlights the online shop and the title reads shop online.
            UtilsUI.selectItemMenu(this, navigationView, R.id.menu_online_shop);
            logoMivivia.setVisibility(View.GONE);
            UtilsUI.setTitleActionBar(this, R.string.title_toolbar_shop_online);
            if (CheckNetwork.isInternetAvailable(this)) {
                new setNotificaLettaTask(idNotifica).execute();
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }
            transaction2.commit();
        } else if (testoNotifica != null || descrizioneNotifica != null) {
            Fragment notificheFragment = new NotificheFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, notificheFragment);
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            NotificaTestoFragment fragment = new NotificaTestoFragment(testoNotifica, descrizioneNotifica);
            FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
            UtilsUI.selectItemMenu(this, navigationView, R.id.menu_notifiche);
            logoMivivia.setVisibility(View.GONE);
            UtilsUI.setTitleActionBar(this, R.string.title_toolbar_notifiche);
            transaction.commit();
            transaction2.replace(R.id.fragment_container, fragment);
            transaction2.addToBackStack(null);
            if (CheckNetwork.isInternetAvailable(this)) {
                new setNotificaLettaTask(idNotifica).execute();
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }
            transaction2.commit();
        } else {
            // Without notification extras the container simply gets HomeFragment, with no
            // back-stack entry.
            HomeFragment fragment = new HomeFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
        }
        toggle.syncState();

        // All three tasks start after the drawer exists. InitUserBadge and UpdaterDateAccessBadge
        // run only with stored credentials, and the second one rebuilds the menu when it finishes.
        new InitUserBadge(this).execute();
        // The key is written by AsyncUnsubscribeUserFromPush when a token deletion failed. Its
        // presence makes each onCreate retry the deletion until one returns 200.
        if (sharedPref.getString("mustDeleteTokenPush", null) != null) {
            new AsyncUnsubscribeUserFromPush(this).execute();
        }
        new UpdaterDateAccessBadge(this).execute();
    }

    /**
     * Static so that UpdaterDateAccessBadge can call it from its background thread with only an
     * Activity. The OneSignal segment is dropped first, while the preferences still hold the
     * user's data.
     */
    private static void logoutTask(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        OneSignalUtil.unsubscribeSegment(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // clear() removes every key in the default preferences: credentials, badgeUser,
        // mustSetBadge and mustDeleteTokenPush. commit writes synchronously before the next step.
        // With mustSetBadge gone, its default of true makes InitUserBadge run again after the next
        // login.
        editor.clear();
        editor.commit();
        // Runs after the clear. If the deletion fails, the thread writes mustDeleteTokenPush back
        // into the emptied preferences, and the next onCreate retries it.
        new AsyncUnsubscribeUserFromPush(context).execute();
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TOP finishes any activities above an existing LoginActivity in the task before
        // showing it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Opens a WhatsApp chat for the given number through an smsto: URI restricted to the WhatsApp
     * package. Any failure, such as the app being absent, is only printed, and nothing is shown to
     * the user.
     */
    void openWhatsappContact(String number) {
        Uri uri = Uri.parse("smsto:" + number);
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            i.putExtra("sms_body", "");
            i.setPackage("com.whatsapp");
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + MIVIVIA_ID_FB_PAGE;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the change so the toggle can re-read its drawable for the new configuration.
        toggle.onConfigurationChanged(newConfig);
    }

    /**
     * With the drawer open, Back only closes it, and no fragment is popped.
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            // The default handling pops the top back-stack entry, or finishes the activity when
            // the stack is empty. The window then leaves fullscreen, and the toolbar and drawer
            // are made visible again, so the screen returned to shows them regardless of what the
            // popped one had set.
            super.onBackPressed();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            navigationView.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            toggle.syncState();
        }
    }

    /**
     * Synced here, after the activity has restored its state, so the toolbar icon matches a drawer
     * that was reopened from saved state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        toggle.setDrawerIndicatorEnabled(true);
        toggle.syncState();
    }

    /**
     * Receives the answers to both request codes used in this class. Any other code falls through
     * the switch unhandled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_COARSE_LOCATION: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null) {
                        // With location granted, Bluetooth is switched on directly if the device
                        // has an adapter and it is off. The same location-mode check and single
                        // fix as in onCreate then follow.
                        if (!bluetoothAdapter.isEnabled()) {
                            bluetoothAdapter.enable();
                        }
                    }
                    Integer locationMode = null;
                    try {
                        locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (locationMode != null && locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                        showPermissionMotivationLocation(getString(R.string.attivare_location));
                    }
                    SingleShotLocationProvider.requestSingleUpdate(getApplicationContext(),
                            new SingleShotLocationProvider.LocationCallback() {
                                @Override
                                public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                                    Log.d("Location", "my location is lat=" + location.latitude + ", lng=" + location.longitude);
                                }
                            });
                } else {
                    Log.d(TAG, "onRequestPermissionsResult: permission denied -> do nothing");
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Log.d(TAG, "onRequestPermissionsResult: permission denied -> do nothing");
                }
                return;

            }
        }
    }

    /**
     * Each entry first checks the fragment already in the container and does nothing if it is of
     * the target type. Otherwise it selects the entry, sets the title, empties the back stack,
     * replaces the fragment and hides the logo. Returning false, used by the two entries that need
     * a login, leaves the item unchecked and the drawer open.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();
        FragmentTransaction transaction;
        // Read before any transaction, so it reflects what is on screen now and not a commit still
        // pending.
        final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Fragment fragment;

        if (id == R.id.menu_home) {
            if (!(currentFragment instanceof HomeFragment)) {
                UtilsUI.selectItemMenu(this, navigationView, R.id.menu_home);
                UtilsUI.setTitleActionBar(this, 0);
                item.setChecked(true);
                fragment = new HomeFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                // Home replaces the current fragment, as the other entries do. The popBackStack
                // below is queued ahead of this commit, so the stack is emptied first and Back from
                // any drawer screen leaves the activity.
                transaction.replace(R.id.fragment_container, fragment);
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                logoMivivia.setVisibility(View.GONE);
                transaction.commit();
            }
        } else if (id == R.id.menu_mivivia_fidelity) {
            if (!(currentFragment instanceof FidelityFragment)) {
                // The non-short-circuit | evaluates both null checks. The result is the same as
                // ||, since neither has side effects. Missing either credential shows the Fidelity
                // choice dialog instead of the screen.
                if (keyUser == null | passwordUser == null) {
                    showDialogFidelity();
                    return false;
                }
                UtilsUI.selectItemMenu(this, navigationView, R.id.menu_mivivia_fidelity);
                UtilsUI.setTitleActionBar(this, R.string.title_toolbar_mivivia_fidelity);
                item.setChecked(true);
                fragment = new FidelityFragment(0);
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                logoMivivia.setVisibility(View.GONE);
                transaction.commit();
            }
        } else if (id == R.id.menu_offerte) {
            if (!(currentFragment instanceof OffertePerTeFragment)) {
                UtilsUI.selectItemMenu(this, navigationView, R.id.menu_offerte);
                UtilsUI.setTitleActionBar(this, R.string.title_toolbar_offerte_per_te);
                item.setChecked(true);
                fragment = new OffertePerTeFragment(0);
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                logoMivivia.setVisibility(View.GONE);
                transaction.commit();
            }
        } else if (id == R.id.menu_ultimi_acquisti) {
            if (!(currentFragment instanceof UltimiAcquistiFragment)) {
                if (keyUser == null | passwordUser == null) {
                    showDialogLogin();
                    return false;
                }
                UtilsUI.selectItemMenu(this, navigationView, R.id.menu_ultimi_acquisti);
                UtilsUI.setTitleActionBar(this, R.string.title_toolbar_ultimi_acquisti);
                item.setChecked(true);
                // The recent-purchases entry shows a ShopOnlineLightFragment pointed at
                // Const.URL_ARCHIVIO_ORDINI. Such a page has a non-null link, so the online-shop
                // entry below will replace it.
                fragment = new ShopOnlineLightFragment(Const.URL_ARCHIVIO_ORDINI);
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                logoMivivia.setVisibility(View.GONE);
                transaction.commit();
            }
        } else if (id == R.id.menu_online_shop) {
            // The shop's own page is the one without a link; other pages of the same type (orders,
            // products) give way to it.
            if (!(currentFragment instanceof ShopOnlineLightFragment && ((ShopOnlineLightFragment) currentFragment).link == null)) {
                UtilsUI.selectItemMenu(this, navigationView, R.id.menu_online_shop);
                UtilsUI.setTitleActionBar(this, R.string.title_toolbar_shop_online);
                item.setChecked(true);
                fragment = new ShopOnlineLightFragment(null, 0);
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                logoMivivia.setVisibility(View.GONE);
                transaction.commit();
            }
        } else if (id == R.id.menu_store_locator) {
            if (!(currentFragment instanceof StoreLocatorFragment)) {
                UtilsUI.selectItemMenu(this, navigationView, R.id.menu_store_locator);
                UtilsUI.setTitleActionBar(this, R.string.title_toolbar_store_locator);
                item.setChecked(true);
                fragment = new StoreLocatorFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                logoMivivia.setVisibility(View.GONE);
                transaction.commit();
            }
        } else if (id == R.id.menu_scanner) {
            if (!(currentFragment instanceof ScanFragment)) {
                // Mirrors the location flow for the camera. A refusal seen before gets the
                // explanation dialog, and otherwise the system prompt is requested. The scan
                // screen opens right away only when the permission is already held, or when
                // runtime permissions do not apply.
                if (PermissionUtil.shouldAskPermission()) {
                    Log.d(TAG, "oncreate: shouldAskPermission -> ContextCompat.checkSelfPermission");
                    int hasCameraPermission = ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.CAMERA);
                    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "oncreate: checkSelfPermission -> ActivityCompat.requestPermissions");
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale
                                (this, android.Manifest.permission.CAMERA);
                        if (showRationale) {
                            Log.d(TAG, "oncreate: shouldShowRequestPermissionRationale true -> showPermissionMotivation");
                            showPermissionMotivationCamera();
                        } else {
                            Log.d(TAG, "oncreate: shouldShowRequestPermissionRationale false -> requestPermissions");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{android.Manifest.permission.CAMERA},
                                        MY_PERMISSIONS_REQUEST_CAMERA);
                            }
                        }
                    } else {
                        Log.d(TAG, "oncreate: not checkSelfPermission -> do things");
                        openFragmentScan(item);
                    }
                } else {
                    Log.d(TAG, "oncreate: not shouldAskPermission -> do things");
                    openFragmentScan(item);
                }
            }
        } else if (id == R.id.menu_notifiche) {
            if (!(currentFragment instanceof NotificheFragment)) {
                UtilsUI.selectItemMenu(this, navigationView, R.id.menu_notifiche);
                UtilsUI.setTitleActionBar(this, R.string.title_toolbar_notifiche);
                item.setChecked(true);
                fragment = new NotificheFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                logoMivivia.setVisibility(View.GONE);
                transaction.commit();
            }
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
        // Reached after every branch that did not return early, including the scanner branch when
        // it only asked for permission, so the drawer closes in each of those cases.
        return true;
    }

    /**
     * The same sequence as the drawer branches. item may be null, in which case no menu item is
     * checked beyond what selectItemMenu does.
     */
    private void openFragmentScan(MenuItem item) {
        FragmentTransaction transaction;
        Fragment fragment;
        UtilsUI.selectItemMenu(this, navigationView, R.id.menu_scanner);
        UtilsUI.setTitleActionBar(this, R.string.title_toolbar_scanner);
        if (item != null) {
            item.setChecked(true);
        }
        fragment = new ScanFragment();
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        // The back-stack pop is queued ahead of the commit, so the scanner becomes the only screen
        // and Back from it leaves the activity.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        logoMivivia.setVisibility(View.GONE);
        transaction.commit();
    }

    /**
     * Offers to log in or to wait. Login opens LoginActivity in a new, cleared task and finishes
     * this activity; "later" just closes the dialog.
     */
    private void showDialogLogin() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        alertDialogLogin.dismiss();
                        alertDialogLogin = null;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        alertDialogLogin.dismiss();
                        alertDialogLogin = null;
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        };
        alertDialogLogin = alert.setMessage(this.getString(R.string.per_accedere_sezione))
                .setPositiveButton(this.getString(R.string.login_text), dialogClickListener)
                .setNegativeButton(this.getString(R.string.piu_tardi), dialogClickListener).create();
        // Back can cancel the dialog but a touch outside cannot. A cancel by Back runs neither
        // button handler, so the field keeps the dismissed dialog.
        alertDialogLogin.setCanceledOnTouchOutside(false);
        alertDialogLogin.setCancelable(true);
        alertDialogLogin.show();
    }

    /**
     * Explains why coarse location is needed, with a single OK button that makes the request.
     * Because it is neither cancelable nor dismissable by touching outside, OK is the only way
     * out.
     */
    private void showPermissionMotivation() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ActivityCompat.requestPermissions(HomeActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            MY_PERMISSIONS_REQUEST_COARSE_LOCATION);
                }
            }
        };
        alertDialogLogin = alert.setMessage(getString(R.string.per_beacon_offerte))
                .setPositiveButton(getString(R.string.mdtp_ok), dialogClickListener).create();
        alertDialogLogin.setCanceledOnTouchOutside(false);
        alertDialogLogin.setCancelable(false);
        alertDialogLogin.show();
    }

    /**
     * The camera counterpart of the location explanation. OK issues the camera request under
     * MY_PERMISSIONS_REQUEST_CAMERA, and the dialog cannot be cancelled.
     */
    private void showPermissionMotivationCamera() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ActivityCompat.requestPermissions(HomeActivity.this,
                            new String[]{android.Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                }
            }
        };
        alertDialogPermissionCamera = alert.setMessage(getString(R.string.per_scanner))
                .setPositiveButton(getString(android.R.string.ok), dialogClickListener)
                .setPositiveButton(getString(android.R.string.ok), dialogClickListener).create();
        alertDialogPermissionCamera.setCanceledOnTouchOutside(false);
        alertDialogPermissionCamera.setCancelable(false);
        alertDialogPermissionCamera.show();
    }

    /**
     * Shown when the system location mode is off. OK opens the system location settings, and the
     * cancel button closes the dialog; neither Back nor an outside touch can dismiss it.
     */
    private void showPermissionMotivationLocation(String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        break;
                }
            }
        };
        alertDialogPermissionLocation = alert.setMessage(msg)
                .setPositiveButton(getString(android.R.string.ok), dialogClickListener)
                .setNegativeButton(getString(R.string.annulla), dialogClickListener).create();
        alertDialogPermissionLocation.setCanceledOnTouchOutside(false);
        alertDialogPermissionLocation.setCancelable(false);
        alertDialogPermissionLocation.show();
    }

    /**
     * The positive button, labelled "later", only closes the dialog. The negative one copies the
     * number to the clipboard and confirms with a toast before closing.
     */
    private void showDialogWhatsapp() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // The clip is plain text carrying only the number, under a label string.
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(getApplicationContext().CLIPBOARD_SERVICE);
                        ClipData clip = ClipData
                                .newPlainText("Numero copiato", WHATSAPP_MIVIVIA);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getApplicationContext(), "Numero copiato!", Toast.LENGTH_SHORT).show();
                        alertDialogLogin.dismiss();
                        alertDialogLogin = null;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        alertDialogLogin.dismiss();
                        alertDialogLogin = null;
                        break;
                }
            }
        };
        alertDialogLogin = alert.setTitle(this.getString(R.string.whatsapp)).setMessage(WHATSAPP_MIVIVIA)
                .setPositiveButton(this.getString(R.string.piu_tardi), dialogClickListener)
                .setNegativeButton("Copia numero", dialogClickListener).create();
        alertDialogLogin.setCanceledOnTouchOutside(false);
        alertDialogLogin.setCancelable(true);
        alertDialogLogin.show();
    }

    /**
     * Uses a custom layout whose three text views act as buttons. Custom views do not dismiss the
     * dialog themselves, so each click handler dismisses it and clears the shared field.
     */
    private void showDialogFidelity() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Activity.LAYOUT_INFLATER_SERVICE);
        View layouts = inflater.inflate(R.layout.dialog_fidelity_layout, null);
        alert.setView(layouts);
        alertDialogLogin = alert.create();
        TextViewMivivia registrati = layouts.findViewById(R.id.registrati_acquistala);
        TextViewMivivia associaCard = layouts.findViewById(R.id.associala);
        TextViewMivivia piu_tardi = layouts.findViewById(R.id.piu_tardi);
        // The drawer is closed from here because onNavigationItemSelected returned false before
        // reaching its own closeDrawer call.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        registrati.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogLogin.dismiss();
                alertDialogLogin = null;
                Intent intent = new Intent(HomeActivity.this, RegistrationActivity.class);
                intent.putExtra("registrationForFidelity", true);
                drawer.closeDrawer(Gravity.START);
                HomeActivity.this.startActivity(intent);
            }
        });
        associaCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogLogin.dismiss();
                alertDialogLogin = null;
                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                intent.putExtra("loginForFidelity", true);
                drawer.closeDrawer(Gravity.START);
                HomeActivity.this.startActivity(intent);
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
     * Handles an intent delivered to this running instance. getIntent() keeps returning the
     * original launch intent, since setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String linkNotificaFidelity = intent.getStringExtra("linkNotifica");
        String linkNotificaOfferta = intent.getStringExtra("offertaNotifica");
        testoNotifica = intent.getStringExtra("testoNotifica");
        descrizioneNotifica = intent.getStringExtra("descrizioneNotifica");
        String idNotifica = intent.getStringExtra("idNotifica");
        // getBooleanExtra defaults to false, so this Boolean is never null and unboxing it below
        // cannot throw.
        Boolean isFidelityTrue = intent.getBooleanExtra("fidelity", false);
        logout = (TextViewMivivia) findViewById(R.id.button_logout);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Re-read because a login or logout may have happened while this instance stayed alive,
        // for example through the Fidelity dialog's LoginActivity.
        keyUser = sharedPref.getString("mivivia_key", null);
        passwordUser = sharedPref.getString("mivivia_password", null);

        if (keyUser == null) {
            logout.setText(getString(R.string.login_text));
        } else {
            logout.setText(getString(R.string.log_out));
        }

        // Unlike onCreate, where the same flag opens NotificaTestoFragment, here it opens
        // FidelityFragment on top of the current screen with a back-stack entry.
        if (isFidelityTrue) {
            Fragment fragment = new FidelityFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            transaction.addToBackStack(null);
            UtilsUI.selectItemMenu(this, navigationView, R.id.menu_mivivia_fidelity);
            logoMivivia.setVisibility(View.GONE);
            UtilsUI.setTitleActionBar(this, R.string.title_toolbar_mivivia_fidelity);
            if (CheckNetwork.isInternetAvailable(this)) {
                new setNotificaLettaTask(idNotifica).execute();
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }
            transaction.commit();
        } else if (linkNotificaOfferta != null) {
            // The stack is emptied both before and after the list transaction is built. Both pops
            // are queued ahead of the commits that follow, so the result matches onCreate: the
            // list, then the detail on the back stack.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment notificheFragment = new NotificheFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, notificheFragment);
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Fragment fragment = new OffertaFragment(linkNotificaOfferta);
            FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
            UtilsUI.selectItemMenu(this, navigationView, R.id.menu_notifiche);
            logoMivivia.setVisibility(View.GONE);
            UtilsUI.setTitleActionBar(this, R.string.title_toolbar_notifiche);
            transaction.commit();
            transaction2.replace(R.id.fragment_container, fragment);
            transaction2.addToBackStack(null);
            // Overrides the notifications selection just made, so the drawer highlights the offers
            // entry and shows that title while the offer detail is open.
            UtilsUI.selectItemMenu(this, navigationView, R.id.menu_offerte);
            logoMivivia.setVisibility(View.GONE);
            UtilsUI.setTitleActionBar(this, R.string.title_toolbar_offerte_per_te);
            // Unlike onCreate, the read flag is sent without a connectivity check. A network
            // failure is caught and printed inside the task.
            new setNotificaLettaTask(idNotifica).execute();
            transaction2.commit();
        } else if (linkNotificaFidelity != null) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment notificheFragment = new NotificheFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, notificheFragment);
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Fragment fragment = new ShopOnlineLightFragment(linkNotificaFidelity);
            FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
            UtilsUI.selectItemMenu(this, navigationView, R.id.menu_notifiche);
            logoMivivia.setVisibility(View.GONE);
            UtilsUI.setTitleActionBar(this, R.string.title_toolbar_notifiche);
            transaction.commit();
            transaction2.replace(R.id.fragment_container, fragment);
            transaction2.addToBackStack(null);
            UtilsUI.selectItemMenu(this, navigationView, R.id.menu_online_shop);
            logoMivivia.setVisibility(View.GONE);
            UtilsUI.setTitleActionBar(this, R.string.title_toolbar_shop_online);
            new setNotificaLettaTask(idNotifica).execute();
            transaction2.commit();
        } else if (testoNotifica != null || descrizioneNotifica != null) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment notificheFragment = new NotificheFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, notificheFragment);
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Fragment fragment = new NotificaTestoFragment(testoNotifica, descrizioneNotifica);
            FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
            UtilsUI.selectItemMenu(this, navigationView, R.id.menu_notifiche);
            logoMivivia.setVisibility(View.GONE);
            UtilsUI.setTitleActionBar(this, R.string.title_toolbar_notifiche);
            transaction.commit();
            transaction2.replace(R.id.fragment_container, fragment);
            transaction2.addToBackStack(null);
            UtilsUI.selectItemMenu(this, navigationView, R.id.menu_offerte);
            logoMivivia.setVisibility(View.GONE);
            UtilsUI.setTitleActionBar(this, R.string.title_toolbar_offerte_per_te);
            new setNotificaLettaTask(idNotifica).execute();
            transaction2.commit();
        } else {
            Fragment fragment = new HomeFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // A "loginForFidelity" extra becomes an argument of HomeFragment. It is removed from
            // the intent so it is read only once.
            boolean showLoginFragmentForFidelity = intent.getBooleanExtra("loginForFidelity", false);
            if (showLoginFragmentForFidelity) {
                Bundle datos = new Bundle();
                datos.putBoolean("loginForFidelity", true);
                fragment.setArguments(datos);
                intent.removeExtra("loginForFidelity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }

    /**
     * Left empty: fragments that call back through this interface have no effect on the activity.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Inner, non-static task, because it needs the activity's context, assets and runOnUiThread.
     * The menu item is read on the UI thread in onPreExecute. The server call and the badge update
     * run in doInBackground, and the drawer title change is posted back to the UI thread.
     */
    private class setNotificaLettaTask extends AsyncTask<Void, Void, Void> {
        private final String idNotifica;

        public setNotificaLettaTask(String idNotifica) {
            this.idNotifica = idNotifica;
        }

        /**
         * Read only in onPreExecute and in the UI runnable, both on the main thread.
         */
        private Menu menu;
        private MenuItem notificheItem;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            menu = navigationView.getMenu();
            notificheItem = menu.findItem(R.id.menu_notifiche);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String key = sharedPref.getString("mivivia_key", null);
            // Without a stored key, nothing is sent and the badge is left alone.
            if (key == null) {
                return null;
            }
            try {
                // The call runs synchronously on this background thread. Once it returns without
                // throwing, whatever its status code, the stored badgeUser drops by one. For
                // example, a stored 3 becomes 2, and a stored 0 becomes -1.
                pwsi.setNotificaLetta(idNotifica, true, key).execute();
                final Integer badge = sharedPref.getInt("badgeUser", 0);
                sharedPref.edit().putInt("badgeUser", badge - 1).apply();
                // The title and the drawer are changed on the UI thread because doInBackground
                // runs off it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the decremented value captured from the background step. A count of
                        // 2 gives the badge text "  2  " appended to the menu label after two
                        // spaces; a count of 0 or below takes the plain-title path.
                        if (badge - 1 > 0) {
                            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Avenir-Book.ttf");
                            String testoBadge = "  " + (badge - 1) + "  ";
                            String testoNotifiche = getString(R.string.menu_notifiche) + "  " + testoBadge;
                            SpannableString s = new SpannableString(testoNotifiche);
                            // The custom font covers the label and its two separating spaces, up
                            // to length minus the badge length. The rounded background covers the
                            // five badge characters of "  2  ". The second end index adds and
                            // removes the same badge length, so it equals the full length.
                            s.setSpan(new CustomTypefaceSpan("", font), 0, testoNotifiche.length() - testoBadge.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            s.setSpan(new RoundedBackgroundSpan(HomeActivity.this), testoNotifiche.length() - testoBadge.length(), testoNotifiche.length() - testoBadge.length() + testoBadge.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            notificheItem.setTitle(s);
                        } else {
                            // The title is set as a plain string first so that getTitle returns
                            // it. The font span is then applied to the whole label.
                            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Avenir-Book.ttf");
                            notificheItem.setTitle(getString(R.string.menu_notifiche));
                            SpannableString s = new SpannableString(notificheItem.getTitle());
                            s.setSpan(new CustomTypefaceSpan("", font), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            notificheItem.setTitle(s);
                        }
                        // The drawer is rebuilt after the title change, from the same
                        // navigationView the menu item came from.
                        navigationView.invalidate();
                        UtilsUI.buildNavigationView(navigationView, HomeActivity.this);
                    }
                });
            } catch (Exception e) {
                // A failed call throws here, before the decrement, so badgeUser is unchanged and
                // the menu is not touched.
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Despite the name, not an AsyncTask. execute() starts a plain Thread, so it can be called
     * from any thread and with only a Context, as logoutTask does.
     */
    public static class AsyncUnsubscribeUserFromPush {
        private Context context;

        public AsyncUnsubscribeUserFromPush(Context context) {
            this.context = context;
        }

        public void execute() {
            // Each attempt sends the token FirebaseInstanceId returns at that moment. onCreate
            // only checks whether mustDeleteTokenPush is present and never reads back the value
            // stored there.
            new Thread() {
                public void run() {
                    MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
                    DeleteTokenGCMRequest request = new DeleteTokenGCMRequest();
                    request.setToken(FirebaseInstanceId.getInstance().getToken());
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    try {
                        // Only an HTTP 200 clears the retry marker. Any other code, or an
                        // exception from the call, stores the current token under
                        // mustDeleteTokenPush so the next onCreate tries again.
                        if (pwsi.deleteTokenGCM(request).execute().code() == 200) {
                            sharedPref.edit().remove("mustDeleteTokenPush").apply();
                        } else {
                            sharedPref.edit().putString("mustDeleteTokenPush", FirebaseInstanceId.getInstance().getToken()).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sharedPref.edit().putString("mustDeleteTokenPush", FirebaseInstanceId.getInstance().getToken()).apply();
                    }
                }
            }.start();
        }
    }

    /**
     * Static so LoginActivity can run it before any HomeActivity exists. It records the user's
     * access date, then fetches the notification badge count into badgeUser, and rebuilds the
     * drawer when the task finishes.
     */
    public static class UpdaterDateAccessBadge extends AsyncTask<String, Void, Boolean> {
        private final Activity activity;
        private Menu menu;
        private MenuItem notificheItem;

        public UpdaterDateAccessBadge(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The menu item is looked up only when some HomeActivity has set the static drawer.
            if (navigationView != null) {
                menu = navigationView.getMenu();
                notificheItem = menu.findItem(R.id.menu_notifiche);
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            try {
                String key = sharedPref.getString("mivivia_key", null);
                String pass = sharedPref.getString("mivivia_password", null);
                // Without both credentials no request is made and the task returns false.
                if (key != null && pass != null) {

                    Response<Void> responseDataAccesso = pwsi.setDataAccesso(key, pass).execute();

                    // A 404 from the access-date call triggers logoutTask. Execution then
                    // continues with the key and password already held in these locals, so the
                    // badge request below still runs.
                    if (responseDataAccesso.code() == 404) {
                        // qui devo fare un logout!!!
                        logoutTask(activity);
                    }

                    Response<BadgeResponse> responseBadge = pwsi.getBadgeNotificheUtente(key, pass).execute();
                    // A non-null body overwrites badgeUser with its badge value through
                    // Integer.valueOf. commit writes synchronously, so the count is stored before
                    // onPostExecute rebuilds the menu. A body that fails this conversion throws,
                    // which the catch turns into a false result.
                    if (responseBadge.body() != null) {
                        sharedPref.edit().putInt("badgeUser", Integer.valueOf(responseBadge.body().getBadge())).commit();
                    }
                    // True only when both calls answered 200. onPostExecute ignores the value.
                    return responseDataAccesso.code() == 200 && responseBadge.code() == 200;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The menu is rebuilt whatever the result, once a HomeActivity exists; one created
            // later builds it from the stored count itself.
            super.onPostExecute(aBoolean);
            // onPostExecute already runs on the main thread, so the runnable executes at once.
            // navigationView is read at that point and may belong to a newer instance than the one
            // that started the task.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (navigationView != null) {
                        navigationView.invalidate();
                        UtilsUI.buildNavigationView(navigationView, activity);
                    }
                }
            });
        }
    }

    /**
     * Static, and started from onCreate with this activity. It calls the server's badge
     * initialisation once per stored login and then records that the call was made in
     * mustSetBadge.
     */
    public static class InitUserBadge extends AsyncTask<String, Void, Boolean> {
        private final Activity activity;
        private MenuItem notificheItem;

        public InitUserBadge(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (navigationView != null) {
                notificheItem = navigationView.getMenu().findItem(R.id.menu_notifiche);
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            // The flag defaults to true, so it counts as needed on a fresh install and after
            // logoutTask has cleared the preferences.
            Boolean mustInizializeBadge = sharedPref.getBoolean("mustSetBadge", true);
            if (mustInizializeBadge) {
                try {
                    String key = sharedPref.getString("mivivia_key", null);
                    String pass = sharedPref.getString("mivivia_password", null);
                    // Without credentials the flag stays true, so a later onCreate after login
                    // tries again.
                    if (key == null || pass == null) {
                        return false;
                    }
                    pwsi.initBadgeUser(key, pass).execute();
                    // Cleared once the call returns without throwing, whatever its status code. An
                    // exception skips this line, and the next run repeats the call.
                    sharedPref.edit().putBoolean("mustSetBadge", false).apply();

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            // With the flag already false, no request is made and the task reports success.
            return true;
        }
    }
}
