package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the nabinbhandari permissions library (not served by any registry). It checks the
 * permissions with the platform and calls onGranted when all of them are held; it asks the user
 * for none.
 */
public class Permissions {

    public static class Options {
    }

    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        check(context, new String[]{permission}, rationale, null, handler);
    }

    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        handler.onGranted();
    }
}
