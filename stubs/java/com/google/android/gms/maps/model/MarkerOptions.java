package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (not served by any registry): what a new marker shows.
 */
public final class MarkerOptions {
    String title;
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
