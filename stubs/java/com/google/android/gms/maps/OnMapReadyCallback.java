package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK (not served by any registry): called once the map is ready.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
