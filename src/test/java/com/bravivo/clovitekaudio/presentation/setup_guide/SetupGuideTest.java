package com.bravivo.clovitekaudio.presentation.setup_guide;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bravivo.clovitekaudio.presentation.setting.ReceiverSettingsTest.lateRefusingReceiver;
import static com.bravivo.clovitekaudio.presentation.setting.ReceiverSettingsTest.leaveThenLetTheAnswerArrive;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.bonjour.NSDManager;
import com.bravivo.clovitekaudio.presentation.main.model.Device;
import com.bravivo.clovitekaudio.presentation.setup_guide.wired.WIredSetupActivity;
import com.bravivo.clovitekaudio.presentation.setup_guide.wired.WiredSettingsStep2Fragment;
import com.bravivo.clovitekaudio.presentation.setup_guide.wired.WiredSettingsStep3Fragment;
import com.bravivo.clovitekaudio.presentation.setup_guide.wireless.SettingsStep3Fragment;
import com.bravivo.clovitekaudio.presentation.setup_guide.wireless.WirelessActivity;
import com.bravivo.clovitekaudio.presentation.setup_guide.wireless_direct.DirectSettingsStep3Fragment;
import com.bravivo.clovitekaudio.presentation.setup_guide.wireless_direct.WirelessDirectActivity;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import com.sun.net.httpserver.HttpServer;

import standin.ReceiverStandIn;

/** The three guides of SetupIntroActivity, each from its button to the result the intro acts on. */
@RunWith(RobolectricTestRunner.class)
public class SetupGuideTest {

    /**
     * Android packs an IPv4 address into an int with the first octet in the low byte, so 0x7F
     * (127) is lowest and 0x01 highest; used here as gateway and as DHCP server address.
     */
    private static final int LOCALHOST = 0x0100007F; // 127.0.0.1 as Android gives it

    private Application mApp;
    private WifiManager mWifi;
    /**
     * Set only by tests that start a ReceiverStandIn; tests that stop it early also null it, so
     * tearDown stops each instance at most once.
     */
    private ReceiverStandIn mReceiver;
    /**
     * Built in setUp; guides are opened from its buttons, and their results are delivered back to
     * it by hand.
     */
    private SetupIntroActivity mIntro;

    @Before
    public void setUp() throws Exception {
        // Sticky events left by an earlier test would be delivered to new subscribers in this one,
        // so they are removed before any activity starts.
        EventBus.getDefault().removeAllStickyEvents();
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // The phone is given the loopback address, where the receivers in these tests listen.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(mWifi).setConnectionInfo(info);
        // Must follow setConnectionInfo, since joinWifi edits the connection info installed just
        // above.
        joinWifi("Home");
        mIntro = Robolectric.setupActivity(SetupIntroActivity.class);
    }

    @After
    public void tearDown() {
        // NSDManager is a shared instance, so discovery started by the wired search would
        // otherwise outlive the test.
        NSDManager.getInstance().stopDiscovery();
        if (mReceiver != null) mReceiver.stop();
    }

    @Test
    public void wiredGuideSearchesSavesStaticAddressesAfterRetryAndStartsListening() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0x00FFFFFF;
        dhcp.gateway = LOCALHOST;
        shadowOf(mWifi).setDhcpInfo(dhcp);
        mReceiver = new ReceiverStandIn("Living room", "127.0.0.1", "12345678");
        mReceiver.start();

        // open clicks the intro button, checks the launched class and request code 101, and
        // returns the intent to feed back later.
        IntentForResult opened = open(R.id.wiredConnectionBtn, WIredSetupActivity.class);
        // Built from the intro's intent so it gets the same extras; the controller is kept for
        // recreate below.
        ActivityController<WIredSetupActivity> controller = Robolectric.buildActivity(WIredSetupActivity.class, opened.intent).setup();
        WIredSetupActivity searching = controller.get();
        click(searching, R.id.nextBtn);
        click(searching, R.id.nextBtn);

        // the receiver search lists the stand-in once its mDNS announce is heard
        await(() -> {
            // Each pass advances the main looper clock by one second so timed work in the search
            // can run.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            RecyclerView.Adapter<?> found = ((RecyclerView) view(searching, R.id.recyclerView)).getAdapter();
            return found != null && found.getItemCount() == 1;
        });
        // Clicking the R.id.bg child of the first row picks that receiver and moves to step 2.
        clickRow(view(searching, R.id.recyclerView), R.id.bg);

        // e.g. a rotation on step 2: the same step comes back, with the picked receiver
        WIredSetupActivity wired = controller.recreate().get();
        // Four back-stack entries after recreation show the restored guide is still on step 2
        // instead of starting over.
        assertEquals(4, wired.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(fragment(wired) instanceof WiredSettingsStep2Fragment);
        EditText ip = view(wired, R.id.edt_ip);
        EditText gateway = view(wired, R.id.edt_gateway);
        assertEquals("127.0.0.1", ip.getText().toString());
        assertEquals("255.255.255.0", ((EditText) view(wired, R.id.edt_mask)).getText().toString());
        ((SwitchCompat) view(wired, R.id.switch_manual_settings)).setChecked(true);
        assertEquals(View.VISIBLE, view(wired, R.id.ll_ethernet_block).getVisibility());
        // "127.0.0" has only three parts, so Next is refused: the step stays, and an error icon
        // appears as the gateway field's end drawable (index 2), while the valid ip field has
        // none.
        gateway.setText("127.0.0");
        click(wired, R.id.nextBtn);
        assertTrue(fragment(wired) instanceof WiredSettingsStep2Fragment);
        assertNotNull(gateway.getCompoundDrawables()[2]);
        assertNull(ip.getCompoundDrawables()[2]);
        // Correcting the text clears the icon at once, before any Next.
        gateway.setText("127.0.0.1");
        assertNull(gateway.getCompoundDrawables()[2]);

        // step 3 against a receiver that refuses the connection: Retry and Exit are offered
        mReceiver.stop();
        mReceiver = null;
        click(wired, R.id.nextBtn);
        assertTrue(fragment(wired) instanceof WiredSettingsStep3Fragment);
        // The error dialog comes from background work, so a single idle is not enough.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        mReceiver = new ReceiverStandIn("Living room", "127.0.0.1", "12345678");
        // startHttp is enough for the retried save; it runs before Retry so the retry finds it
        // listening.
        mReceiver.startHttp();
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        View listen = view(wired, R.id.startListeningBtn);
        // Start Listening stays disabled until step 3 finishes its work.
        assertFalse(listen.isEnabled());
        await(() -> {
            // Five seconds of looper time per pass lets any timed delays in step 3 elapse.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            return listen.isEnabled();
        });
        Map<String, String> saved = mReceiver.getSavedSettings();
        assertEquals("eth", saved.get("network"));
        assertEquals("static", saved.get("dhcp"));
        assertEquals("127.0.0.1", saved.get("addr"));
        assertEquals("24", saved.get("mask"));
        assertEquals("127.0.0.1", saved.get("router"));
        assertEquals("Rebooted", ((TextView) view(wired, R.id.progressText)).getText().toString());

        listen.performClick();
        // Checks RESULT_OK on the guide and passes its result to the intro, which then finishes
        // with RESULT_OK itself.
        assertFinishedWith(wired, mIntro, opened);
        assertTrue(mIntro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mIntro).getResultCode());
    }

    @Test
    public void wirelessGuideJoinsTheReceiverAndSavesTheHomeNetworkToItsHotspotAddress() throws Exception {
        shadowOf(mWifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("CloviFi-1234", "02:00:00:00:00:01", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("Home", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
        mReceiver = new ReceiverStandIn("Living room", "127.0.0.1", "12345678");
        mReceiver.startHttp();

        IntentForResult opened = open(R.id.wirelessConnectionBtn, WirelessActivity.class);
        ActivityController<WirelessActivity> controller = Robolectric.buildActivity(WirelessActivity.class, opened.intent).setup();
        click(controller.get(), R.id.nextBtn);
        // e.g. a rotation on step 1: the same step comes back
        WirelessActivity wireless = controller.recreate().get();
        // Two back-stack entries after recreation show step 1 was restored.
        assertEquals(2, wireless.getSupportFragmentManager().getBackStackEntryCount());
        click(wireless, R.id.nextBtn);

        // the scan lists both networks; picking the receiver's open one joins it
        RecyclerView devices = view(wireless, R.id.deviceList);
        assertEquals(2, devices.getAdapter().getItemCount());
        // The receiver's network is open, so clicking the whole row joins it with no dialog; the
        // SSID is stored in quotes as WifiConfiguration expects.
        clickRow(devices, 0);
        assertEquals("\"CloviFi-1234\"", mWifi.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"CloviFi-1234\"", mWifi.getConnectionInfo().getSSID());
        // The idle lets the join's follow-up run so Next becomes enabled.
        shadowOf(getMainLooper()).idle();
        assertTrue(view(wireless, R.id.nextBtn).isEnabled());

        // the home networks, without the receiver's; the save goes to the DHCP server address
        click(wireless, R.id.nextBtn);
        RecyclerView homes = view(wireless, R.id.wifiList);
        // One row: the receiver's network is left out of the home networks.
        assertEquals(1, homes.getAdapter().getItemCount());
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = LOCALHOST;
        shadowOf(mWifi).setDhcpInfo(dhcp);
        clickRow(homes, 0);
        // Home is secured, so the tap opens a WifiConnectDialog for its password.
        WifiConnectDialog dialog = (WifiConnectDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("secret");
        dialog.findViewById(R.id.okBtn).performClick();

        // The save's answer moves the guide to step 3, so reaching SettingsStep3Fragment marks it
        // done.
        await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            return fragment(wireless) instanceof SettingsStep3Fragment;
        });
        Map<String, String> saved = mReceiver.getSavedSettings();
        assertEquals("wifi", saved.get("network"));
        assertEquals("Home", saved.get("ssid"));
        assertEquals("secret", saved.get("password"));

        click(wireless, R.id.startListeningBtn);
        assertFinishedWith(wireless, mIntro, opened);
        assertTrue(mIntro.isFinishing());
    }

    @Test
    public void wirelessDirectGuideEnablesNextOnAListedNetworkAndReopensTheWiredGuide() {
        shadowOf(mWifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("CloviFi-1234", "02:00:00:00:00:01", "[ESS]", -40, 2412)));

        IntentForResult opened = open(R.id.wirelessDirectConnectionBtn, WirelessDirectActivity.class);
        ActivityController<WirelessDirectActivity> controller = Robolectric.buildActivity(WirelessDirectActivity.class, opened.intent).setup();
        click(controller.get(), R.id.nextBtn);
        // e.g. a rotation on step 1: the same step comes back
        WirelessDirectActivity direct = controller.recreate().get();
        assertEquals(2, direct.getSupportFragmentManager().getBackStackEntryCount());
        click(direct, R.id.nextBtn);

        // listed, but the phone is still on its home network
        assertEquals(1, ((RecyclerView) view(direct, R.id.recyclerView)).getAdapter().getItemCount());
        View next = view(direct, R.id.nextBtn);
        // Next stays off while the phone is still on Home, even though the receiver's network is
        // listed.
        assertFalse(next.isEnabled());
        joinWifi("CloviFi-1234");
        // After joinWifi switches the SSID, this broadcast makes the step recheck the connection.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertTrue(next.isEnabled());

        click(direct, R.id.nextBtn);
        assertTrue(fragment(direct) instanceof DirectSettingsStep3Fragment);
        // On step 3 the wired button finishes the direct guide with destination 102 in its result.
        click(direct, R.id.wiredConnectionBtn);
        assertTrue(direct.isFinishing());
        assertEquals(102, shadowOf(direct).getResultIntent().getIntExtra("destination", 0));

        // Given that result, the intro opens the wired guide with the same request code 101 and
        // stays open instead of finishing.
        shadowOf(mIntro).receiveResult(opened.intent, shadowOf(direct).getResultCode(), shadowOf(direct).getResultIntent());
        IntentForResult reopened = shadowOf(mIntro).getNextStartedActivityForResult();
        assertEquals(WIredSetupActivity.class.getName(), reopened.intent.getComponent().getClassName());
        assertEquals(101, reopened.requestCode);
        assertFalse(mIntro.isFinishing());
    }

    @Test
    public void saveAnswersThatArriveAfterTheWiredOrWirelessStepIsLeftAreDropped() throws Exception {
        // lateRefusingReceiver, from ReceiverSettingsTest, gives an HttpServer whose answer
        // arrives late; it is stopped at the end.
        HttpServer slow = lateRefusingReceiver();
        shadowOf(mWifi).setDhcpInfo(new DhcpInfo());
        ActivityController<WIredSetupActivity> wired = Robolectric.buildActivity(WIredSetupActivity.class).setup();
        Device device = new Device();
        device.hostUrl = "127.0.0.2";
        wired.get().onSetupSearchFragmentInteraction(device);
        shadowOf(getMainLooper()).idle();
        // Next on step 2 moves to step 3, which starts the save.
        click(wired.get(), R.id.nextBtn);
        assertTrue(fragment(wired.get()) instanceof WiredSettingsStep3Fragment);
        // The step is left before the late answer is delivered; no error dialog afterwards means
        // the answer was dropped.
        leaveThenLetTheAnswerArrive(wired);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // wireless: on the receiver's network, the home network is sent to its hotspot address
        shadowOf(mWifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("CloviFi-1234", "02:00:00:00:00:01", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("Home", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
        ActivityController<WirelessActivity> wireless = Robolectric.buildActivity(WirelessActivity.class).setup();
        click(wireless.get(), R.id.nextBtn);
        click(wireless.get(), R.id.nextBtn);
        clickRow(view(wireless.get(), R.id.deviceList), 0);
        click(wireless.get(), R.id.nextBtn);
        DhcpInfo dhcp = new DhcpInfo();
        // The same address as the wired part, so this save also goes to the late server.
        dhcp.serverAddress = 0x0200007F; // 127.0.0.2
        shadowOf(mWifi).setDhcpInfo(dhcp);
        clickRow(view(wireless.get(), R.id.wifiList), 0);
        WifiConnectDialog dialog = (WifiConnectDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("secret");
        dialog.findViewById(R.id.okBtn).performClick();
        leaveThenLetTheAnswerArrive(wireless);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // stop(0) closes the server without waiting for open exchanges.
        slow.stop(0);
    }

    @Test
    public void joiningANetworkWithASavedProfilePutsTheNewKeyInIt() {
        shadowOf(mWifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("CloviFi-1234", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412)));
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"CloviFi-1234\"";
        saved.preSharedKey = "\"oldpass\"";
        // A saved profile with the same quoted SSID and an old key exists before the guide starts.
        mWifi.addNetwork(saved);

        WirelessDirectActivity direct = Robolectric.buildActivity(WirelessDirectActivity.class).setup().get();
        click(direct, R.id.nextBtn);
        click(direct, R.id.nextBtn);
        // The network is WPA2, so the row opens a password dialog.
        clickRow(view(direct, R.id.recyclerView), 0);
        WifiConnectDialog dialog = (WifiConnectDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("newpass");
        dialog.findViewById(R.id.okBtn).performClick();
        // Still one configured network: the existing profile gets the new key, quoted, instead of
        // a second profile being added.
        assertEquals(1, mWifi.getConfiguredNetworks().size());
        assertEquals("\"newpass\"", mWifi.getConfiguredNetworks().get(0).preSharedKey);
    }

    @Test
    public void infoButtonOpensSupportAndReadManualOpensTheManual() {
        mIntro.findViewById(R.id.infoBtn).performClick();
        // The info button starts SupportActivity by its class name.
        assertEquals("com.bravivo.clovitekaudio.presentation.setup_guide.support.SupportActivity",
                shadowOf(mIntro).getNextStartedActivity().getComponent().getClassName());

        mIntro.findViewById(R.id.readManualBtn).performClick();
        Intent manual = shadowOf(mIntro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        // The manual opens as an ACTION_VIEW intent on a fixed web address.
        assertEquals("https://www.vendor.example/pages/manual", manual.getDataString());

        // with no browser the tap is caught and the intro stays
        shadowOf(mApp).checkActivities(true);
        mIntro.findViewById(R.id.readManualBtn).performClick();
        // Nothing started and the intro did not finish, so the exception was caught in the click
        // handler.
        assertNull(shadowOf(mIntro).getNextStartedActivity());
        assertFalse(mIntro.isFinishing());
    }

    /**
     * Sets the SSID and network id on the shadow of the current connection info; the direct test
     * uses it to move the phone onto the receiver's network.
     */
    private void joinWifi(String ssid) {
        WifiInfo info = mWifi.getConnectionInfo();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
    }

    private IntentForResult open(int buttonId, Class<?> screen) {
        mIntro.findViewById(buttonId).performClick();
        IntentForResult opened = shadowOf(mIntro).getNextStartedActivityForResult();
        assertEquals(screen.getName(), opened.intent.getComponent().getClassName());
        assertEquals(101, opened.requestCode);
        return opened;
    }

    /** The guide ended with RESULT_OK and no destination; the intro gets that result. */
    private static void assertFinishedWith(Activity guide, SetupIntroActivity intro, IntentForResult opened) {
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        shadowOf(intro).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(guide).getResultIntent());
    }

    /**
     * Every guide step is shown in R.id.container, so this is the current step.
     */
    private static Fragment fragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(FragmentActivity activity, int id) {
        // requireView throws if the current step has no view yet, so callers must act only while a
        // step is shown.
        return (T) fragment(activity).requireView().findViewById(id);
    }

    private static void click(FragmentActivity activity, int id) {
        view(activity, id).performClick();
        // Idling after the click lets fragment transactions and posted work settle before the next
        // check.
        shadowOf(getMainLooper()).idle();
    }

    /** Lays the list out and clicks its first row (or that row's child view). */
    private static void clickRow(RecyclerView list, int childId) {
        // Robolectric lays nothing out by itself; an exact 1080×1920 measure and layout create the
        // row holders, without which findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        (childId == 0 ? row : row.findViewById(childId)).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while io threads and the stand-in work. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 passes with 50 ms sleeps, about 15 seconds of real time plus the condition's
        // own idling, before failing with "timed out".
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Real sleeping gives io threads and the receiver's server threads time to run; idling
            // the main looper does not run them.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
