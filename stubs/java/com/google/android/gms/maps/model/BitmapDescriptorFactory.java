package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (not served by any registry): default markers tinted by hue.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0F;
    public static final float HUE_GREEN = 120.0F;
    public static final float HUE_BLUE = 240.0F;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
