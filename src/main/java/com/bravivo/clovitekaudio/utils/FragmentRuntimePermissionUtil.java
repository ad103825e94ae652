package com.bravivo.clovitekaudio.utils;

import androidx.fragment.app.Fragment;

/**
 * The fragment form of ActivityRuntimePermissiionUtils: the request goes through the fragment, so
 * the fragment's onRequestPermissionsResult receives its result.
 */
public class FragmentRuntimePermissionUtil extends ActivityRuntimePermissiionUtils {

    private final Fragment mFragment;

    public FragmentRuntimePermissionUtil(Fragment fragment, Callback callback) {
        super(fragment.requireActivity(), callback);
        mFragment = fragment;
    }

    @Override
    public void forceRequestPermission(String permission) {
        mFragment.requestPermissions(new String[]{permission}, PERMISSION_REQUEST);
    }

    public interface Callback extends ActivityRuntimePermissiionUtils.Callback {
    }
}
