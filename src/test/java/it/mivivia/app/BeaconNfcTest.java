/*
 * Drives beacon monitoring from the boot broadcast through to posted notifications, and exercises
 * the NFC read and write handler over a device connection, all under Robolectric with the main
 * looper idled by hand. Each beacon test calls boot(), which delivers BOOT_COMPLETED, starts the
 * service the receiver asked for and returns the beacon manager. The test then fires beaconSeen
 * and beaconLost on that manager and reads back notifications, shared preferences and analytics
 * logs. Connectivity is toggled by swapping the active network info, and the base URL property is
 * redirected so that the server refuses the list. The NFC tests write messages of chosen lengths
 * and read them back through the same handler and connection.
 */
package it.mivivia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NdefRecord;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.internal.protocols.CustomWriteHandler;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.nfc.EstimoteNdefMessage;
import com.estimote.sdk.nfc.internal.NfcReadWriteHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.fragment.OffertaFragment;
import it.mivivia.app.service.BeaconService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Beacon monitoring from BOOT_COMPLETED (BootReceiver -> BeaconService) against the
 * backend stand-in, the radio being the BeaconManager stand-in; the service's AsyncTasks run in
 * line, so that "nothing more was posted" can be read at once, and its clock is Robolectric's.
 * NfcReadWriteHandler over a device connection stand-in of four 16-byte registers.
 */
@Config(instrumentedPackages = "it.mivivia.app.service")
public class BeaconNfcTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ConnectivityManager connectivity =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured once at construction so that offline(false) can put back the network that
     * offline(true) removed.
     */
    private final NetworkInfo rete = connectivity.getActiveNetworkInfo();

    /** The phone boots: the broadcast reaches BootReceiver, whose service start is run. */
    private BeaconManager boot() {
        // Must come before the broadcast so that tasks the service starts have finished by the
        // time boot returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast; Robolectric only records the service start the receiver
        // requests, so the service is built by hand below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BeaconService.class.getName(), start.getComponent().getClassName());
        // Flags 0 and start id 1, the values of a first start.
        Robolectric.buildService(BeaconService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return BeaconManager.lastCreated;
    }

    /** The posted notifications by title. */
    private Map<String, Notification> notifiche() {
        // Idles first so that notifications posted from looper work triggered by beaconSeen are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Notification> out = new HashMap<>();
        for (Notification n : shadowOf(notificationManager).getAllNotifications()) {
            // Keyed by title, so two notifications with the same title would count once in the
            // size checks.
            out.put(shadowOf(n).getContentTitle().toString(), n);
        }
        return out;
    }

    /**
     * Fails the test rather than returning null when no monitored region has that identifier.
     */
    private static Region region(BeaconManager manager, String label) {
        for (Region region : manager.getMonitoredRegions()) {
            if (region.getIdentifier().equals(label)) {
                return region;
            }
        }
        throw new AssertionError("not monitored: " + label);
    }

    /**
     * Sending the content PendingIntent records the start of its activity, which nextStarted then
     * takes for HomeActivity.
     */
    private static Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        return nextStarted(HomeActivity.class);
    }

    private void offline(boolean offline) {
        // Having no active network is how offline is presented to the app.
        shadowOf(connectivity).setActiveNetworkInfo(offline ? null : rete);
    }

    @Test
    public void bootMonitoraINegoziEIlBeaconApreLOfferta() throws Exception {
        Robolectric.buildActivity(HomeActivity.class, logIn(EMAIL, PASSWORD)).setup();
        settle();
        BeaconManager manager = boot();
        // Two stores are monitored, and each region carries the beacon UUID, major and minor from
        // the server's list.
        assertEquals(2, manager.getMonitoredRegions().size());
        Region milano = region(manager, "Milano Buenos Aires");
        assertEquals("b9407f30-f5f8-466e-aff9-25556b57fe6d", milano.getProximityUUID().toString());
        assertEquals(Integer.valueOf(100), milano.getMajor());
        assertEquals(Integer.valueOf(1), milano.getMinor());
        // The list is also cached in preferences under beacons, which
        // offlineMonitoraLaListaInCache relies on.
        assertTrue(prefs().getString("beacons", "").contains("Roma Termini"));

        manager.beaconSeen(milano);
        Map<String, Notification> posted = notifiche();
        // The message is the set of titles, so a failure shows which notifications were posted;
        // the first store's beacon yields a text and an offer.
        assertEquals(posted.keySet().toString(), 2, posted.size());
        // The other store's beacon too: its notification is added to the two
        manager.beaconSeen(region(manager, "Roma Termini"));
        posted = notifiche();
        assertEquals(posted.keySet().toString(), 3, posted.size());
        // The offer notification is the first store's, with id bn2 and offer o2.
        Intent offerta = tap(posted.get("Offerta in negozio"));
        assertEquals("o2", offerta.getStringExtra("offertaNotifica"));
        assertEquals("bn2", offerta.getStringExtra("idNotifica"));

        // The tapped intent is used to open HomeActivity, which must end up showing the offer
        // detail fragment with the offer's title once it has loaded.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, offerta).setup().get();
        waitUntil(() -> {
            Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return shown instanceof OffertaFragment && "Ultimi giorni: profumi".equals(
                    ((TextView) shown.getView().findViewById(R.id.titolo_offerta_dettaglio)).getText().toString());
        });
    }

    @Test
    public void ogniNotificaUnaVoltaSolaEOgnunaApreLaSua() throws Exception {
        BeaconManager manager = boot();
        manager.beaconSeen(region(manager, "Milano Buenos Aires"));
        Map<String, Notification> posted = notifiche();
        // The text notification opens its text, not the offer posted after it
        Intent testo = tap(posted.get("Benvenuta in negozio"));
        assertEquals("Benvenuta in negozio", testo.getStringExtra("testoNotifica"));
        assertNull(testo.getStringExtra("offertaNotifica"));
        // Posting records each notification's id in preferences under notifica followed by the id,
        // here bn1 and bn2 for the first store.
        assertTrue(prefs().contains("notificabn1") && prefs().contains("notificabn2"));

        // Dismissed, then the beacon seen again: not posted again; the other store's is new
        notificationManager.cancelAll();
        manager.beaconSeen(region(manager, "Milano Buenos Aires"));
        manager.beaconSeen(region(manager, "Roma Termini"));
        posted = notifiche();
        // Only the second store's link notification appears; the first store's two are not posted
        // again, even though they were dismissed.
        assertEquals(posted.keySet().toString(), 1, posted.size());
        Intent link = tap(posted.get("Scopri lo shop online"));
        assertEquals("https://www.shop.example/spedizione", link.getStringExtra("linkNotifica"));
        assertEquals("bn4", link.getStringExtra("idNotifica"));
    }

    @Test
    public void tempoInNegozioSoloOltreDueMinuti() {
        BeaconManager manager = boot();
        Region milano = region(manager, "Milano Buenos Aires");
        // Two minutes exactly is not enough
        manager.beaconSeen(milano);
        // idleFor advances Robolectric's clock as well as running due tasks, so this stay lasts
        // exactly 120000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        manager.beaconLost(milano);
        // A stay of exactly two minutes logs nothing, so the stay must be strictly longer than two
        // minutes to be timed.
        assertTrue(ShadowLog.getLogsForTag("analytics").isEmpty());

        // A later visit of three minutes is timed
        manager.beaconSeen(milano);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        manager.beaconLost(milano);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("analytics");
        assertEquals(1, logs.size());
        // timeMilliseconds is 3 × 60000 = 180000; the timing name is the region's UUID followed by
        // major 100 and minor 1, which ends in 1001.
        assertEquals("sendTiming: timingCategory=Store fisico timing, timeMilliseconds=180000, "
                + "timingName=b9407f30-f5f8-466e-aff9-25556b57fe6d1001", logs.get(0).msg);
    }

    @Test
    public void offlineMonitoraLaListaInCache() {
        offline(true);
        // Offline with nothing cached, no region is monitored.
        assertTrue(boot().getMonitoredRegions().isEmpty());
        offline(false);
        // One online boot fills the cache.
        boot();
        offline(true);
        BeaconManager manager = boot();
        // Offline again, the two cached regions are monitored.
        assertEquals(2, manager.getMonitoredRegions().size());
        manager.beaconSeen(region(manager, "Roma Termini"));
        // A beacon seen while offline posts nothing.
        assertTrue(notifiche().isEmpty());

        // The server refuses the list: the cached one is monitored, and a beacon seen later keeps it
        offline(false);
        // Appending v0/ makes the server refuse the list request while the network is up.
        System.setProperty("mivivia.base.url", backend.getBaseUrl() + "v0/");
        manager = boot();
        assertEquals(2, manager.getMonitoredRegions().size());
        // Restored before beaconSeen so that the notification request reaches the server.
        System.setProperty("mivivia.base.url", backend.getBaseUrl());
        manager.beaconSeen(region(manager, "Roma Termini"));
        // One notification from the second store, since its earlier sighting happened offline and
        // posted nothing.
        assertEquals(1, notifiche().size());
        offline(true);
        // The cache survives the refused request, so a later offline boot still monitors both
        // stores.
        assertEquals(2, boot().getMonitoredRegions().size());
    }

    private static final String TESTO = "Benvenuta in negozio, oggi per te un omaggio in cassa";
    /**
     * 16 is the register size in bytes, so four registers hold at most 4 × 16 = 64 bytes, the
     * maximum named in the failure message below.
     */
    private final NfcReadWriteHandler nfc = new NfcReadWriteHandler(PropertyId.values(), 16);
    /**
     * JUnit creates a new test instance for each method, so each NFC test starts from fresh
     * registers.
     */
    private final DeviceConnectionInternal beacon = new DeviceConnectionInternal();

    /** A text record of n characters: 16 + n bytes in the registers. */
    private static EstimoteNdefMessage messaggio(int n) {
        // n must not exceed the text's 53 characters; the text is ASCII, so each character becomes
        // one byte.
        return new EstimoteNdefMessage(NdefRecord.createMime("text/plain", TESTO.substring(0, n).getBytes()));
    }

    /** "ok", or the failure's message. */
    private String scrivi(EstimoteNdefMessage message) {
        // The one-element array lets the anonymous callback set the result, which is read as soon
        // as write returns; if neither callback has run by then, the method returns null.
        final String[] esito = {null};
        nfc.write(beacon, new PropertyDescriptor<>(), message, new CustomWriteHandler.CustomWriteHandlerCallback() {
            @Override
            public void onSuccess() {
                esito[0] = "ok";
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                esito[0] = exception.getMessage();
            }
        });
        return esito[0];
    }

    private EstimoteNdefMessage leggi() {
        final EstimoteNdefMessage[] letto = {null};
        nfc.read(beacon, new PropertyDescriptor<>(), new SettingCallback<EstimoteNdefMessage>() {
            @Override
            public void onSuccess(EstimoteNdefMessage value) {
                letto[0] = value;
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                // A read failure fails the test directly instead of returning null.
                throw new AssertionError(exception);
            }
        });
        return letto[0];
    }

    @Test
    public void nfcScriveELeggeLoStessoMessaggio() {
        // 16 + 10 = 26 bytes, which fills one register and part of a second.
        EstimoteNdefMessage message = messaggio(10);
        assertEquals("ok", scrivi(message));
        // The two messages are compared through toNdefMessage, whose equality compares the
        // records.
        assertEquals(message.toNdefMessage(), leggi().toNdefMessage());
    }

    @Test
    public void nfcTuttiIRegistriOTroppoGrande() {
        // 60 bytes: all four registers, the last one not full
        EstimoteNdefMessage pieno = messaggio(44);
        // 16 + 44 = 60 bytes: three full registers and 12 bytes in the fourth.
        assertEquals("ok", scrivi(pieno));
        assertEquals(pieno.toNdefMessage(), leggi().toNdefMessage());

        // 65 bytes fail, and the registers keep what they had
        assertEquals("NDEF message too large: 65 bytes, maximum 64", scrivi(messaggio(49)));
        // Reading back the 60-byte message shows that the rejected write left the registers
        // unchanged.
        assertEquals(pieno.toNdefMessage(), leggi().toNdefMessage());
    }
}
