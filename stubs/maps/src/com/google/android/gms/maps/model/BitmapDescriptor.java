package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor: the image of a marker (nothing is drawn, so it keeps
 * nothing).
 */
public class BitmapDescriptor {
}
