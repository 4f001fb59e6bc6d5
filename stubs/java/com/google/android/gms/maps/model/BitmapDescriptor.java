package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (not served by any registry): a marker icon, here its hue.
 */
public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
