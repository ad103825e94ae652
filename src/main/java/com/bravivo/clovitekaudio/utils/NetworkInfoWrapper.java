package com.bravivo.clovitekaudio.utils;

import android.net.NetworkInfo;

/**
 * Sticky event meaning "the phone's network changed"; carries the active network, or null.
 */
public class NetworkInfoWrapper {

    public final NetworkInfo networkInfo;

    public NetworkInfoWrapper(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }
}
