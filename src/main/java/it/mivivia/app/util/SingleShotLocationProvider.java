/*
 * Gets one location fix and hands it to a LocationCallback as plain latitude and longitude.
 * requestSingleUpdate picks a provider, registers a listener that turns the Location into
 * GPSCoordinates, and returns at once; the callback comes later.
 */
package it.mivivia.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Asks the LocationManager for a single location: from the network if enabled, otherwise from GPS.
 * The caller must already hold the location permission.
 */
public class SingleShotLocationProvider {

    public interface LocationCallback {
        void onNewLocationAvailable(GPSCoordinates location);
    }

    /**
     * The lint warning is silenced because this method does no permission check; without the
     * permission, LocationManager throws a SecurityException.
     */
    @SuppressLint("MissingPermission")
    public static void requestSingleUpdate(final Context context, final LocationCallback callback) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // If both providers are disabled, provider stays null and the callback is never called, so
        // the caller gets no answer rather than an error.
        String provider = null;
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }
        // No provider enabled: no location.
        if (provider != null) {
            // With a null Looper the listener runs on the calling thread, which must have a
            // Looper. There is no timeout, so if no fix comes the callback never runs.
            locationManager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onNewLocationAvailable(new GPSCoordinates(location.getLatitude(), location.getLongitude()));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {}
            }, null);
        }
    }

    /**
     * Holder of the two degrees copied out of a Location; its fields are public and writable.
     */
    public static class GPSCoordinates {
        public double latitude;
        public double longitude;

        public GPSCoordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
