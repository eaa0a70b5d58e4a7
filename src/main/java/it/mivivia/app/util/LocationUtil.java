/*
 * Picks the most accurate last known position among the enabled location providers. It returns
 * null when the context is null or no provider has a fix.
 */
package it.mivivia.app.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public final class LocationUtil {

    private static LocationManager mLocationManager;

    /**
     * @param ctx
     * @return ultima posizione del gps
     */
    public static Location getMyLastKnownLocation(final Context ctx) {
        Location myLocation = null;
        if (ctx != null) {
            mLocationManager = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = mLocationManager.getProviders(true);
            for (String provider : providers) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                // A lower getAccuracy value means a smaller error radius, so a 5 m reading
                // replaces a 20 m one. The first non-null reading is always taken.
                if (myLocation == null || (l.getAccuracy() < myLocation.getAccuracy())) {
                    myLocation = l;
                }
            }
        }
        return myLocation;
    }
}
