package com.bravivo.clovitekaudio.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks an activity's runtime permissions and reports the outcome through a Callback: allowed,
 * denied (the system may ask again), a rationale to show first, or settings (the user chose never
 * to be asked again).
 */
public class ActivityRuntimePermissiionUtils {

    public static final int PERMISSION_REQUEST = 1001;

    private final Activity mActivity;
    private final Callback mCallback;

    public ActivityRuntimePermissiionUtils(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the system for the permission, or shows the rationale first when the system says so.
     */
    public void requestPermission(String permission) {
        if (isFromRationale(permission)) {
            mCallback.showPermissionRationale(permission);
        } else {
            forceRequestPermission(permission);
        }
    }

    public void forceRequestPermission(String permission) {
        ActivityCompat.requestPermissions(mActivity, new String[]{permission}, PERMISSION_REQUEST);
    }

    /**
     * @return true when the user refused before and the system may still ask again
     */
    public boolean isFromRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST || permissions.length == 0) return;
        String permission = permissions[0];
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mCallback.runtimePermissionAllowed(permission);
        } else if (isFromRationale(permission)) {
            mCallback.runtimePermissionDenied(permission);
        } else {
            mCallback.showPermissionSettings(permission);
        }
    }

    public interface Callback {
        void runtimePermissionAllowed(String permission);

        void runtimePermissionDenied(String permission);

        void showPermissionRationale(String permission);

        void showPermissionSettings(String permission);
    }
}
