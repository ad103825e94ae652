/*
 * Drives MainActivity under Robolectric with demo mode off, then checks that the device list
 * follows discovery. Discovery reports arrive as sticky NsdBonjourEvents on the default EventBus.
 * The tests either post these themselves or start a ReceiverStandIn to be found, and
 * TheApplication keeps what was found in getBonjourEvents. Scan timing runs on the paused main
 * looper, so each step moves it on with idle or idleFor; only the mDNS answer itself comes in real
 * time. Each test builds its own activity, and tearDown shuts it and any receiver down.
 */
package com.bravivo.clovitekaudio.presentation.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.TheApplication;
import com.bravivo.clovitekaudio.bonjour.NsdBonjourEvent;
import com.google.android.material.navigation.NavigationView;

import de.mannodermaus.rxbonjour.BonjourEvent;
import de.mannodermaus.rxbonjour.BonjourService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;

import standin.ReceiverStandIn;

/**
 * Real mode: DeviceFragment finds the receiver stand-in by mDNS with the phone's Wi-Fi at
 * 127.0.0.1 and drops a device whose removal arrives; a discovery error leaves the device screens
 * as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverDiscoveryTest {

    /**
     * Null until startActivity runs, which lets tearDown skip shutdown for a test that never built
     * the activity.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * Only the first test sets this, so tearDown stops a receiver only when one was started.
     */
    private ReceiverStandIn mReceiver;

    @Before
    public void setUp() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // The default EventBus lives for the whole process, so sticky events left by an earlier
        // test would be handed to the new activity when it registers; clearing them gives each
        // test an empty discovery history.
        EventBus.getDefault().removeAllStickyEvents();
        // With demo mode off, the screens list what discovery finds rather than demo devices.
        new AppSettingsController(app).setDemoMode(false);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // This is the same loopback address the ReceiverStandIn is given below, so the phone and
        // the receiver share one network.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        // Finishes the lifecycle in order so the activity is fully destroyed before the next test
        // builds another; stopping the receiver frees its sockets.
        if (mController != null) mController.pause().stop().destroy();
        if (mReceiver != null) mReceiver.stop();
    }

    private void startActivity() {
        // setup() carries the activity through create, start and resume; idling afterwards runs
        // the work those steps posted to the main looper.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        shadowOf(getMainLooper()).idle();
    }

    private int visibility(int id) {
        return mActivity.findViewById(id).getVisibility();
    }

    private View row(int position) {
        RecyclerView list = mActivity.findViewById(R.id.recyclerView);
        // The list is measured and laid out at a fixed 1080x1920 so a view holder exists for the
        // position; findViewHolderForAdapterPosition returns null for a position that is not laid
        // out, and itemView would then throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void scanShowsNotFoundThenRescanShowsReceiverNumberedAndPickOpensPlayer() throws Exception {
        startActivity();
        // A fresh activity opens on the scan view; after 4 s of looper time the scan has ended
        // with nothing found, because no receiver is running yet.
        assertEquals(View.VISIBLE, visibility(R.id.scan_view));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, visibility(R.id.scan_view));
        assertEquals(View.VISIBLE, visibility(R.id.deviceNotFoundView));

        // The receiver starts only now so that the first scan finds nothing; it announces itself
        // on the loopback address with the name the row must show.
        mReceiver = new ReceiverStandIn("Living Room", "127.0.0.1", "secret");
        mReceiver.start();
        mActivity.findViewById(R.id.btnScan).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.scan_view));
        // the scan restarts discovery after 2 s and judges what the next 2 s found (real time here)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The mDNS answer arrives on real threads, so this polls in real time for up to 10 s and
        // idles the main looper each round so posted discovery results are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (TheApplication.getInstance().getBonjourEvents().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // The remaining 2 s of looper time let the scan end and judge what was found.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(View.GONE, visibility(R.id.scan_view));
        assertEquals(View.GONE, visibility(R.id.deviceNotFoundView));
        assertEquals("Living Room", text(row(0), R.id.deviceName));
        // The first device found is numbered 1.
        assertEquals("1", text(row(0), R.id.deviceNumber));

        // Tapping the row background picks the device: its IP is saved through
        // AppSettingsController, and the player in the container shows its name and number.
        row(0).findViewById(R.id.bg).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("127.0.0.1", new AppSettingsController(mActivity).getDeviceIp());
        assertEquals("Living Room", text(mActivity.findViewById(R.id.container), R.id.txt_device_name));
        assertEquals("1", text(mActivity.findViewById(R.id.container), R.id.txt_device_number));
    }

    @Test
    public void receiverLeavingTheNetworkLeavesTheList() throws Exception {
        startActivity();
        InetAddress host = InetAddress.getByName("192.0.2.7");
        // A sticky Added event posted by hand gives a discovery result without any network, so the
        // host need not exist.
        BonjourService service = new BonjourService("Kitchen", "_http._tcp.local.", host, 5455);
        EventBus.getDefault().postSticky(new NsdBonjourEvent(new BonjourEvent.Added(service)));
        shadowOf(getMainLooper()).idle();
        // The check compares by identity, so the recorded entry must be the exact posted service.
        assertTrue(TheApplication.getInstance().getBonjourEvents().stream().anyMatch(e -> e.getService() == service));

        EventBus.getDefault().postSticky(new NsdBonjourEvent(new BonjourEvent.Removed(service)));
        shadowOf(getMainLooper()).idle();
        // Removal is checked by host, so no entry for that address may remain, whichever object
        // holds it.
        assertTrue(TheApplication.getInstance().getBonjourEvents().stream().noneMatch(e -> e.getService().getHost().equals(host)));
    }

    @Test
    public void discoveryErrorLeavesDeviceListAndSearchScreenAsTheyAre() {
        startActivity();
        // An error during the scan must not end it early, so the scan view is still shown.
        EventBus.getDefault().postSticky(new NsdBonjourEvent(new IOException("no multicast")));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(R.id.scan_view));

        NavigationView nav = mActivity.findViewById(R.id.nav_view);
        // Settings is opened directly through onNavigationItemSelected, and the same error is
        // posted again while that screen is showing.
        mActivity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        shadowOf(getMainLooper()).idle();
        EventBus.getDefault().postSticky(new NsdBonjourEvent(new IOException("no multicast")));
        // After 4 s the search ends the way an empty one would: the not-found view shows and
        // nothing is recorded.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, visibility(R.id.scan_view));
        assertEquals(View.VISIBLE, visibility(R.id.deviceNotFoundView));
        assertTrue(TheApplication.getInstance().getBonjourEvents().isEmpty());
    }
}
