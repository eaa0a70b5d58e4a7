/*
 * Sets up app-wide services when the process starts, before any activity runs. It first
 * initialises the analytics helper with the application, then starts OneSignal push handling, and
 * finally logs a debug line.
 */
package it.mivivia.app;

import android.app.Application;
import android.util.Log;

import com.estimote.sdk.BeaconManager;
import com.onesignal.OneSignal;

import it.mivivia.app.model.BeaconMivivia;
import it.mivivia.app.util.AnalyticsBuilder;

import java.util.List;

public class MiviviaApplication extends Application {

    private static final String TAG = ".Mivivia";

    private static final String UNIQUE_ID_BEACON_MIVIVIA = "idBeaconMivivia";
    private static final String TAG_BEACONS = "beacon";

    private static final int TIME_SCAN = 10 * 1000; //10 sec
    private static final int TIMEOUT_SCAN = 40 * 1000; //40 sec
    private static final long MINIMUM_TIME_ON_SHOP = 2 * 60 * 1000; //2min

    private BeaconManager beaconManager;

    private static List<BeaconMivivia> beaconsMivivia;

    private long startTimeOnShop = 0;
    private String shopBeaconAssociated;
    private long totalTimeOnShop;

    private boolean beaconNotificationsEnabled = false;

    @Override
    public void onCreate() {
        super.onCreate();


        AnalyticsBuilder.initialize(this);

        // Notifications that arrive while the app is in the foreground are shown as system
        // notifications, and the device is unsubscribed when the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();


        Log.d(TAG, "App started up");
    }
}
