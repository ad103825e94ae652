/*
 * Holds one process-wide mDNS discovery subscription for the HTTP_TCP service type, built with
 * RxBonjour on the Android platform and the JmDNS driver. Each discovery event or error is wrapped
 * in NsdBonjourEvent and posted sticky on the default EventBus, so a subscriber that registers
 * later still gets the latest one. startDiscovery and stopDiscovery share the subscription under
 * the instance lock.
 */
package com.bravivo.clovitekaudio.bonjour;

import com.bravivo.clovitekaudio.TheApplication;

import de.mannodermaus.rxbonjour.RxBonjour;
import de.mannodermaus.rxbonjour.drivers.jmdns.JmDNSDriver;
import de.mannodermaus.rxbonjour.platforms.android.AndroidPlatform;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

public class NSDManager {

    private static final String HTTP_TCP = "_http._tcp.local.";

    private static NSDManager instance;
    private static final Object MUTEX = new Object();

    private Disposable subscription;

    /**
     * The outer null check skips the lock once the instance exists; the inner one keeps two racing
     * callers from both constructing it.
     */
    public static NSDManager getInstance() {
        if (instance == null) {
            synchronized (MUTEX) {
                if (instance == null) instance = new NSDManager();
            }
        }
        return instance;
    }

    private NSDManager() {}


    public synchronized void startDiscovery() {

        // A second call while discovery is live is a no-op; after dispose or a terminal error the
        // subscription reports disposed, so discovery can be started again.
        if (subscription != null && !subscription.isDisposed()) return;

        subscription = new RxBonjour.Builder()
                .platform(AndroidPlatform.create(TheApplication.getInstance()))
                .driver(JmDNSDriver.create())
                .create()
                .newDiscovery(HTTP_TCP)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        event -> EventBus.getDefault()
                                .postSticky(new NsdBonjourEvent(event)),
                        error -> EventBus.getDefault()
                                .postSticky(new NsdBonjourEvent(error)));

    }

    public synchronized void stopDiscovery() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }
}
