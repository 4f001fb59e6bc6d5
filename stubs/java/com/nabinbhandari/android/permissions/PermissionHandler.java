package com.nabinbhandari.android.permissions;

/**
 * Stand-in for the nabinbhandari permissions library (not served by any registry).
 */
public abstract class PermissionHandler {
    public abstract void onGranted();
}
