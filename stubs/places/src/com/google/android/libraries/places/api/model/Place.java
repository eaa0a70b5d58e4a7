package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Places SDK's Place: here only its coordinates.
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
