package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK (not served by any registry). The crash-reporting service it starts
 * is not rebuilt, so with() starts nothing.
 */
public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
