package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (not served by any registry): a marker placed on the map.
 */
public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }
}
