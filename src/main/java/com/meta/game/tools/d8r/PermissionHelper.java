/*
 * Checks and requests runtime access to read and write external storage. hasRequiredPermissions
 * answers against the Context given at construction, while requesting and the rationale check need
 * an Activity. A request made here comes back to that Activity's permission result callback under
 * PERMISSION_REQUEST_CODE.
 */
package com.meta.game.tools.d8r;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    public static final int PERMISSION_REQUEST_CODE = 1001;
    public static final String[] REQUIRED_PERMISSIONS = {
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns false as soon as any one listed permission is not granted, so true means every
     * permission is granted.
     */
    public boolean hasRequiredPermissions() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE);
    }

    /**
     * True if the system advises a rationale for at least one of the listed permissions.
     */
    public boolean shouldShowRequestPermissionRationale(Activity activity) {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }
}
