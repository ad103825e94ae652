/*
 * Keeps app-wide state in one Application object reached through a static instance, and
 * rebroadcasts connectivity changes on the default EventBus. onCreate must run before
 * getInstance() or getAnalyticsWrapper() return anything but null. The device set and track id are
 * plain fields with no locking, shared by every caller.
 */
package com.bravivo.clovitekaudio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.bravivo.clovitekaudio.utils.LogManager;
import com.bravivo.clovitekaudio.utils.NetworkInfoWrapper;

import de.mannodermaus.rxbonjour.BonjourEvent;

import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Application: holds the app-wide state (discovered devices, the current demo track, analytics)
 * and posts a sticky NetworkInfoWrapper on the event bus whenever the phone's network changes.
 */
public class TheApplication extends Application {

    private static final String TAG = TheApplication.class.getSimpleName();
    private static TheApplication mInstance;

    private Set<BonjourEvent> mBonjourEvents = new HashSet<>();
    /**
     * -1 means no track has been stored yet.
     */
    private int mTrackId = -1;
    private AnalyticsWrapper mAnalyticsWrapper;

    public static TheApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so anything reached later in startup can already use getInstance().
        mInstance = this;
        mAnalyticsWrapper = new AnalyticsWrapper();

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogManager.print(TAG, "network changed");
                // Posted sticky so a subscriber that registers later still gets the latest state;
                // getActiveNetworkInfo() returns null when there is no active network, and that
                // null is wrapped as it is.
                EventBus.getDefault().postSticky(new NetworkInfoWrapper(
                        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public int getTrackId() {
        return mTrackId;
    }

    public void storeCurrentTrackId(int trackId) {
        mTrackId = trackId;
    }

    public Set<BonjourEvent> getBonjourEvents() {
        // Returns the live set, not a copy, so a caller's changes are seen by everyone.
        return mBonjourEvents;
    }

    public void setBonjourEvents(Set<BonjourEvent> bonjourEvents) {
        mBonjourEvents = bonjourEvents;
    }

    public AnalyticsWrapper getAnalyticsWrapper() {
        return mAnalyticsWrapper;
    }
}
