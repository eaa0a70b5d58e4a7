package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

/**
 * Stand-in for the Places SDK's Places (the Places server can't be had): its client answers from
 * a small list of Italian places.
 */
public class Places {

    public static void initialize(Context context, String key) {
        // No server to sign in to: the key is not needed
    }

    public static PlacesClient createClient(Context context) {
        return new PlacesClient();
    }
}
