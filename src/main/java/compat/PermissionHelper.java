/*
 * Hands the given permissions to the activity's own request call, always with request code 1.
 */
package compat;

import android.app.Activity;

/**
 * Asks the user for runtime permissions.
 */
public final class PermissionHelper {
    private static final int REQUEST_CODE = 1;

    private PermissionHelper() {}

    public static void requestPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, REQUEST_CODE);
    }
}
