package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker: a marker on the map, with its position, title, z-index and tag.
 */
public class Marker {

    private final LatLng position;
    private final String title;
    private float zIndex;
    private Object tag;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        // Nothing is drawn: the icon is not kept
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void hideInfoWindow() {
        // Nothing is drawn: there is no info window
    }
}
