package com.estimote.sdk;

import android.content.Context;

import com.estimote.sdk.location.EstimoteLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Estimote SDK's BeaconManager (there is no beacon radio here). It keeps the
 * monitored regions and the monitoring listener; a run makes it see a beacon of a region, or lose
 * it, with beaconSeen/beaconLost, as the radio would. The last instance created is kept in
 * lastCreated.
 */
public class BeaconManager {

    /**
     * The most recently created manager, so that a run can reach the one a service made.
     */
    public static BeaconManager lastCreated;

    private final List<Region> monitoredRegions = new ArrayList<>();
    private MonitoringListener monitoringListener;

    public BeaconManager(Context context) {
        lastCreated = this;
    }

    /**
     * There is no scanning here: beacons are seen only through beaconSeen.
     */
    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    }

    /**
     * Nothing to bind to here: the manager is ready at once.
     */
    public void connect(ServiceReadyCallback callback) {
        callback.onServiceReady();
    }

    public void startMonitoring(Region region) {
        monitoredRegions.add(region);
    }

    public void setMonitoringListener(MonitoringListener listener) {
        this.monitoringListener = listener;
    }

    public void setLocationListener(LocationListener listener) {
        // No location packets here: the listener is never called
    }

    public List<Region> getMonitoredRegions() {
        return Collections.unmodifiableList(monitoredRegions);
    }

    /**
     * As the radio would: the beacon of a monitored region comes in range, so the listener hears
     * that the region was entered, with that beacon.
     */
    public void beaconSeen(Region region) {
        if (monitoringListener != null && monitoredRegions.contains(region)) {
            List<Beacon> beacons = new ArrayList<>();
            beacons.add(new Beacon(region.getProximityUUID(), region.getMajor(), region.getMinor()));
            monitoringListener.onEnteredRegion(region, beacons);
        }
    }

    /**
     * As the radio would: the beacon of a monitored region goes out of range.
     */
    public void beaconLost(Region region) {
        if (monitoringListener != null && monitoredRegions.contains(region)) {
            monitoringListener.onExitedRegion(region);
        }
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    public interface LocationListener {
        void onLocationsFound(List<EstimoteLocation> locations);
    }
}
