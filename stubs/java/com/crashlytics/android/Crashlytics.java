package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (not served by any registry): a crash-reporting service, not rebuilt.
 */
public class Crashlytics extends Kit {
}
