package com.activeandroid;

import android.content.Context;

/**
 * Stand-in for ActiveAndroid (not served by any registry). The app keeps no ActiveAndroid models,
 * so there is no database to open.
 */
public final class ActiveAndroid {
    public static void initialize(Context context) {
    }
}
