/*
 * Drives SelectWifiActivity under Robolectric against two shadowed scan results, an open "Guest"
 * network and a WPA2 "Home" network, which setUp installs before either test builds the activity.
 * The first test refuses coarse location twice: once while the system may still ask, which leads
 * to a new request, and once for good, which leads through a dialog to the app's settings screen.
 * It then grants the permission and checks that the list is filled. The second test grants up
 * front, selects the open row at once, enters the secured row's password in a dialog, survives a
 * rescan and checks the pick returned as a WifiNetwork extra.
 */
package com.bravivo.clovitekaudio.presentation.setting;

import static android.os.Looper.getMainLooper;
import static com.bravivo.clovitekaudio.presentation.setting.ReceiverSettingsTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.setup_guide.WifiNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

/** SelectWifiActivity: the location permission paths, the scan's list and the returned pick. */
@RunWith(RobolectricTestRunner.class)
public class SelectWifiTest {

    /**
     * The only permission the activity is expected to request; every grant, refusal and rationale
     * flag below uses this one string.
     */
    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Scan results go on the shadow of the application's own WifiManager, so the activity's
        // scan query returns exactly these two networks.
        WifiManager manager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        shadowOf(manager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Guest", "00:00:00:00:00:01", "[ESS]", 2412, -50),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", 2437, -40)));
    }

    /**
     * Reads the adapter behind R.id.wifiList; its item count is the number of listed scan results,
     * 2 once the permission is granted.
     */
    private static RecyclerView.Adapter<?> list(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.wifiList)).getAdapter();
    }

    @Test
    public void locationPermissionIsAskedWithRationaleAndSettingsPathsThenTheScanIsListed() {
        // setup() runs create, start and resume, so the request the activity makes at launch is
        // already recorded when it is read below.
        SelectWifiActivity activity = Robolectric.buildActivity(SelectWifiActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Robolectric shows no system prompt, so this first request's code and permission array
        // are reused below to answer it by calling the result callback directly.
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{LOCATION}, first.requestedPermissions);

        // refused, the system may ask again: rationale, whose Allow asks again
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        // A PERMISSION_DENIED answer with the rationale flag on acts as a refusal the system may
        // still re-ask; the activity shows its own permission panel.
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        View rationale = activity.findViewById(R.id.permissionContainer);
        assertEquals(View.VISIBLE, rationale.getVisibility());
        activity.findViewById(R.id.allowBtn).performClick();
        // A different request object proves that Allow issued a fresh permission request instead
        // of leaving the first one as the last.
        assertNotSame(first, shadow.getLastRequestedPermission());

        // refused for good: Allow leads to the app's system settings
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, false);
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The same panel is shown for a refusal with no rationale; only what Allow does changes.
        assertEquals(View.VISIBLE, rationale.getVisibility());
        activity.findViewById(R.id.allowBtn).performClick();
        // With the rationale flag off, Allow opens an AlertDialog with the
        // course_permission_rationale message instead of requesting again.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.course_permission_rationale), shadowOf(dialog).getMessage());
        // Earlier launches are cleared so the next started activity read is the one the dialog's
        // positive button starts.
        shadow.clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs work the click posted to the main looper before the started intent is
        // inspected.
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The data URI carries this app's package name, so the settings screen opens on this app's
        // details.
        assertEquals("package:" + mApp.getPackageName(), settings.intent.getDataString());

        // The grant is in place before the result arrives, so the activity finds the permission
        // held on return even though the result code is RESULT_CANCELED.
        shadowOf(mApp).grantPermissions(LOCATION);
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, rationale.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifiListContainer).getVisibility());
        // Two rows, one per scan result set in setUp.
        assertEquals(2, list(activity).getItemCount());
    }

    @Test
    public void openNetworkIsPickedAtOnceSecuredOneAsksItsPasswordAndIsReturned() {
        shadowOf(mApp).grantPermissions(LOCATION);
        // Granting before launch skips the request and panel, so the scan list is built directly.
        SelectWifiActivity activity = Robolectric.buildActivity(SelectWifiActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView wifiList = activity.findViewById(R.id.wifiList);
        View next = activity.findViewById(R.id.nextBtn);
        // Guest is row 0, in the order given in setUp; row() comes from ReceiverSettingsTest.
        assertEquals("Guest", ((TextView) row(wifiList, 0).findViewById(R.id.title)).getText().toString());
        // Next stays disabled while no network is selected.
        assertFalse(next.isEnabled());

        row(wifiList, 0).performClick();
        assertTrue(next.isEnabled());
        // The open network needs no password, so a single tap selects it and shows its check mark.
        assertEquals(View.VISIBLE, row(wifiList, 0).findViewById(R.id.checkMark).getVisibility());

        // Home advertises WPA2-PSK in its capabilities, so the tap opens a password dialog instead
        // of selecting at once.
        row(wifiList, 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains("Home"));
        ((EditText) dialog.findViewById(R.id.password)).setText("homepass");
        dialog.findViewById(R.id.okBtn).performClick();
        // OK closes the dialog and moves the selection from Guest to Home.
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, row(wifiList, 1).findViewById(R.id.checkMark).getVisibility());
        // Every captured log line is checked, so the typed password must never be logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg.contains("homepass"));

        // a later scan keeps the pick while it is listed
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(getMainLooper()).idle();
        // After the rescan Next is still enabled and Home keeps its check mark, since it is still
        // listed.
        assertTrue(next.isEnabled());
        assertEquals(View.VISIBLE, row(wifiList, 1).findViewById(R.id.checkMark).getVisibility());

        // Next finishes the activity with RESULT_OK and the picked network in the
        // "selected_network" extra.
        next.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        WifiNetwork picked = shadowOf(activity).getResultIntent().getParcelableExtra("selected_network");
        assertEquals("Home", picked.ssid);
        assertEquals("homepass", picked.password);
        // The flag is true for a network whose password was entered through the dialog.
        assertTrue(picked.isPasswordAvailable);
    }
}
