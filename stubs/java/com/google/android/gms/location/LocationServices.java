package com.google.android.gms.location;

import android.app.Activity;

/**
 * Stand-in for Google Play services location (not served by any registry).
 */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
