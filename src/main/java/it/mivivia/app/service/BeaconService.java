/*
 * Monitors Bluetooth beacons from a started service and posts the notifications linked to them. On
 * first start it creates an Estimote BeaconManager and runs GetBeaconsTask, which fetches the
 * beacon list from the web service, caches it as JSON in default SharedPreferences under
 * "beacons", and falls back to that cache when the fetch yields nothing. The list then becomes one
 * monitored Region per entry with a parseable UUID. Entering a region starts one
 * GetBeaconNotificationTask per visible beacon; each fetches that beacon's active notifications
 * and posts on the main thread those not already stored in preferences. Entry and exit also time a
 * stay at a shop and report it to analytics when it is long enough, while the static list and the
 * notification id counter are shared across tasks.
 */
package it.mivivia.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.location.EstimoteLocation;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.mivivia.app.R;
import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.BeaconMivivia;
import it.mivivia.app.model.DettaglioBeaconMivivia;
import it.mivivia.app.model.Notifica;
import it.mivivia.app.model.Store;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.CheckNetwork;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Response;

public class BeaconService extends Service {

    private static final String TAG_BEACONS = "beacon";
    private static final String UNIQUE_ID_BEACON_MIVIVIA = "idBeaconMivivia";
    /**
     * Background scan timing handed to the Estimote SDK, set once in enableBeaconNotifications: 10
     * 000 ms of scanning followed by 40 000 ms of waiting.
     */
    private static final int TIME_SCAN = 10 * 1000;
    private static final int TIMEOUT_SCAN = 40 * 1000;
    /**
     * onExitedRegion compares against this with strictly greater, so a stay of exactly 120 000 ms
     * is not reported.
     */
    private static final long MINIMUM_TIME_ON_SHOP = 60 * 2 * 1000; //minimum time on shop to capture 2min
    /**
     * Guard set at the end of enableBeaconNotifications; once true, later calls return without
     * creating another manager or starting another fetch.
     */
    private boolean beaconNotificationsEnabled = false;
    /**
     * Created in enableBeaconNotifications; onStartCommand takes null here to mean monitoring has
     * not been set up on this instance.
     */
    private BeaconManager beaconManager;

    /**
     * Static and shared by both tasks. GetBeaconsTask assigns it on a worker thread, or from the
     * cache when the fetch fails, and GetBeaconNotificationTask serializes it again.
     */
    private static List<BeaconMivivia> beaconsMivivia;

    /**
     * Id of the next beacon notification, shared by all tasks so that none replaces another.
     */
    private int notificationId = 0;

    /**
     * Wall-clock milliseconds when the current shop stay began; 0 means no stay is being timed. It
     * is set together with shopBeaconAssociated on entry and cleared on exit.
     */
    private long startTimeOnShop = 0;
    /**
     * Length in milliseconds of the last finished stay, used only between its calculation and the
     * analytics call.
     */
    private long totalTimeOnShop;
    /**
     * Key of the beacon that opened the current stay: the UUID text followed directly by major and
     * minor. It is sent as the analytics label.
     */
    private String shopBeaconAssociated;

    public BeaconService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on every start request, including the restart that START_STICKY asks of the system
     * after the process is killed. A fresh instance then has a null beaconManager and sets
     * monitoring up again, while repeat starts of a live instance skip it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG_BEACONS, "onStartCommand beaconservice mivivia");

        if (beaconManager == null) {

            enableBeaconNotifications();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG_BEACONS, "onDestroy beaconservice mivivia");

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Must run on the main thread, since AsyncTask.execute is called from here. The manager is
     * assigned before the fetch starts because the task's onPostExecute connects it and registers
     * regions and listeners on it.
     */
    public void enableBeaconNotifications() {
        //return if already enabled
        if (beaconNotificationsEnabled) {
            return;
        }

        //initiate beaconManager
        beaconManager = new BeaconManager(getApplicationContext());
        //set scan beacon
        beaconManager.setBackgroundScanPeriod(TIME_SCAN, TIMEOUT_SCAN);

        //get beacons from webservice
        new GetBeaconsTask().execute();


        //set that it is enabled
        beaconNotificationsEnabled = true;
    }

    public boolean isBeaconNotificationsEnabled() {
        return beaconNotificationsEnabled;
    }


    /**
     * Loads the list of beacons to monitor, then in onPostExecute connects the manager, starts
     * monitoring and installs the listeners. doInBackground returns null when there is no network,
     * when the body is null or when anything throws, and onPostExecute takes null as the signal to
     * read the cached list.
     */
    private class GetBeaconsTask extends AsyncTask<Void, Void, List<BeaconMivivia>> {

        public GetBeaconsTask() {
        }

        @Override
        protected List<BeaconMivivia> doInBackground(Void... voids) {

            //Create a MiviviaWSInterface implementation
            MiviviaWSInterface pwsi = MiviviaWSClient.getClient()
                    .create(MiviviaWSInterface.class);

            PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            try {


                if (!CheckNetwork.isInternetAvailable(getApplicationContext())) {
                    return null;
                }else{

                    Call<List<BeaconMivivia>> getBeaconCall = pwsi.getBeaconList();

                    // execute() runs the request synchronously on this worker thread; network and
                    // parsing errors surface as exceptions and end in the catch below.
                    Response<List<BeaconMivivia>> responseBeaconsMivivia = getBeaconCall.execute();
                    // A null body (non-2xx) leaves the cache as it is, as offline does.
                    beaconsMivivia = responseBeaconsMivivia.body();

                    if (beaconsMivivia != null) {

                        Log.d(TAG_BEACONS, "get beaconsMivivia: " + beaconsMivivia.size() + " beacons registered in cms");
                    } else {
                        return null;
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }


            // Reached only with a non-null list from the server. commit() writes synchronously, so
            // the cache is stored before onPostExecute runs.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            Gson gson = new Gson();


            String json = gson.toJson(BeaconService.beaconsMivivia);

            editor.putString("beacons", json).commit();


            return BeaconService.beaconsMivivia;
        }


        @Override
        protected void onPostExecute(final List<BeaconMivivia> beaconsMivivia) {
            super.onPostExecute(beaconsMivivia);

            List<BeaconMivivia> finalBeaconsMivivia = beaconsMivivia;
            // A null result means the fetch gave nothing, so the last cached JSON is read instead.
            // If nothing was ever cached, getString returns null, Gson returns null for it, and no
            // region is monitored.
            if (finalBeaconsMivivia == null) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                Gson gson = new Gson();

                Type type = new TypeToken<ArrayList<BeaconMivivia>>() {
                }.getType();


                finalBeaconsMivivia = gson.fromJson(prefs.getString("beacons", null), type);
                // GetBeaconNotificationTask writes the cache again from the static list.
                BeaconService.beaconsMivivia = finalBeaconsMivivia;
            }

            // A second variable is needed because finalBeaconsMivivia is reassigned above and so
            // cannot be captured by the anonymous callback.
            List<BeaconMivivia> beaconsToMonitor = finalBeaconsMivivia;
            // connect binds to the Estimote service asynchronously, and regions are registered in
            // the ready callback once the binding is done.
            beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                @Override
                public void onServiceReady() {

                    if (beaconsToMonitor != null && beaconsToMonitor.size() > 0) {
                        for (BeaconMivivia beaconMivivia : beaconsToMonitor) {

                            // An entry whose UUID text does not parse is skipped without stopping
                            // the loop. Each valid entry becomes a Region named by its label that
                            // matches exactly its UUID, major and minor.
                            if (isUUID(beaconMivivia.getUuId())) {
                                Log.d(TAG_BEACONS, "start monitoring: " + beaconMivivia.getUuId() + " major= " + beaconMivivia.getMajor() + " minor= " + beaconMivivia.getMinor());
                                beaconManager.startMonitoring(new Region(
                                        beaconMivivia.getLabel(),
                                        UUID.fromString(beaconMivivia.getUuId()), Integer.valueOf(beaconMivivia.getMajor()), Integer.valueOf(beaconMivivia.getMinor())));
                            }
                        }
                    }
                }
            });

            beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {

                @Override
                public void onEnteredRegion(Region region, List<Beacon> list) {
                    // A region can report an empty beacon list, and such an entry starts no timing
                    // and no fetch.
                    if (!list.isEmpty()) {

                        Log.d(TAG_BEACONS, "On entered region beacon list #" + list.size());

                        Log.d(TAG_BEACONS, "On entered region beacon " + list.get(0).toString());

                        //get the time when user entered the region
                        if (startTimeOnShop == 0 && shopBeaconAssociated == null) {
                            // Only the first entry while no stay is open starts timing; entries
                            // into other regions during the stay keep the original start and key.
                            // Example: UUID text U with major 100 and minor 5 gives the key U1005.
                            startTimeOnShop = System.currentTimeMillis();
                            shopBeaconAssociated = list.get(0).getProximityUUID().toString() + list.get(0).getMajor() + list.get(0).getMinor();
                        }

                        // One fetch per visible beacon runs on the shared thread pool, so requests
                        // for several beacons proceed in parallel instead of queuing on the serial
                        // default executor.
                        for (Beacon beacon : list) {

                            String uuid = beacon.getProximityUUID().toString();
                            Integer major = beacon.getMajor();
                            Integer minor = beacon.getMinor();

                            new GetBeaconNotificationTask(uuid, major, minor).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    }
                }

                // Fires for any monitored region, so the stay closes on the first exit after an
                // entry, whichever region it is.
                @Override
                public void onExitedRegion(Region region) {


                    Log.d(TAG_BEACONS, "On exited region beacon " + region.toString());


                    //get the time when user exited the region

                    if (startTimeOnShop > 0 && shopBeaconAssociated != null) {

                        // Example: entry at 1 000 000 ms and exit at 1 150 000 ms give 150 000 ms,
                        // above the 120 000 ms minimum, so a timing is sent. An exit at 1 100 000
                        // ms gives 100 000 ms and sends nothing, but the stay is still reset.
                        totalTimeOnShop = System.currentTimeMillis() - startTimeOnShop;

                        startTimeOnShop = 0;

                        if (shopBeaconAssociated != null && totalTimeOnShop > MINIMUM_TIME_ON_SHOP) {
                            AnalyticsBuilder.sendTiming("Store fisico timing", totalTimeOnShop, shopBeaconAssociated);
                        }
                        shopBeaconAssociated = null;
                    }
                }
            });

            // Locations found by the SDK are received here and discarded.
            beaconManager.setLocationListener(new BeaconManager.LocationListener() {
                @Override
                public void onLocationsFound(List<EstimoteLocation> list) {
                }
            });

        }
    }

    /**
     * Returns true only when UUID.fromString accepts the text; a malformed string or null throws
     * and is reported as false. GetBeaconsTask uses it to filter server entries before building
     * Regions.
     */
    public boolean isUUID(String string) {
        try {
            UUID uuid = UUID.fromString(string);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Fetches the active notifications for one sighted beacon and posts each one not shown before.
     * Each instance carries the UUID text, major and minor of one beacon from onEnteredRegion.
     */
    private class GetBeaconNotificationTask extends AsyncTask<Void, Void, DettaglioBeaconMivivia> {

        private final String uuId;
        private final Integer major;
        private final Integer minor;

        public GetBeaconNotificationTask(String uuid, Integer major, Integer minor) {
            this.uuId = uuid;
            this.major = major;
            this.minor = minor;
        }

        @Override
        protected DettaglioBeaconMivivia doInBackground(Void... voids) {

            //Create a MiviviaWSInterface implementation
            MiviviaWSInterface pwsi = MiviviaWSClient.getClient()
                    .create(MiviviaWSInterface.class);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            Response<DettaglioBeaconMivivia> responseBeaconNotificheMivivia = null;

            try {


                // When offline, or when anything throws, doInBackground yields null and
                // onPostExecute posts nothing for this beacon. Exceptions are also reported to
                // Firebase crash reporting.
                if (!CheckNetwork.isInternetAvailable(getApplicationContext())) {

                    return null;
                } else {

                    Log.d(TAG_BEACONS, "uuid=" + uuId + ", major=" + major + ", minor=" + minor);

                    // The last argument is always true here and goes in as the active parameter of
                    // the lookup.
                    Call<DettaglioBeaconMivivia> getBeaconNotificationCall = pwsi.getBeaconDetailNotifiche(uuId, major, minor, true);

                    responseBeaconNotificheMivivia = getBeaconNotificationCall.execute();

                    if (responseBeaconNotificheMivivia != null && responseBeaconNotificheMivivia.body() != null) {

                        Log.d(TAG_BEACONS, "get notifica from beacon: " + responseBeaconNotificheMivivia.body().toString());
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
                return null;
            }


            // Rewrites the beacons cache from the static list after every request that completed
            // without an exception. If that list is null, Gson writes the text null, which
            // GetBeaconsTask later reads back as null.
            SharedPreferences.Editor editor = prefs.edit();
            Gson gson = new Gson();


            String json = gson.toJson(BeaconService.beaconsMivivia);

            editor.putString("beacons", json).commit();


            // Null when the server answers without a body, and onPostExecute then posts nothing.
            return responseBeaconNotificheMivivia.body();
        }

        /**
         * Runs on the main thread, so the tasks running in parallel on the pool never interleave
         * their read, increment and write-back of notificationId.
         */
        @Override
        protected void onPostExecute(DettaglioBeaconMivivia dettaglioBeaconMivivia) {
            super.onPostExecute(dettaglioBeaconMivivia);


            if (dettaglioBeaconMivivia != null) {
                // Ids go on from the previous task run, so no run replaces on-screen
                // notifications of another.
                int id = notificationId;
                    /*
                     * Puoi dare un id a ogni notifica in modo da averne diverse da poter toccare
                     * e cancellare cosi' stack notifiche
                     */
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);

                // A detail without a notification list posts nothing and writes notificationId
                // back unchanged.
                if (dettaglioBeaconMivivia.getNotifications() != null) {

                    for (Notifica notifica : dettaglioBeaconMivivia.getNotifications()) {
                        /*
                         * Notification.Builder classe di supporto: genera un oggetto notifica
                         */

                        Notification.Builder mBuilder = new Notification.Builder(
                                getApplicationContext());

                        // setColor exists only from API 21, so older versions build the same
                        // notification without the accent color.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mBuilder.setSmallIcon(R.mipmap.logo_mivivia_bianco)
                                    .setColor(getResources().getColor(R.color.colorPrimary))
                                    .setContentTitle(notifica.getTitle())
                                    .setContentText(notifica.getDescription())
                                    .setAutoCancel(true).setStyle(new Notification.BigTextStyle()
                                    .bigText(notifica.getDescription()));
                        } else {
                            mBuilder.setSmallIcon(R.mipmap.logo_mivivia_bianco)
                                    .setContentTitle(notifica.getTitle())
                                    .setContentText(notifica.getDescription())
                                    .setAutoCancel(true).setStyle(new Notification.BigTextStyle()
                                    .bigText(notifica.getDescription()));
                        }

                        Intent resultIntent = null;
                        // The click target follows a priority: an offer goes in extra
                        // offertaNotifica, else a link in linkNotifica, else the title in
                        // testoNotifica. Each branch opens HomeActivity with the notification id
                        // in idNotifica, and the last branch acts as the fallback because notifica
                        // is already in use above.
                        if (notifica.getOffer() != null) { //action offerta
                            resultIntent = new Intent(
                                    getApplicationContext(),
                                    HomeActivity.class);
                            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            resultIntent.putExtra("offertaNotifica", notifica.getOffer());
                            resultIntent.putExtra("idNotifica", notifica.getId());

                            // The notification id serves as request code, so each notification
                            // gets its own PendingIntent. With a shared code, FLAG_UPDATE_CURRENT
                            // would overwrite the extras of the earlier one, since extras take no
                            // part in PendingIntent matching.
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                                    getApplicationContext(),
                                    id,
                                    resultIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                            mBuilder.setContentIntent(resultPendingIntent);

                        } else if (notifica.getLink() != null) { //action link
                            resultIntent = new Intent(
                                    getApplicationContext(),
                                    HomeActivity.class);
                            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            resultIntent.putExtra("linkNotifica", notifica.getLink());
                            resultIntent.putExtra("idNotifica", notifica.getId());

                            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                                    getApplicationContext(),
                                    id,
                                    resultIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                            mBuilder.setContentIntent(resultPendingIntent);

                        } else if (notifica != null) {  //action apertura popup con testo
                            resultIntent = new Intent(
                                    getApplicationContext(),
                                    HomeActivity.class);
                            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            resultIntent.putExtra("testoNotifica", notifica.getTitle());
                            resultIntent.putExtra("idNotifica", notifica.getId());

                            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                                    getApplicationContext(),
                                    id,
                                    resultIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                            mBuilder.setContentIntent(resultPendingIntent);
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        Gson gson = new Gson();

                        Type type = new TypeToken<ArrayList<Store>>() {
                        }.getType();

                        // The key is notifica plus the server id, for example notifica42, and a
                        // stored entry marks that notification as shown, also across service
                        // restarts. When the key is absent, getString returns null and Gson
                        // returns null.
                        Notifica savedNotifica = gson.fromJson(prefs.getString("notifica"+notifica.getId(), null), Notifica.class);

                        // show each notification only once
                        if (savedNotifica == null) {
                            notificationManager
                                    .notify(id /* ID of notification */, mBuilder.build());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("notifica"+notifica.getId(), new Gson().toJson(notifica)).commit();
                        }
                        // The id also advances for skipped notifications.
                        id++;
                    }
                }
                // Example: with notificationId at 5, three notifications use ids 5, 6 and 7 and
                // leave the field at 8.
                notificationId = id;



            }
        }
    }
}
