package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Places SDK's Place: the fields of a place that a fetch asked for (the others
 * are null).
 */
public class Place {

    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public enum Field {
        LAT_LNG
    }
}
