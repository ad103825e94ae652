package com.bravivo.clovitekaudio.utils;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * The fragment form of ActivityRuntimePermissiionUtils: the request and its result go through the
 * fragment, so the fragment's onRequestPermissionsResult receives them.
 */
public class FragmentRuntimePermissionUtil {

    public static final int PERMISSION_REQUEST = 1002;

    private final Fragment mFragment;
    private final Callback mCallback;

    public FragmentRuntimePermissionUtil(Fragment fragment, Callback callback) {
        mFragment = fragment;
        mCallback = callback;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(mFragment.requireContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission) {
        if (isFromRationale(permission)) {
            mCallback.showPermissionRationale(permission);
        } else {
            forceRequestPermission(permission);
        }
    }

    public void forceRequestPermission(String permission) {
        mFragment.requestPermissions(new String[]{permission}, PERMISSION_REQUEST);
    }

    public boolean isFromRationale(String permission) {
        return mFragment.shouldShowRequestPermissionRationale(permission);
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
