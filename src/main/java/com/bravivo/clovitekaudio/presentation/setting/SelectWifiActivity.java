/*
 * Lets the user pick a Wi-Fi network from a scan and returns it to the caller as the
 * selected_network result. onCreate builds the views and calls attemptToScan, which needs coarse
 * location permission: with it a scan starts, without it ActivityRuntimePermissiionUtils asks, and
 * its callbacks show or hide a permission panel. The scan-results broadcast, registered only while
 * resumed, runs parseWifiList, which rebuilds the list, drops a pick whose SSID vanished and
 * redraws through showWifiList. Secured networks need a password from WifiConnectDialog before
 * they count as picked, and Next finishes with the pick.
 */
package com.bravivo.clovitekaudio.presentation.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.BaseActivity;
import com.bravivo.clovitekaudio.presentation.setup_guide.WifiConnectDialog;
import com.bravivo.clovitekaudio.presentation.setup_guide.WifiListAdapter;
import com.bravivo.clovitekaudio.presentation.setup_guide.WifiNetwork;
import com.bravivo.clovitekaudio.utils.ActivityRuntimePermissiionUtils;
import com.bravivo.clovitekaudio.utils.LogManager;
import com.bravivo.clovitekaudio.utils.NetworkInfoWrapper;
import com.bravivo.clovitekaudio.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectWifiActivity extends BaseActivity
        implements ActivityRuntimePermissiionUtils.Callback {

    private static final String TAG = SelectWifiActivity.class.getSimpleName();

    /**
     * Request code for the app details settings page opened from the rationale dialog.
     */
    private static final int SETTINGS_ACTIVITY = 101;
    private WifiScanReceiver mWifiReceiver;
    private WifiManager mWifiManager;
    private RecyclerView mWifiListView;
    private Button mNextBtn;

    private WifiConnectDialog mWifiConnectDialog;
    /**
     * Current pick, carrying its password when secured; null until chosen, and Next is enabled
     * only while it is set.
     */
    private WifiNetwork mSelectedRouterNetwork;
    private ActivityRuntimePermissiionUtils mRuntimePermissionUtil;
    private View mPermissionContainer;
    private View mWifiListContainer;
    private View mProgressBar;
    /**
     * Last parsed scan, reused to redraw the list after a pick without rescanning.
     */
    private List<WifiNetwork> mWifiNetworks;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.print(TAG, "onCreate");
        setContentView(R.layout.activity_select_wifi);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        initViews();
        init();
    }

    @Override
    public void onPause() {
        LogManager.print(TAG, "onPause");
        // Pairs with the registration in onResume; results broadcast while paused are not
        // received.
        unregisterReceiver(mWifiReceiver);
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        LogManager.print(TAG, "onResume");
        // The receiver already exists here because onCreate's attemptToScan creates it before the
        // first resume.
        registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.print(TAG, "onDestroy");
        // Clearing the callback stops a late broadcast from reaching this destroyed activity, and
        // dismissing the dialog keeps its window from outliving the activity.
        if (mWifiReceiver != null) mWifiReceiver.clear();
        if (mWifiConnectDialog != null) mWifiConnectDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.print(TAG, "onActivityResult -> " + requestCode);
        // Any return from that page rescans; if permission is still missing, attemptToScan simply
        // requests it again.
        if (requestCode == SETTINGS_ACTIVITY) {
            // is user visited the Settings page then we assumed that he already granted the permission
            hidePermissionRationale();
            attemptToScan();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkInfoWrapper networkInfo) {
        // The sticky event is removed on delivery so a later registration does not replay it; it
        // is otherwise only logged.
        EventBus.getDefault().removeStickyEvent(NetworkInfoWrapper.class);
        LogManager.print(TAG, "onEvent");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // route the abstraction to runtime permission controller
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogManager.print(TAG, "onRequestPermissionsResult");
        // Forwarding lets the utility decide the outcome and call back runtimePermissionAllowed,
        // runtimePermissionDenied, showPermissionRationale or showPermissionSettings.
        mRuntimePermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void runtimePermissionDenied(String permission) {
        LogManager.print(TAG, "runtimePermissionDenied");
        // Denial, rationale and settings cases all end in the same panel, whose Allow button
        // decides the next step.
        showPermissionRationale();
    }

    @Override
    public void runtimePermissionAllowed(String permission) {
        LogManager.print(TAG, "runtimePermissionAllowed");
        hidePermissionRationale();
        // Once granted, the panel goes and the scan starts right away.
        attemptToScan();
    }

    @Override
    public void showPermissionRationale(String permission) {
        LogManager.print(TAG, "showPermissionRationale");
        showPermissionRationale();
    }

    @Override
    public void showPermissionSettings(String permission) {
        LogManager.print(TAG, "showPermissionSettings");
        showPermissionRationale();
    }


    private void init() {
        mRuntimePermissionUtil = new ActivityRuntimePermissiionUtils(this, this);
        mWifiNetworks = new ArrayList<>();
        attemptToScan();
    }

    private void initViews() {
        mNextBtn = findViewById(R.id.nextBtn);
        mWifiListView = findViewById(R.id.wifiList);
        mWifiListContainer = findViewById(R.id.wifiListContainer);
        mPermissionContainer = findViewById(R.id.permissionContainer);
        mProgressBar = findViewById(R.id.progressBar);

        mNextBtn.setEnabled(false);

        findViewById(R.id.backBtn).setOnClickListener(v -> {
            onBackPressed();
        });
        // Next is disabled without a pick, and the null check guards a tap anyway.
        findViewById(R.id.nextBtn).setOnClickListener(v -> {
            WifiNetwork selectedRouter = mSelectedRouterNetwork;
            if (selectedRouter == null) return;
            attemptToFinish(selectedRouter);
        });
        findViewById(R.id.allowBtn).setOnClickListener(v -> {
            // When the utility reports the request came from a rationale, the system prompt is
            // forced again; otherwise a dialog points the user to the app settings page.
            if (mRuntimePermissionUtil.isFromRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                mRuntimePermissionUtil.forceRequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            } else {
                showPermissionRationaleDialog();
            }
        });

    }


    private void attemptToScan() {
        // The manager is fetched once, from the application context.
        if (mWifiManager == null && getApplication() != null) {
            mWifiManager = (WifiManager) getApplication()
                    .getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        }

        // Created only once, so repeated scans reuse the same receiver and its callback into
        // parseWifiList.
        if (mWifiReceiver == null)
            mWifiReceiver = new WifiScanReceiver(() -> {
                parseWifiList();
            });

        // Without a WifiManager nothing happens; otherwise the progress bar stays up until
        // showWifiList hides it.
        if (mRuntimePermissionUtil.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (mWifiManager != null) {
                mWifiManager.startScan();
                mProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRuntimePermissionUtil.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    private void parseWifiList() {
        LogManager.print(TAG, "onWifiScanFinish");
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        List<WifiNetwork> networks = new ArrayList<>();
        for (int i = 0; i < scanResults.size(); i++) {
            WifiNetwork network = new WifiNetwork();
            network.isPasswordAvailable = NetworkUtils.hasPassword(scanResults.get(i));
            network.ssid = scanResults.get(i).SSID;
            network.capabilities = scanResults.get(i).capabilities;
            // Rows with an empty SSID are dropped, while several rows sharing one SSID are all
            // kept.
            if (!TextUtils.isEmpty(network.ssid)) {
                networks.add(network);
            }
        }
        // The list is refilled in place so the same object is reused for redraws after a pick.
        mWifiNetworks.clear();
        mWifiNetworks.addAll(networks);
        // A pick stays while its network is still listed.
        boolean isSelectedListed = false;
        for (WifiNetwork network : networks) {
            // Matching is by SSID alone: a pick named "Home" survives while any row named "Home"
            // is listed, and the kept pick is the old object with its password, not the new row.
            if (mSelectedRouterNetwork != null && network.ssid.equals(mSelectedRouterNetwork.ssid)) isSelectedListed = true;
        }
        if (!isSelectedListed) mSelectedRouterNetwork = null;
        showWifiList(networks);
    }


    private void showWifiList(List<WifiNetwork> networks) {
        // A new adapter is built on each redraw and told the picked SSID to mark; the layout
        // manager is set only the first time.
        String previousSelectedSsid = mSelectedRouterNetwork == null ? null : mSelectedRouterNetwork.ssid;
        WifiListAdapter wifiListAdapter = new WifiListAdapter(network -> {
            LogManager.print(TAG, "onItemClick -> " + network.ssid);
            selectNetwork(network);
        });
        mProgressBar.setVisibility(View.GONE);
        mWifiListContainer.setVisibility(View.VISIBLE);
        if (mWifiListView.getLayoutManager() == null)
            mWifiListView.setLayoutManager(new LinearLayoutManager(this));
        mWifiListView.setAdapter(wifiListAdapter);
        wifiListAdapter.updateContent(previousSelectedSsid, networks);
        mNextBtn.setEnabled(mSelectedRouterNetwork != null);
    }

    private void selectNetwork(WifiNetwork wifiNetwork) {
        // Open networks are picked at once and the list is redrawn to show it.
        if (!wifiNetwork.isPasswordAvailable) {
            mSelectedRouterNetwork = wifiNetwork;
            showWifiList(mWifiNetworks);
            return;
        }

        // The dialog is built once and reused, with setDevice pointing it at the tapped network
        // each time.
        if (mWifiConnectDialog == null) {
            mWifiConnectDialog = new WifiConnectDialog(this, new WifiConnectDialog.DialogCallback() {
                @Override
                public void onPositiveButtonClick(String password, WifiNetwork network) {
                    LogManager.print(TAG, "onPositiveButtonClick");
                    LogManager.print(TAG, "onPositiveButtonClick SSID -> " + network.ssid);

                    // The password is stored on the network object itself, so the pick returned by
                    // Next carries it.
                    network.password = password;
                    mSelectedRouterNetwork = network;
                    showWifiList(mWifiNetworks);

                }

                @Override
                public void onNegativeButtonClick() {
                    // Cancelling leaves any earlier pick unchanged.
                    LogManager.print(TAG, "onNegativeButtonClick");
                }
            });
        }
        mWifiConnectDialog.setDevice(wifiNetwork);
        mWifiConnectDialog.setTitle(getString(R.string.connect_to_wifi_network));
        // Every "@" in the template is replaced by the tapped SSID.
        mWifiConnectDialog.setMessage(getString(R.string.placeholder_wifi_connect).replace("@", wifiNetwork.ssid));
        mWifiConnectDialog.show();
    }


    private void attemptToFinish(WifiNetwork selectedNetwork) {
        Intent returnIntent = new Intent();
        // The caller reads the pick under the key selected_network, password included when one was
        // entered.
        returnIntent.putExtra("selected_network", selectedNetwork);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void showPermissionRationale() {
        mPermissionContainer.setVisibility(View.VISIBLE);
    }

    private void hidePermissionRationale() {
        mPermissionContainer.setVisibility(View.GONE);
    }

    private void showPermissionRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.course_permission_rationale));
        // Opens this package's app details page with SETTINGS_ACTIVITY, so returning from it
        // triggers a rescan in onActivityResult.
        builder.setPositiveButton(R.string.settings, (dialog, which) -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, SETTINGS_ACTIVITY);
        });
        builder.setNegativeButton(R.string.close, null);
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The buttons exist only after show(), so the colours are set after it.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Signal from the scan receiver that new results are available.
     */
    public interface WifiScanResultCallback {
        public void onReceive();
    }

    /**
     * Being static, the receiver holds the activity only through its callback, which clear() drops
     * in onDestroy.
     */
    private static final class WifiScanReceiver extends BroadcastReceiver {

        private WifiScanResultCallback mCallback;

        public WifiScanReceiver(WifiScanResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.print(TAG, "onReceive");
            if (mCallback != null) mCallback.onReceive();
        }

        public void clear() {
            mCallback = null;
        }
    }


}
