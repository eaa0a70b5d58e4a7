/*
 * Pairs a beacon with its notification list from the beacon detail endpoints. Either field stays
 * null when its key is missing from the JSON.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DettaglioBeaconMivivia {

    private BeaconMivivia beacon;

    @SerializedName("notifications")
    private List<Notifica> notifications;

    public BeaconMivivia getBeacon() {
        return beacon;
    }

    public List<Notifica> getNotifications() {
        return notifications;
    }
}
