package com.bravivo.clovitekaudio.presentation.setting;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.bonjour.NSDManager;
import com.bravivo.clovitekaudio.bonjour.NsdBonjourEvent;
import com.bravivo.clovitekaudio.presentation.main.DeviceFragment;
import com.bravivo.clovitekaudio.presentation.main.MainActivity;
import com.bravivo.clovitekaudio.presentation.main.model.Device;
import com.bravivo.clovitekaudio.presentation.password.EnterPasswordFragment;
import com.bravivo.clovitekaudio.presentation.setup_guide.WifiNetwork;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;

import standin.ReceiverStandIn;

/**
 * Drawer Settings: receiver search, password checked by the receiver, and SettingsActivity's
 * wizard Setup1..Setup4 saving to the receiver stand-in, or in demo mode to no receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverSettingsTest {

    private ReceiverStandIn mReceiver;
    /**
     * The activity the helpers read from; reassigned whenever a test opens a new screen or
     * recreates the wizard.
     */
    private FragmentActivity mActivity;
    private ActivityController<SettingsActivity> mWizard;

    @Before
    public void phoneOnWifiHomeAt127001() throws Exception {
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The wizard's Wi-Fi step shows this SSID as the current network.
        shadowOf(info).setSSID("Home");
        shadowOf(info).setNetworkId(1);
        shadowOf(manager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0x00FFFFFF;
        dhcp.gateway = 0x0100007F;
        shadowOf(manager).setDhcpInfo(dhcp);
    }

    @After
    public void tearDown() {
        if (mReceiver != null) mReceiver.stop();
        // NSDManager and the default EventBus outlive each test, so discovery started by the
        // search screens is stopped and sticky events are cleared before the next one.
        NSDManager.getInstance().stopDiscovery();
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Idles the main looper until the condition holds (io-thread calls post back to it). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s of real time; idling comes before each check so a
        // result posted in the meantime is seen at once.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static View row(RecyclerView list, int position) {
        // Lays the list out at 1000x2000 so a holder exists for the position; a position that is
        // not laid out gives null, and itemView would then throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Object shown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View view(int id) {
        // Throws if the container holds no fragment or view, so a step that went wrong fails at
        // once.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(id);
    }

    private void click(int id) {
        // Idles after the click so fragment transactions and posted work finish before the caller
        // checks anything.
        view(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Sets the text without idling; the next click does that.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean marked(int id) {
        // Index 2 of getCompoundDrawables is the right-hand drawable, present here only on a field
        // flagged as bad.
        return ((TextView) view(id)).getCompoundDrawables()[2] != null;
    }

    private MainActivity openDrawerSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        mActivity = main;
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Selects nav_settings through onNavigationItemSelected rather than tapping the drawer,
        // then idles so the settings search screen is in the container.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private void startWizard(Intent intent) {
        // setup() runs the wizard up to resume, and the click moves past Setup1 so each test
        // begins on Setup2.
        mWizard = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        mActivity = mWizard.get();
        click(R.id.btn_next); // Setup1
    }

    private void startWizardOnReceiver() throws Exception {
        mReceiver = new ReceiverStandIn("Living room", "127.0.0.1", "secret");
        mReceiver.startHttp();
        // hostUrl and oldPassword match the ReceiverStandIn's address and password, as the
        // password screen passes them.
        startWizard(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("hostUrl", "127.0.0.1").putExtra("oldPassword", "secret"));
    }

    private void awaitRebootedAndFinishOk() throws Exception {
        // Each poll moves the looper 5 s of looper time on so the wizard's timed waits run out
        // quickly, until the status reads the rebooted text; the final view's next button must
        // then finish the wizard with RESULT_OK.
        await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            return mActivity.getString(R.string.rebooted).equals(text(R.id.progressStatus));
        });
        assertEquals(View.VISIBLE, view(R.id.finalView).getVisibility());
        click(R.id.btn_next);
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
    }

    @Test
    public void pickingAFoundReceiverOpensItsPasswordScreen() throws Exception {
        openDrawerSettings();
        assertEquals(View.VISIBLE, view(R.id.scan_view).getVisibility());
        // discovery restarts after 2 s; what it finds in the next 2 s is listed
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The found receiver is posted as a sticky Added event in the second 2 s window instead of
        // being discovered over the network.
        BonjourService service = new BonjourService("Living room", "_http._tcp.local.",
                InetAddress.getByName("127.0.0.1"), 5455);
        EventBus.getDefault().postSticky(new NsdBonjourEvent(new BonjourEvent.Added(service)));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With the scan view gone, the search has ended with a result.
        assertEquals(View.GONE, view(R.id.scan_view).getVisibility());

        row((RecyclerView) view(R.id.recyclerView), 0).findViewById(R.id.bg).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown() instanceof EnterPasswordFragment);
        // The password screen gets the receiver's host as arg_param1.
        assertEquals("127.0.0.1", ((EnterPasswordFragment) shown()).getArguments().getString("arg_param1"));
    }

    @Test
    public void wrongPasswordShowsTheErrorRightOneOpensTheWizardWhoseOkReturnsToTheList() throws Exception {
        mReceiver = new ReceiverStandIn("Living room", "127.0.0.1", "secret");
        mReceiver.startHttp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        mActivity = main;
        Device device = new Device();
        device.hostUrl = "127.0.0.1";
        device.cidr = "/127.0.0.1";
        // Goes straight to the password screen for this device without a search; the cidr value
        // must reach the wizard unchanged.
        main.onSetupSearchFragmentInteraction(device);
        shadowOf(getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(main);

        type(R.id.edt_password, "wrong");
        click(R.id.btn_setup);
        // The receiver judges the password over HTTP, so the dialog appears only after its answer
        // comes back.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.password_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A wrong password starts no wizard.
        assertNull(shadow.peekNextStartedActivityForResult());

        type(R.id.edt_password, "secret");
        click(R.id.btn_setup);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("127.0.0.1", settings.getStringExtra("hostUrl"));
        assertEquals("/127.0.0.1", settings.getStringExtra("cidr"));
        assertEquals("secret", settings.getStringExtra("oldPassword"));

        // Feeding RESULT_OK back returns the main activity to the device list.
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(shown() instanceof DeviceFragment);
    }

    @Test
    public void wifiPickedInSelectWifiAndATileAreSavedThenRebootedEndsOk() throws Exception {
        startWizardOnReceiver();
        // Home is the SSID set in @Before.
        assertEquals("Home", text(R.id.txt_wifi_name));
        click(R.id.txt_other_network);
        // Other network starts SelectWifiActivity for a result; its answer is supplied below as a
        // WifiNetwork under the selected_network extra.
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(SelectWifiActivity.class.getName(), pick.getComponent().getClassName());
        WifiNetwork cafe = new WifiNetwork();
        cafe.ssid = "Cafe";
        cafe.password = "cafepass";
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selected_network", cafe));
        shadowOf(getMainLooper()).idle();
        assertEquals("Cafe", text(R.id.txt_wifi_name));
        click(R.id.btn_next);

        assertTrue(shown() instanceof Setup3Fragment);
        // The second tile saves the name Kitchen TV, and the typed password becomes the receiver's
        // new one.
        click(R.id.second);
        type(R.id.edt_password, "newpass");
        click(R.id.btn_next);

        assertTrue(shown() instanceof Setup4Fragment);
        // The save reaches the receiver over HTTP from another thread, so this waits for the
        // receiver to record it.
        await(() -> mReceiver.getSavedSettings() != null);
        Map<String, String> saved = mReceiver.getSavedSettings();
        assertEquals("wifi", saved.get("network"));
        assertEquals("Cafe", saved.get("ssid"));
        assertEquals("cafepass", saved.get("password"));
        // The old password from the intent is sent along with the new settings.
        assertEquals("secret", saved.get("oldPassword"));
        assertEquals("Kitchen TV", mReceiver.getName());
        assertEquals("newpass", mReceiver.getPassword());
        awaitRebootedAndFinishOk();
    }

    @Test
    public void joinedNetworkIsSavedUnderItsOwnNameAfterARecreationOnSetup3() throws Exception {
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // An SSID with an apostrophe and double quotes must reach the receiver unchanged, even
        // through the recreation.
        shadowOf(manager.getConnectionInfo()).setSSID("Joe's \"Den\"");
        startWizardOnReceiver();
        // Next on Setup2 keeps the joined network without choosing another.
        click(R.id.btn_next);
        assertTrue(shown() instanceof Setup3Fragment);

        // e.g. a rotation: the same step comes back, with what Setup2 saved
        mActivity = mWizard.recreate().get();
        assertTrue(shown() instanceof Setup3Fragment);
        // Three back stack entries survive the recreation, so the wizard was restored and did not
        // start over.
        assertEquals(3, mActivity.getSupportFragmentManager().getBackStackEntryCount());
        click(R.id.second);
        click(R.id.btn_next);

        await(() -> mReceiver.getSavedSettings() != null);
        assertEquals("wifi", mReceiver.getSavedSettings().get("network"));
        assertEquals("Joe's \"Den\"", mReceiver.getSavedSettings().get("ssid"));
    }

    /** A receiver on 127.0.0.2:8080 that says no to everything, a second late. */
    public static HttpServer lateRefusingReceiver() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.2", 8080), 0);
        slow.createContext("/", ex -> {
            try {
                // Every request waits 1 s before it answers, long enough for the test to leave the
                // screen first.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            // HTTP 200 with success false is a refusal, not a network failure.
            byte[] no = "{\"success\":false}".getBytes();
            ex.sendResponseHeaders(200, no.length);
            ex.getResponseBody().write(no);
            ex.close();
        });
        slow.start();
        return slow;
    }

    /**
     * Leaves the screen, then lets the receiver's late answer reach the main thread. What an
     * answer's callback throws there goes to RxJava's error handler (on a phone: a crash).
     */
    public static void leaveThenLetTheAnswerArrive(ActivityController<?> screen) throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // Throwables that would otherwise crash are collected instead; the reset in finally gives
        // later tests RxJava's default handler back.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            screen.pause().stop().destroy();
            // 1.5 s of real time lets the 1 s late answer come back, and 6 s of looper time then
            // runs whatever it posted.
            Thread.sleep(1500);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        } finally {
            RxJavaPlugins.reset();
        }
        // Comparing with an empty list prints any collected throwables when the check fails.
        assertEquals(new ArrayList<>(), crashes);
    }

    @Test
    public void answersThatArriveAfterThePasswordOrSaveScreenIsLeftAreDropped() throws Exception {
        HttpServer slow = lateRefusingReceiver();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = main.get();
        Device device = new Device();
        device.hostUrl = "127.0.0.2";
        // The password check goes to the slow refusing server, and the screen is left before the
        // refusal arrives, so no error dialog may appear.
        main.get().onSetupSearchFragmentInteraction(device);
        shadowOf(getMainLooper()).idle();
        type(R.id.edt_password, "wrong");
        click(R.id.btn_setup);
        leaveThenLetTheAnswerArrive(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // a failed save answered after the step is left
        startWizard(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("hostUrl", "127.0.0.2"));
        // Ethernet with DHCP is saved to the slow server, which refuses only after the step has
        // been left.
        click(R.id.ethernet);
        click(R.id.btn_next);
        click(R.id.btn_next);
        leaveThenLetTheAnswerArrive(mWizard);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        slow.stop(0);

        // a save that succeeded, left during the wait for the reboot
        startWizardOnReceiver();
        click(R.id.btn_next);
        click(R.id.btn_next);
        await(() -> mReceiver.getSavedSettings() != null);
        // The extra 300 ms and the idle let the app handle the successful answer, so the screen is
        // left while it waits for the reboot.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        leaveThenLetTheAnswerArrive(mWizard);
    }

    @Test
    public void staticEthernetMarksEachBadAddressThenSavesTheAddressesAndTypedName() throws Exception {
        startWizardOnReceiver();
        click(R.id.ethernet);
        assertEquals(View.GONE, view(R.id.ll_wifi_block).getVisibility());
        click(R.id.switch_manual_settings);
        // Turning on manual settings prefills the address and mask from the phone's connection.
        assertEquals("127.0.0.1", text(R.id.edt_ip));
        assertEquals("255.255.255.0", text(R.id.edt_mask));

        // Three bad values: an IP with only three parts, an empty mask and a word as gateway.
        type(R.id.edt_ip, "192.168.1");
        type(R.id.edt_mask, "");
        type(R.id.edt_gateway, "gateway");
        click(R.id.btn_next);
        assertTrue(marked(R.id.edt_ip) && marked(R.id.edt_mask) && marked(R.id.edt_gateway));
        // Focus goes to the first bad field.
        assertTrue(view(R.id.edt_ip).isFocused());

        type(R.id.edt_ip, "192.168.1.50");
        type(R.id.edt_gateway, "192.168.1.1");
        click(R.id.btn_next);
        // The wizard is still on Setup2; only the mask stays marked and the fixed fields are
        // cleared.
        assertTrue(shown() instanceof Setup2Fragment);
        assertTrue(marked(R.id.edt_mask) && !marked(R.id.edt_ip) && !marked(R.id.edt_gateway));

        type(R.id.edt_mask, "255.255.255.0");
        click(R.id.btn_next);
        type(R.id.edt_name, "Study");
        click(R.id.btn_next);

        await(() -> mReceiver.getSavedSettings() != null);
        Map<String, String> saved = mReceiver.getSavedSettings();
        assertEquals("eth", saved.get("network"));
        assertEquals("static", saved.get("dhcp"));
        assertEquals("192.168.1.50", saved.get("addr"));
        assertEquals("24", saved.get("mask"));
        assertEquals("192.168.1.1", saved.get("router"));
        assertEquals("Study", mReceiver.getName());
    }

    @Test
    public void failedSaveOfDhcpEthernetShowsTheErrorDialogWhoseCloseGoesBack() throws Exception {
        // no receiver answers at 127.0.0.2
        startWizard(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("hostUrl", "127.0.0.2"));
        click(R.id.ethernet);
        click(R.id.btn_next);
        // Ethernet without manual settings is stored as dhcp in the activity's mSettings.
        assertEquals("dhcp", ((SettingsActivity) mActivity).mSettings.getDhcp());
        click(R.id.btn_next);

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.cannot_save_settings_error), shadowOf(error).getMessage());
        // The negative button closes the error and leaves the wizard on Setup3, where the save was
        // started.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown() instanceof Setup3Fragment);
    }

    @Test
    public void demoModeRunsSearchPasswordAndWizardWithoutReceiver() throws Exception {
        AppSettingsController settings = new AppSettingsController(RuntimeEnvironment.getApplication());
        settings.setDemoMode(true);
        MainActivity main = openDrawerSettings();
        // In demo mode the list has a row at position 0 without any discovery.
        row((RecyclerView) view(R.id.recyclerView), 0).findViewById(R.id.bg).performClick();
        shadowOf(getMainLooper()).idle();
        // No password is typed, yet setup goes on: demo mode starts the wizard with its own host
        // 192.168.1.100.
        click(R.id.btn_setup);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("192.168.1.100", intent.getStringExtra("hostUrl"));

        startWizard(intent);
        click(R.id.ethernet);
        click(R.id.switch_manual_settings);
        type(R.id.edt_ip, "bad");
        click(R.id.btn_next); // demo mode checks no addresses
        // The third tile names the device Bedroom TV.
        click(R.id.third);
        click(R.id.btn_next);
        // Demo mode keeps the chosen name and IP in AppSettingsController with no receiver
        // involved.
        assertEquals("Bedroom TV", settings.getDeviceName());
        assertEquals("192.168.1.100", settings.getDeviceIp());
        awaitRebootedAndFinishOk();
        // No error dialog appeared at any step.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
