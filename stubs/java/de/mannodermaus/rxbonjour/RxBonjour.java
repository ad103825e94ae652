/*
 * Stand-in for RxBonjour 2 (de.mannodermaus.rxbonjour, served only by jcenter, which is not
 * reachable here). Only the members this app calls: the Builder, then newDiscovery, which hands
 * the search to the JmDNS driver bound to the platform's Wi-Fi address.
 */
package de.mannodermaus.rxbonjour;

import de.mannodermaus.rxbonjour.drivers.jmdns.JmDNSDriver;
import de.mannodermaus.rxbonjour.platforms.android.AndroidPlatform;

import io.reactivex.Observable;

public class RxBonjour {

    private final AndroidPlatform mPlatform;
    private final JmDNSDriver mDriver;

    private RxBonjour(AndroidPlatform platform, JmDNSDriver driver) {
        mPlatform = platform;
        mDriver = driver;
    }

    /**
     * Searches the given service type; the stream emits Added and Removed events until disposed.
     */
    public Observable<BonjourEvent> newDiscovery(String type) {
        return Observable.defer(() -> mDriver.discover(mPlatform.getWifiAddress(), type));
    }

    public static class Builder {

        private AndroidPlatform mPlatform;
        private JmDNSDriver mDriver;

        public Builder platform(AndroidPlatform platform) {
            mPlatform = platform;
            return this;
        }

        public Builder driver(JmDNSDriver driver) {
            mDriver = driver;
            return this;
        }

        public RxBonjour create() {
            return new RxBonjour(mPlatform, mDriver);
        }
    }
}
